// Stand-in for the community SDK and its server (neither can be had). Players come from
// players.txt beside this file; replies arrive on a thread of their own, as a network reply would.
package QQForum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class QQForum_2 implements CommandListener {
    public final Command ok = new Command("确定", Command.OK, 1);
    public final Command back = new Command("返回", Command.BACK, 1);
    public final Command challenge = new Command("挑战", Command.SCREEN, 1);
    public final TextField nameField = new TextField("昵称", "", 12, TextField.ANY);
    public Displayable page;
    private final Display display;
    private final Canvas canvas;
    private final Vector players = new Vector();
    private final UserInfo user = new UserInfo();
    private boolean loggedIn;
    private OppUserInfo opponent;
    private PlayerInfo[] list = new PlayerInfo[0];
    private String[] response = {""};
    private InfoListener lastListener;

    public QQForum_2(MIDlet midlet, Display display, Canvas canvas, int okKey, int backKey,
                     int w, int h, int x, int y, String s) {
        this.display = display;
        this.canvas = canvas;
        try {
            InputStream in = getClass().getResourceAsStream("/QQForum/players.txt");
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int c = in.read(); c != -1; c = in.read())
                bo.write(c);
            in.close();
            String text = new String(bo.toByteArray(), "UTF-8");
            for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n')) {
                String[] f = fields(text.substring(0, end));
                text = text.substring(end + 1);
                PlayerInfo p = new PlayerInfo();
                p.uid = f[0];
                p.nickName = f[1];
                p.score = Integer.parseInt(f[2]);
                p.dataKey = f[3];
                p.sex = Integer.parseInt(f[3].substring(f[3].lastIndexOf('&') + 1));
                p.dataValue = f[4];
                players.addElement(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String[] fields(String line) {
        String[] f = new String[5];
        for (int i = 0; i < 5; i++) {
            int end = line.indexOf('|');
            f[i] = end < 0 ? line : line.substring(0, end);
            line = line.substring(end + 1);
        }
        return f;
    }

    private void reply(final InfoListener l, final int code, final String[] resp) {
        lastListener = l;
        new Thread() {
            public void run() {
                response = resp;
                l.notifyInfo(code);
            }
        }.start();
    }

    public String[] getServerRespone() {
        return response;
    }

    public void getUserInfoRemote(InfoListener l) {
        reply(l, 2, new String[]{loggedIn ? "0" : "-1", ""});
    }

    public UserInfo getUserInfo() {
        return user;
    }

    public void getOppUserInfoRemote(InfoListener l) {
        reply(l, 3, new String[]{opponent != null ? "0" : "-1", ""});
    }

    public OppUserInfo getOppUserInfo() {
        return opponent;
    }

    /** A page of count players, highest score first. */
    public void getPlayersInfoRemote(int type, int count, int pageNo, InfoListener l) {
        Vector sorted = sortedPlayers();
        int from = (pageNo - 1) * count;
        int n = Math.max(0, Math.min(count, sorted.size() - from));
        list = new PlayerInfo[n];
        for (int i = 0; i < n; i++)
            list[i] = (PlayerInfo) sorted.elementAt(from + i);
        reply(l, 4, new String[]{"0", ""});
    }

    private Vector sortedPlayers() {
        Vector sorted = new Vector();
        for (int i = 0; i < players.size(); i++) {
            PlayerInfo p = (PlayerInfo) players.elementAt(i);
            int at = 0;
            while (at < sorted.size() && ((PlayerInfo) sorted.elementAt(at)).score >= p.score)
                at++;
            sorted.insertElementAt(p, at);
        }
        return sorted;
    }

    public PlayerInfo[] getPlayersInfo() {
        return list;
    }

    /** Stores the player's own entry; a known opponent uid counts a win and ends its challenge. */
    public boolean uploadUserData(int score, String oppUid, int oppScore, int kind, String extra,
                                  String data, String rewardDesc, InfoListener l) {
        if (!loggedIn)
            return false;
        PlayerInfo own = null;
        for (int i = 0; i < players.size(); i++) {
            PlayerInfo p = (PlayerInfo) players.elementAt(i);
            if (p.uid.equals(user.uid))
                own = p;
            if (p.uid.equals(oppUid)) {
                user.win++;
                if (opponent != null && opponent.uid.equals(oppUid)) {
                    opponent = null;
                    user.status = 0;
                }
            }
        }
        user.score = score;
        if (own == null) {
            own = new PlayerInfo();
            own.uid = user.uid;
            players.addElement(own);
        }
        own.nickName = user.nickName;
        own.score = score;
        own.sex = user.sex;
        own.dataKey = user.win + "&" + user.lost + "&" + user.sex;
        own.dataValue = data;
        reply(l, 1, new String[]{"0", "上传成功"});
        return true;
    }

    /** 17 the login form, 0 the BBS with the player list. */
    public void enterPage(int pageId) {
        if (pageId == 17) {
            Form form = new Form("登录");
            form.append(nameField);
            form.addCommand(ok);
            page = form;
        } else {
            Vector sorted = sortedPlayers();
            List bbs = new List("论坛", List.IMPLICIT);
            for (int i = 0; i < sorted.size(); i++) {
                PlayerInfo p = (PlayerInfo) sorted.elementAt(i);
                bbs.append(p.nickName + " " + p.score, null);
            }
            bbs.addCommand(challenge);
            page = bbs;
        }
        page.addCommand(back);
        page.setCommandListener(this);
        display.setCurrent(page);
    }

    public boolean isInForumBBS() {
        return page != null;
    }

    public void commandAction(Command c, Displayable d) {
        if (c == challenge) {
            PlayerInfo p = (PlayerInfo) sortedPlayers().elementAt(((List) d).getSelectedIndex());
            opponent = new OppUserInfo();
            opponent.uid = p.uid;
            opponent.nickName = p.nickName;
            opponent.score = p.score;
            opponent.dataKey = p.dataKey;
            opponent.dataValue = p.dataValue;
            user.status = 1;
            return;
        }
        if (c == ok) {
            loggedIn = true;
            user.nickName = nameField.getString();
            user.uid = "u" + user.nickName;
        }
        page = null;
        display.setCurrent(canvas);
        if (c == ok && lastListener != null)
            reply(lastListener, 2, new String[]{"0", ""});
    }
}
