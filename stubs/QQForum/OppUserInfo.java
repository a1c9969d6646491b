// Stand-in for the community SDK (it can't be had): the opponent of a pending challenge.
package QQForum;

public class OppUserInfo {
    public String uid = "";
    public String nickName = "";
    public int score;
    /** "win&lose&sex" */
    public String dataKey = "";
    /** the team, hex */
    public String dataValue = "";
}
