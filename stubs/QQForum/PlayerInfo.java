// Stand-in for the community SDK (it can't be had): one entry of the player list.
package QQForum;

public class PlayerInfo {
    public String uid = "";
    public String nickName = "";
    public int score;
    /** "win&lose&sex" */
    public String dataKey = "";
    /** the team, hex */
    public String dataValue = "";
    public int sex;
}
