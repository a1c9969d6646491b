// Stand-in for the community SDK (it can't be had): the logged-in player.
package QQForum;

public class UserInfo {
    public String uid = "";
    public String nickName = "";
    public int score;
    public int win;
    public int lost;
    public int sex;
    /** 1 while a challenge made in the BBS is pending. */
    public int status;
}
