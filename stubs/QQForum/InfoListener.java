// Stand-in for the community SDK (it can't be had): the callback a reply is handed to.
package QQForum;

public interface InfoListener {
    /** code 1 upload, 2 user info, 3 opponent info, 4 player list. */
    void notifyInfo(int code);
}
