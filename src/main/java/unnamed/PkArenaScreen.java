/*
 * Runs the online arena screen. It fetches the user's record and a ranked player list through the
 * QQForum_2 client, then shows that list, one player's detail, a team-select grid and the score or
 * battle upload dialogs. The byte field state picks which paint and key handler runs. State 99 is
 * a wait that markStateTime enters and tick leaves once notifyInfo has filled players, or once the
 * timeout passes. Forum replies arrive in notifyInfo as codes 1 to 4, and listMode, phase and
 * silentRefresh decide what each reply triggers. Teams travel as a count byte plus fixed-layout
 * Monster records, hex-encoded. The local score is kept as one 4-byte big-endian record.
 */
package unnamed;

import QQForum.InfoListener;
import QQForum.OppUserInfo;
import QQForum.PlayerInfo;
import QQForum.QQForum_2;
import QQForum.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Every forum request in this class passes this object as its listener, so all replies come back
 * through notifyInfo.
 */
public final class PkArenaScreen implements InfoListener {
    public GameCanvas game;
    public Graphics graphics;
    /**
     * Upload progress: 0 idle, 1 confirm dialog, 2 uploading, 3 failed, 4 succeeded. drawResult
     * also draws 5 as uploading.
     */
    private byte uploadStep = 0;
    /**
     * Result of calcRank(0), averaged with ownedRank into rankBonus by updateRankBonus.
     */
    private byte teamRank = 0;
    private byte ownedRank = 0;
    /**
     * -1 before first use, 99 waiting, 0 player list, 1 popup menu over the list, 2 player detail,
     * 3 team select, 4 monster picker, 6 score upload. paint and handleKey both switch on it.
     */
    public byte state = -1;
    /**
     * The challenge team. Slot index is cursorCol * 2 + cursorRow, so slots 0 and 1 are the left
     * column of the 2 by 2 grid and slots 2 and 3 the right.
     */
    public Monster[] monsters = new Monster[4];
    /**
     * Four Monsters per listed player. buildRankData replaces every empty slot with a new Monster.
     */
    public Monster[][] rankedMonsters = null;
    /**
     * Owned-monster index placed in each team slot, or -1 when the slot is empty; handlePickerKey
     * uses it to refuse the same monster twice.
     */
    public byte[] slotIds = new byte[4];
    public QQForum_2 forum;
    public UserInfo userInfo;
    public OppUserInfo oppInfo;
    /**
     * Null until a list reply arrives, and null again after a failed or timed-out load;
     * handleMainKey tests it before using the list.
     */
    public PlayerInfo[] players = null;
    public byte level = 0;
    public int reward = 0;
    /**
     * Score read from and written to the record store. Every displayed score and level adds
     * screen.rankBonus to it.
     */
    public int totalScore = 0;
    /**
     * Reward description sent with uploadUserData, written as "id:text" pairs joined by '|'.
     */
    public String rewardDesc = "";
    /**
     * baseX and baseY are only passed to the QQForum_2 constructor.
     */
    public int baseY = 58;
    public int baseX = 44;
    /**
     * Start of the current wait. tick measures timeout from it.
     */
    public long stateTime = 0;
    public boolean playersLoaded = false;
    /**
     * State that tick returns to once the list is loaded. A value of 99 disables that return, so
     * the wait ends only by timeout or by notifyInfo changing state.
     */
    public byte returnState = 0;
    public boolean loggedIn = false;
    /**
     * True from the constructor on. loadPlayerInfo fetches only while it is set, and a
     * successfully built list clears it.
     */
    public boolean needReload = false;
    public int timeout = 0;
    public String dialogText = "";
    /**
     * While true, user-info replies only update userInfo and loggedIn and start no list request.
     */
    public boolean silentRefresh = false;
    /**
     * When it is 1 at a score upload, it takes the upload's result step, 3 or 4.
     */
    public byte pendingUpload = 0;
    /**
     * Set to 2 while a list request is outstanding. Code 4 replies are ignored otherwise, so a
     * list that arrives after a timeout is dropped.
     */
    public byte listMode = 0;
    /**
     * Per listed player: [0] level from score, [1] sex code from dataKey, [2] number of filled
     * monster slots.
     */
    public byte[][] rankData = null;
    /**
     * 0 normal, 1 inside the forum pages, 2 waiting for user info after leaving them.
     * handleSelectKey treats 3 as a challenge that leaves the arena on back and takes its opponent
     * count from monsterNum.
     */
    public byte phase = 0;
    public boolean challengePending = false;
    public String promptText = "";
    private String statusText = "";
    private int marqueeX = 0;
    /**
     * -1 means drawStatus measures the text again on its next call; each key press resets it.
     */
    private int marqueeWidth = -1;
    public PlayerInfo challenger = null;
    public String opponentNick = "";
    public int opponentScore = 0;
    public String winRecord = "";
    public String loseRecord = "";
    /**
     * Row of the player used by the detail and team-select screens after the list cursor has been
     * saved.
     */
    public byte selectedRank = 0;
    /**
     * 0 nothing uploaded, 1 give-up dialog or failed score upload, 2 uploaded. A second upload is
     * refused while it is 2.
     */
    public byte uploadState = 0;
    /**
     * Coins shown on the result screen; a successful upload hands addItem coinReward / 10.
     */
    public short coinReward = 0;
    public boolean extraReward = false;
    /**
     * Frame counter for drawChallengeAnim. updateAnim starts the battle when it reaches 60 while
     * showingAnim is set.
     */
    public byte frame = 0;
    public boolean showingAnim = false;
    public Image rankBadge = null;
    /**
     * levelCap appears in the team-full message, and maxMonsters limits the team size; updateTier
     * sets both. maxMonsters starts at 2 and is only raised there.
     */
    public byte levelCap = 0;
    public byte monsterCount = 0;
    public byte maxMonsters = 2;
    /**
     * Backup of game.teamMonsters. Non-null means a restore is still due, and every exit path
     * checks it before calling restoreMonsters.
     */
    public Monster[] savedMonsters = null;
    /**
     * Set by calcReward and cleared by resetBattle.
     */
    public boolean calculated = false;

    /**
     * Digit table for toHex, indexed by a nibble value 0 to 15.
     */
    private static final char[] HEX_DIGITS =
            {
                    '0', '1', '2', '3', '4', '5',
                    '6', '7', '8', '9', 'a', 'b',
                    'c', 'd', 'e', 'f'
            };
    /**
     * Filled opponent slots found by the last loadMonsters, capped at 4 and lowered for each
     * record whose typeId is -1.
     */
    public byte monsterNum = 0;

    public PkArenaScreen(GameCanvas gc, Graphics graphics) {
        this.game = gc;
        this.graphics = graphics;
        // Forces the first loadPlayerInfo to fetch from the server.
        this.needReload = true;
    }

    /**
     * Creates the forum client and an empty UserInfo only when they are missing. A first-time
     * setup gets a 15000 ms timeout; when both already exist only the timeout changes, to 10000,
     * and statusText stays as it is.
     */
    public final void initForum() {
        if (null != this.forum && null != this.userInfo) {
            this.timeout = 10000;
            return;
        }
        this.statusText = "\u521d\u59cb\u5316\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...";
        if (null == this.forum) {
            // -6 and -7 are the same values the key handlers test, and 240 by 320 is the screen
            // size the paint methods fill.
            this.forum = new QQForum_2(
                    this.game.screen.midlet,
                    Display.getDisplay(this.game.screen.midlet),
                    this.game.screen,
                    -6, -7, 240, 320,
                    this.baseX, this.baseY,
                    ""
            );
        }
        if (null == this.userInfo) {
            this.userInfo = new UserInfo();
        }
        this.timeout = 15000;
    }

    /**
     * Resets phase to 0 and clears silentRefresh, so the code 2 reply goes on to request the list.
     * With returnState 0, tick shows the list once it arrives. The cursor and scroll reset even
     * when nothing is fetched.
     */
    public final void loadPlayerInfo() {
        this.phase = 0;
        this.silentRefresh = false;
        if (this.needReload) {
            this.statusText = "\u83b7\u53d6\u73a9\u5bb6\u4fe1\u606f\u4e2d\uff0c\u8bf7\u7a0d\u5019...";
            this.listMode = 0;
            // Clearing first makes tick wait for the new list rather than return at once to the
            // old one.
            this.clearPlayers();
            this.forum.getUserInfoRemote(this);
            this.returnState = 0;
            // Called after the request, so state becomes 99 and the timeout starts from the
            // request.
            this.markStateTime();
        }
        this.game.cursorCol = 0;
        this.game.cursorRow = 0;
        this.game.scrollTop = 0;
    }

    /**
     * Opens the score-upload dialog (state 6) for kind 1 or kind 2. Any other kind keeps the
     * previous dialogText and rewardDesc. The user info is refreshed silently in the background.
     */
    public final void showScoreUpload(byte kind) {
        this.initForum();
        this.silentRefresh = true;
        this.statusText = "\u83b7\u53d6\u73a9\u5bb6\u4fe1\u606f\u4e2d\uff0c\u8bf7\u7a0d\u5019...";
        this.forum.getUserInfoRemote(this);
        // Captured before markStateTime overwrites state with 99.
        this.returnState = this.state;
        this.timeout = 4000;
        this.markStateTime();
        this.statusText = "";
        this.game.gameState = -127;
        this.game.prevGameState = -10;
        // Overrides the 99 set by markStateTime, so the dialog shows at once and tick's wait never
        // runs for this request.
        this.state = 6;
        // Runs before the texts are built, because they use totalScore plus the fresh rankBonus.
        this.updateRankBonus();
        if (kind == 1) {
            this.dialogText = "\u606d\u559c\u60a8\u83b7\u5f97\u6700\u7ec8\u6210\u5c31\u201c\u63a7\u5996\u4ed9\u5e08\u201d\uff0c\u662f\u5426\u4e0a\u4f20\u6700\u7ec8\u6210\u5c31\uff1f";
            this.rewardDesc = "1:\u63a7\u5996\u4ed9\u5e08|4:\u91d1\u5e015000";
        } else if (kind == 2) {
            // Title and score both use totalScore + rankBonus; a total of 475 gives level 2 and
            // the first title band.
            this.dialogText = "\u60a8\u5f53\u524d\u79f0\u53f7\u4e3a" + this.rankTitle(this.totalScore + this.game.screen.rankBonus)
                    + ",\u79ef\u5206" + (this.totalScore + this.game.screen.rankBonus)
                    + "\uff0c\u662f\u5426\u7acb\u523b\u4e0a\u4f20\u60a8\u7684\u79ef\u5206\uff1f(\u5982\u679c\u6ca1\u6709\u5996\u517d\u5c06\u4e0d\u80fd\u6210\u529f\u4e0a\u4f20\u79ef\u5206\uff01)";
            this.rewardDesc = "4:\u91d1\u5e01\u5956\u52b1" + this.coinReward + "|255:\u79f0\u53f7"
                    + this.rankTitle(this.totalScore + this.game.screen.rankBonus);
        }

        this.game.drawLeftSoftKey();
        this.game.drawRightSoftKey();
    }

    /**
     * Asks for the pending opponent. The reply comes back as code 3, while state waits at 99 with
     * the previous state saved.
     */
    public final void requestOppInfo() {
        this.forum.getOppUserInfoRemote(this);
        this.returnState = this.state;
        this.markStateTime();
    }

    /**
     * Enters the wait state and stamps its start time; callers set returnState and timeout around
     * it.
     */
    public final void markStateTime() {
        this.stateTime = System.currentTimeMillis();
        this.state = 99;
    }

    /**
     * Code 1 is an upload reply, 2 user info, 3 opponent info and 4 the player list. Codes 1 to 3
     * check the first response string, where "0" means success.
     */
    public final void notifyInfo(int code) {
        System.out.println("\u56de\u8c03\u6210\u529f");
        System.out.println("type = " + code);
        if (code == 1) {
            String[] resp = this.forum.getServerRespone();
            System.out.println("result[0] = " + resp[0]);
            if (resp[0].equals("0")) {
                // success
                this.statusText = resp[1];
                // During the upload screen (gameState -15) with the confirm step open, a
                // successful reply triggers a fresh user-info request.
                if (this.game.gameState == -15 && this.uploadStep != 1) {
                    System.out.println("\u4e0a\u4f20\u6210\u529f\u4e86");
                } else if (this.game.gameState == -15 && this.uploadStep == 1) {
                    this.forum.getUserInfoRemote(this);
                }
            }
            return;
        }

        if (code == 2) {
            String[] resp = this.forum.getServerRespone();
            System.out.println("result[0] = " + resp[0]);
            if (resp[0].equals("0")) {
                this.userInfo = this.forum.getUserInfo();
                this.loggedIn = true;
                if (this.silentRefresh) {
                    return;
                }
                // While the upload confirm is open, only the login fields above are refreshed.
                if (this.game.gameState == -15 && this.uploadStep == 1) {
                    return;
                }
                // Phase 2 means the user has just left the forum pages. Status 1 means a challenge
                // is outstanding, so the opponent is fetched unless already cached. Every branch
                // returns to the list state with gameState 99, where checkChallenge polls.
                if (this.phase == 2) {
                    if (this.userInfo.status == 1) {
                        this.oppInfo = this.forum.getOppUserInfo();
                        if (this.oppInfo == null) {
                            this.requestOppInfo();
                            return;
                        }
                        // checkChallenge turns this flag into the challenge prompt on its next
                        // call.
                        this.challengePending = true;
                        this.state = 0;
                        this.game.gameState = 99;
                    } else {
                        this.state = 0;
                        this.game.gameState = 99;
                    }
                    return;
                }
                this.statusText = "\u83b7\u53d6\u6597\u517d\u573a\u5217\u8868\uff0c\u8bf7\u7a0d\u5019...";
                this.listMode = 2;
                // The first argument is 3 when logged in and 0 when not; otherwise the two
                // requests are identical.
                this.forum.getPlayersInfoRemote(3, 10, 1, this);
                System.out.println("\u6211\u767b\u9646\u5566");
            } else if (resp[0].equals("-1")) {
                // A fresh UserInfo replaces any earlier login, so later reads see its defaults.
                this.userInfo = new UserInfo();
                this.loggedIn = false;
                if (this.silentRefresh) {
                    return;
                }
                if (this.phase == 2) {
                    this.state = 0;
                    this.game.gameState = 99;
                } else {
                    this.statusText = "\u83b7\u53d6\u6597\u517d\u573a\u5217\u8868\uff0c\u8bf7\u7a0d\u5019...";
                    this.listMode = 2;
                    this.forum.getPlayersInfoRemote(0, 10, 1, this);
                    System.out.println("\u6211\u6ca1\u767b\u9646");
                }
            }
            return;
        }

        if (code == 3) {
            String[] resp = this.forum.getServerRespone();
            System.out.println("result[0] = " + resp[0]);
            if (resp[0].equals("0")) {
                if (this.silentRefresh) {
                    return;
                }
                // Stored only when not silent; checkChallenge needs both this and challengePending
                // before it prompts.
                this.oppInfo = this.forum.getOppUserInfo();
                System.out.println("oppInfo.nickName = " + this.oppInfo.nickName);
                this.challengePending = true;
                this.state = 0;
                this.game.gameState = 99;
            }
            return;
        }

        if (code == 4) {
            if (this.listMode != 2) return;
            this.statusText = "\u5904\u7406\u699c\u5355\u6570\u636e\uff0c\u8bf7\u7a0d\u5019...";
            this.players = this.forum.getPlayersInfo();
            // An empty list is handled exactly like tick's timeout: back to state 0 with the list
            // cleared, a message shown and any backed-up team restored.
            if (this.players.length == 0) {
                this.listMode = 0;
                this.state = 0;
                this.clearPlayers();
                this.game.showMessage("\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u91cd\u8bd5\uff01", 0);
                this.statusText = "";
                this.game.screen.refresh();
                this.game.messageTicks = 10;
                if (null != this.savedMonsters) {
                    this.restoreMonsters();
                }
                return;
            }
            // The data is built before playersLoaded is set, because tick returns to the list on
            // that flag and drawRankList reads rankData.
            this.buildRankData();
            this.playersLoaded = true;
            this.statusText = "";
            this.needReload = false;
        }
    }

    /**
     * Fills rankData and rankedMonsters for each player. The level comes from the score, the sex
     * code from the text after the second '&' in dataKey, and the team from decoding dataValue.
     * For dataKey "12&3&2" the tail is "2", so rankData[i][1] becomes 2.
     */
    private void buildRankData() {
        this.rankedMonsters = new Monster[this.players.length][4];
        this.rankData = new byte[this.players.length][3];
        for (int i = 0; i < this.players.length; ++i) {
            // loadMonsters returns at once while opponentMonsters is set, so it is cleared before
            // each player is decoded.
            this.game.opponentMonsters = null;
            this.rankData[i][0] = this.levelOf(this.players[i].score);
            // sex parsed from last &field
            String tail = this.players[i].dataKey.substring(
                    this.players[i].dataKey.indexOf("&", this.players[i].dataKey.indexOf("&") + 1) + 1,
                    this.players[i].dataKey.length()
            );
            // A tail that is not an integer makes parseInt throw NumberFormatException out of
            // notifyInfo.
            this.rankData[i][1] = (byte) Integer.parseInt(tail);
            this.loadMonsters(this.players[i].dataValue);
            // loadMonsters already left out the empty slots, so monsterNum counts only filled
            // ones. Each empty slot gets a fresh Monster.
            this.rankData[i][2] = this.monsterNum;
            for (int j = 0; j < 4; ++j) {
                this.rankedMonsters[i][j] = this.game.opponentMonsters[j];
                if (this.rankedMonsters[i][j].typeId == -1) {
                    this.rankedMonsters[i][j] = new Monster();
                }
            }
            // Cleared again so a later challenge decodes its opponent afresh.
            this.game.opponentMonsters = null;
        }
    }

    /**
     * Drops the list and its derived arrays together, and clears the flag tick waits on.
     */
    public final void clearPlayers() {
        this.players = null;
        this.rankedMonsters = null;
        this.rankData = null;
        this.playersLoaded = false;
    }

    /**
     * State 99 waits for the list or for the timeout. It returns to returnState once players is
     * loaded. It gives up if players is still null when the timeout passes, or, when returnState
     * is 99 (the wait for the user info after the forum pages), whenever it passes; timeouts set
     * elsewhere range from 3000 to 15000 ms.
     */
    public final void tick() {
        switch (this.state) {
            case 99: {
                long elapsed = System.currentTimeMillis() - this.stateTime;
                if (this.players != null && this.playersLoaded && this.returnState != 99) {
                    // listMode goes back to 0, so further list replies are ignored.
                    this.listMode = 0;
                    this.state = this.returnState;
                    break;
                }
                if (elapsed >= this.timeout && (this.players == null || this.returnState == 99)) {
                    this.listMode = 0;
                    this.state = 0;
                    this.clearPlayers();
                    this.game.showMessage("\u7f51\u7edc\u7e41\u5fd9\uff0c\u8bf7\u7a0d\u540e\u5237\u65b0\u91cd\u8bd5\uff01", 0);
                    this.statusText = "";
                    this.game.screen.refresh();
                    this.game.messageTicks = 10;
                    if (null != this.savedMonsters) {
                        // Puts back the team that was saved before a challenge, since no battle
                        // will follow.
                        this.restoreMonsters();
                    }
                }
                break;
            }
            case 1:
                break;
            case 2:
                break;
            case 3: {
                // Only the team-select state animates; it hands off to battle when the intro ends.
                this.updateAnim();
                break;
            }
            case 4:
                break;
            case 0: {
                break;
            }
        }
    }

    /**
     * Polled while gameState is 99. Inside the forum pages it sets phase 1. On leaving them it
     * waits in state 99 with a 3000 ms timeout and requests the user info, whose reply (phase 2)
     * may set challengePending. Once oppInfo is also present it raises the prompt a single time.
     */
    public final void checkChallenge() {
        if (null == this.forum || this.game.gameState != 99) {
            return;
        }
        if (this.forum.isInForumBBS()) {
            this.promptText = "";
            this.phase = 1;
        } else if (!this.forum.isInForumBBS() && this.phase == 1) {
            // Cleared so the phase-2 reply decides from getOppUserInfo whether the opponent must
            // still be fetched.
            this.oppInfo = null;
            // returnState 99 keeps tick from returning on a cached list, so only notifyInfo or the
            // timeout ends this wait.
            this.state = this.returnState = 99;
            this.statusText = "\u66f4\u65b0\u73a9\u5bb6\u4fe1\u606f\u4e2d\uff0c\u8bf7\u7a0d\u5019...";
            this.game.screen.repaint();
            this.game.gameState = -127;
            this.markStateTime();
            this.phase = 2;
            this.timeout = 3000;
            // The reply may come at once, so it is asked for once phase 2 is set.
            this.forum.getUserInfoRemote(this);
        } else if (this.phase == 2 && this.challengePending && null != this.oppInfo) {
            this.game.showChallengePrompt = true;
            this.promptText = "\u60a8\u5bf9" + this.oppInfo.nickName + "\u53d1\u8d77\u7684\u6311\u6218\u8fd8\u672a\u7ed3\u675f\uff0c\u662f\u5426\u7acb\u523b\u5f00\u59cb\uff1f";
            this.challengePending = false;
        } else if (this.phase != 0) {
            this.statusText = "";
        }
    }

    /**
     * Starts the team-select screen for the pending challenge. It builds challenger from oppInfo
     * and empties all four team slots, just as choosing a player from the list does.
     */
    public final void startChallenge() {
        this.game.gameState = -127;
        this.state = 3;
        // Loads the arena sprite set into slot 99 once; drawChallengeAnim draws from that set.
        this.loadImages(99);
        this.game.hintState = 1;
        this.game.cursorCol = 0;
        this.game.cursorRow = 0;
        PlayerInfo op = new PlayerInfo();
        op.uid = this.oppInfo.uid;
        op.nickName = this.oppInfo.nickName;
        op.score = this.oppInfo.score;
        op.dataKey = this.oppInfo.dataKey;
        op.dataValue = this.oppInfo.dataValue;
        this.challenger = op;
        for (int i = 0; i < this.slotIds.length; ++i) {
            this.slotIds[i] = -1;
            this.monsters[i] = null;
        }
        this.monsterCount = 0;
    }

    public final void paint() {
        // handleKey resets this flag to 0 on every key, and the next paint sets it back to 1.
        if (this.game.screen.paintFlag == 0) {
            this.game.screen.paintFlag = 1;
        }
        switch (this.state) {
            case 99: {
                this.game.drawDialog(this.statusText, 8, -140);
                break;
            }
            case 0: {
                // Nothing is drawn until the list is built, because drawRankList indexes rankData
                // and rankedMonsters.
                if (!this.playersLoaded) break;
                this.drawRankList();
                break;
            }
            case 1: {
                this.drawRankList();
                this.drawMenu();
                break;
            }
            case 2: {
                this.drawDetail();
                break;
            }
            case 3: {
                this.drawTeamSelect();
                break;
            }
            case 4: {
                break;
            }
            case 6: {
                // Once the upload has succeeded, only drawUpload's result dialog is left on
                // screen.
                if (this.uploadState != 2) {
                    this.game.drawDialog(this.dialogText, 8, -180);
                }
                this.drawUpload();
                break;
            }
        }
        // The marquee shows only outside the wait, menu and team-select states and not on
        // gameState -15. drawStatus uses its second argument as the text's y: 295 on the detail
        // page, 155 on the list, 5 otherwise.
        if (!this.statusText.equals("") && this.state != 99 && this.state != 1
                && this.state != 3 && this.game.gameState != -15) {
            if (this.state == 2) {
                this.drawStatus(this.statusText, 295, 180);
            } else if (this.state == 0) {
                this.drawStatus(this.statusText, 155, 180);
            } else {
                this.drawStatus(this.statusText, 5, 180);
            }
        }
    }

    /**
     * drawChallengeAnim steps frame by 2 up to 10 and by 1 after that, so frame lands exactly on
     * 60. That is when the battle begins and the intro flag clears.
     */
    private void updateAnim() {
        if (this.frame == 60 && this.showingAnim) {
            this.game.enterBattle();
            this.game.initBattle();
            this.frame = 0;
            this.showingAnim = false;
        }
    }

    /**
     * Scrolls text left by 3 px per call. Because subtraction binds before the shift, xOff is (240
     * - row) >> 1; for row 180 that is 30, so the text restarts at x 140 once marqueeX + width
     * drops below 50.
     */
    private void drawStatus(String text, int col, int row) {
        if (this.marqueeWidth == -1) {
            this.marqueeWidth = GameScreen.font.stringWidth(text);
        }
        int xOff = 240 - row >> 1;
        this.marqueeX -= 3;
        if (this.marqueeX + this.marqueeWidth < xOff + 20) {
            this.marqueeX = 140;
        }
        this.graphics.setColor(GameCanvas.SHADOW);
        GameCanvas.drawText(this.graphics, text, this.marqueeX + 1, col + 1, 20);
        this.graphics.setColor(GameCanvas.TEXT);
        GameCanvas.drawText(this.graphics, text, this.marqueeX, col, 20);
    }

    /**
     * Clearing marqueeWidth makes the status text be measured again after any key, in case the
     * text has changed.
     */
    public final void handleKey(int key) {
        this.marqueeWidth = -1;
        this.game.screen.paintFlag = 0;
        switch (this.state) {
            case 0: {
                this.handleMainKey(key);
                break;
            }
            case 1: {
                this.handleMenuKey(key);
                break;
            }
            case 2: {
                this.handleDetailKey(key);
                break;
            }
            case 3: {
                this.handleSelectKey(key);
                break;
            }
            case 4: {
                this.handlePickerKey(key);
                break;
            }
            case 6: {
                this.handleScoreUploadKey(key);
                break;
            }
        }
    }

    /**
     * Confirm opens the popup menu for the highlighted player and empties the team, -7 leaves the
     * arena if a world view exists, and 0 forces a reload with a 10000 ms timeout. Other keys move
     * the cursor over a list with five visible rows.
     */
    public final void handleMainKey(int key) {
        this.game.updateKeyState();
        // After a failed load the list is null until 0 reloads it.
        if (this.game.isConfirmPressed() && null != this.players) {
            this.state = 1;
            this.game.menuIndex = 0;
            for (int i = 0; i < this.slotIds.length; ++i) {
                this.slotIds[i] = -1;
                this.monsters[i] = null;
            }
            // The highlighted player becomes the opponent; its dataValue is decoded only when the
            // fight starts.
            this.challenger = this.players[this.game.cursorRow];
            this.monsterCount = 0;
        } else if (key == -7) {
            if (null != this.game.worldView) {
                this.leaveArena();
            }
        } else if (key == Canvas.KEY_NUM0) {
            this.needReload = true;
            this.timeout = 10000;
            this.loadPlayerInfo();
        } else if (null != this.players) {
            this.game.moveListCursor(this.players.length, 5);
        }
        this.game.clampScroll();
    }

    /**
     * Menu items 0, 1 and 2 open the detail, start team selection and close the menu. Keys -1 and
     * -2 move the choice, bounded to 0..2.
     */
    public final void handleMenuKey(int key) {
        this.game.updateKeyState();
        if (this.game.isConfirmPressed()) {
            if (this.game.menuIndex == 0) {
                this.state = 2;
                this.opponentNick = this.players[this.game.cursorRow].nickName;
                this.opponentScore = this.players[this.game.cursorRow].score;
                String wl = this.players[this.game.cursorRow].dataKey;
                // dataKey is "win&lose&sex": the wins are before the first '&' and the losses
                // between the first and second. "12&3&2" gives "12" and "3". A key without a
                // second '&' makes substring throw.
                this.winRecord = wl.substring(0, wl.indexOf("&"));
                this.loseRecord = wl.substring(
                        wl.indexOf("&") + 1,
                        wl.indexOf("&", wl.indexOf("&") + 1)
                );
                // The list cursor is saved so that back on the detail page can restore it; the
                // cursor is then reused for the monster list.
                this.game.saveCursor();
                this.selectedRank = this.game.cursorRow;
                this.game.cursorRow = 0;
                this.game.cursorCol = 0;
            } else if (this.game.menuIndex == 1) {
                // A hex string under 10 characters decodes to fewer than 5 bytes, which is treated
                // as a player with no team.
                if (this.challenger.dataValue.length() < 10) {
                    this.game.showMessage("\u8be5\u73a9\u5bb6\u5996\u517d\u5217\u8868\u4e3a\u7a7a\uff0c\u65e0\u6cd5\u6311\u6218\u8be5\u73a9\u5bb6\uff01", 0);
                } else {
                    this.state = 3;
                    this.loadImages(99);
                    this.game.hintState = 1;
                    this.selectedRank = this.game.cursorRow;
                    this.game.saveCursor();
                    this.game.cursorCol = 0;
                    this.game.cursorRow = 0;
                }
            } else if (this.game.menuIndex == 2) {
                this.state = 0;
            }
        } else if (key == -7) {
            this.state = 0;
        } else if (key == -1) {
            if (this.game.menuIndex > 0) {
                this.game.menuIndex--;
            }
        } else if (key == -2) {
            if (this.game.menuIndex < 2) {
                this.game.menuIndex++;
            }
        }
    }

    /**
     * Confirm does nothing here. Back restores the list cursor and sets scrollTop so the row sits
     * in the last visible line: a cursor of 6 gives scrollTop 2, which shows rows 2 to 6.
     */
    public final void handleDetailKey(int key) {
        this.game.updateKeyState();
        if (this.game.isConfirmPressed()) {
            return;
        }
        if (key == -7) {
            this.game.restoreCursor();
            if (this.game.cursorRow >= 4) {
                this.game.scrollTop = (byte) (this.game.cursorRow - 4);
            }
            this.state = 1;
        } else if (this.rankData[this.selectedRank][2] > 0) {
            // Moves over the selected player's filled monsters with 4 visible rows, matching the
            // four lines drawDetail draws.
            this.game.moveListCursor(this.rankData[this.selectedRank][2], 4);
        }
    }

    /**
     * Input is ignored during the intro. 5 or -5 opens the picker for the slot under the cursor,
     * -6 starts the fight and -7 goes back.
     */
    public final void handleSelectKey(int key) {
        if (this.showingAnim) {
            return;
        }
        this.game.updateKeyState();
        if (key == Canvas.KEY_NUM5 || key == -5) {
            if (this.game.ownedMonsters[0] == null) {
                this.game.showMessage("\u60a8\u6ca1\u6709\u5996\u517d\uff0c\u65e0\u6cd5\u6311\u6218\uff01", 0);
            } else {
                this.updateTier();
                // A full team blocks only empty slots, so a filled slot can still be swapped.
                if (this.monsterCount >= this.maxMonsters && this.slotIds[this.game.cursorCol * 2 + this.game.cursorRow] == -1) {
                    this.game.showMessage("\u60a8\u73b0\u5728\u7684\u6392\u884c\u699c\u7b49\u7ea7\u4e0d\u8db3" + this.levelCap + "\u7ea7\uff0c\u4e0d\u80fd\u63a7\u5236\u66f4\u591a\u7684\u5996\u517d\u53c2\u6218\u3002", 0);
                } else {
                    this.game.prevGameState = -127;
                    this.game.saveCursor();
                    // The cursor is saved first; handlePickerKey reads it back as savedCol and
                    // savedRow to find the slot.
                    this.game.changeState((byte) 45);
                }
            }
        } else if (key == -6) {
            if (this.game.ownedMonsters[0] == null) {
                this.game.showMessage("\u60a8\u6ca1\u6709\u5996\u517d\uff0c\u65e0\u6cd5\u6311\u6218\uff01", 0);
            } else if (this.monsterCount <= 0) {
                this.game.showMessage("\u914d\u7f6e\u5217\u8868\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u9009\u62e9\u5996\u517d\uff01", 0);
            } else {
                this.game.prevGameState = -127;
                this.showingAnim = true;
                // The team is backed up before the opponent is loaded, and leaving the battle's
                // result or the arena restores it.
                this.backupMonsters();
                // Decodes into game.opponentMonsters. This does nothing unless opponentMonsters
                // was cleared beforehand.
                this.loadMonsters(this.challenger.dataValue);
                this.game.opponentSlots = new byte[4][2];
                for (int t = 0; t < (this.phase == 3 ? this.monsterNum : this.rankData[this.selectedRank][2]); ++t) {
                    // Each opponent slot keeps stats[23] and stats[17], and its sprite is loaded
                    // before the battle starts.
                    this.game.opponentSlots[t][0] = (byte) this.game.opponentMonsters[t].stats[23];
                    this.game.opponentSlots[t][1] = (byte) this.game.opponentMonsters[t].stats[17];
                    this.game.loadMonsterSprite(this.game.opponentMonsters[t].typeId);
                }
                this.statusText = "";
                // Restarts the marquee at x 120 for the next status text.
                this.marqueeX = 120;
            }
        } else if (key == -7) {
            this.game.restoreCursor();
            if (this.game.cursorRow >= 4) {
                this.game.scrollTop = (byte) (this.game.cursorRow - 4);
            }
            if (this.phase == 3) {
                this.leaveArena();
                this.phase = 0;
            } else {
                this.state = 1;
                this.game.menuIndex = 0;
            }
        } else {
            this.game.moveGridCursor(2, 2, 17, 1, 1);
        }
    }

    /**
     * Confirm puts the picked monster into the slot chosen before the picker opened. It is refused
     * when already in a slot, when stats[24] is 0 or less, or when isAlive is false. Back returns
     * to team select unchanged.
     */
    public final void handlePickerKey(int key) {
        this.game.updateKeyState();
        if (key == -6) {
            // Same col * 2 + row slot rule as handleSelectKey, taken from the saved cursor because
            // the picker moved it.
            byte idx = (byte) (this.game.savedCol * 2 + this.game.savedRow);
            for (int j = 0; j < this.slotIds.length; ++j) {
                if (this.game.pickedIndex == this.slotIds[j]) {
                    this.game.showMessage("\u8be5\u5996\u517d\u5df2\u51fa\u6218\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u5996\u517d", 0);
                    return;
                }
            }
            if (this.game.pickedMonster.stats[24] <= 0) {
                this.game.showMessage("\u5bff\u547d\u4e3a0\uff0c\u4e0d\u53ef\u53c2\u6218\uff0c\u8bf7\u8865\u5145", 0);
            } else if (!this.game.pickedMonster.isAlive()) {
                this.game.showMessage("\u5996\u517d\u751f\u547d\u4e3a0\uff0c\u4e0d\u53ef\u53c2\u6218\u3002", 0);
            } else {
                this.slotIds[idx] = this.game.pickedIndex;
                this.monsters[idx] = this.game.copyMonster(this.game.pickedMonster);
                this.game.restoreCursor();
                this.state = 3;
                // The count is rebuilt from the array instead of incremented, so replacing a
                // filled slot leaves it unchanged.
                byte cnt = 0;
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (this.monsters[i] != null) {
                        cnt++;
                    }
                }
                this.monsterCount = cnt;
                this.game.hintState = 1;
                // Returns to the gameState handleSelectKey stored in prevGameState, -127.
                this.game.gameState = this.game.prevGameState;
            }
        } else if (key == -7) {
            this.game.restoreCursor();
            this.state = 3;
            this.game.hintState = 1;
        }
    }

    /**
     * Confirm moves uploadStep from 0 to 1 and then uploads the battle team: 4 on success, 3 on
     * failure. A second upload after uploadState 2 is refused with a message.
     */
    public final void handleUploadKey(int key) {
        this.marqueeWidth = -1;
        this.game.updateKeyState();
        if (this.game.isConfirmPressed()) {
            // Dropped so the next loadMonsters decodes afresh rather than returning early.
            if (this.game.opponentMonsters != null) {
                this.game.opponentMonsters = null;
            }
            if (this.uploadState == 1) {
                this.leaveArena();
            } else if (this.uploadStep == 0) {
                this.uploadStep = 1;
            } else if (this.uploadStep == 1) {
                if (!this.loggedIn) {
                    // Without a login the forum's page 17 opens instead of the upload.
                    this.forum.enterPage(17);
                } else if (this.uploadState == 2) {
                    this.uploadStep = 0;
                    this.game.showMessage("\u6218\u7ee9\u5df2\u6210\u529f\u4e0a\u4f20\uff0c\u8bf7\u4e0d\u8981\u91cd\u590d\u4e0a\u4f20\u3002", 0);
                } else {
                    this.uploadStep = 2;
                    this.uploadStep = (byte) (this.uploadBattle(true) ? 4 : 3);
                    if (this.uploadStep == 4) {
                        // Integer division: a coinReward of 150 gives 15, and anything under 10
                        // gives 0.
                        this.game.addItem(56, this.coinReward / 10);
                        this.saveScore();
                        this.uploadState = 2;
                    }
                }
            } else {
                this.uploadStep = 0;
            }
        } else if (key == -7) {
            if (this.uploadState == 0 && this.uploadStep == 0) {
                this.uploadState = 1;
            } else if (this.uploadState == 1 && this.uploadStep == 0) {
                this.uploadState = 0;
            } else if (this.uploadStep == 1) {
                this.uploadStep = 0;
            }
            if (this.uploadState == 2) {
                this.resetBattle();
            }
        }
    }

    /**
     * Returns from a finished battle to the list. It clears the upload fields, reloads the list if
     * needReload is set, restores the backed-up team, unloads sprite sets 0 to 69 and resets the
     * world view.
     */
    private void resetBattle() {
        this.uploadState = 0;
        this.coinReward = 0;
        this.state = 0;
        this.game.gameState = -127;
        this.loadPlayerInfo();
        if (null != this.savedMonsters) {
            this.restoreMonsters();
        }
        for (byte i = 0; i <= 69; ++i) {
            this.game.unloadSprite(i);
        }
        this.game.worldView.resetView();
        this.game.worldView.update();
        this.calculated = false;
    }

    /**
     * Confirm does what resetBattle does but leaves uploadState, coinReward and calculated
     * untouched.
     */
    public final void exitBattle(int key) {
        this.marqueeWidth = -1;
        this.game.updateKeyState();
        if (this.game.isConfirmPressed()) {
            this.state = 0;
            this.game.gameState = -127;
            if (this.game.opponentMonsters != null) {
                this.game.opponentMonsters = null;
            }
            this.loadPlayerInfo();
            if (null != this.savedMonsters) {
                this.restoreMonsters();
            }
            for (byte i = 0; i <= 69; ++i) {
                this.game.unloadSprite(i);
            }
            this.game.worldView.resetView();
            this.game.worldView.update();
        }
    }

    /**
     * -6 leaves when uploadState is 1, does nothing without userInfo and opens forum page 17
     * without a login. It leaves with a message when the upload is already done, and otherwise
     * uploads a score. -7 always leaves the arena.
     */
    public final void handleScoreUploadKey(int key) {
        this.marqueeWidth = -1;
        this.game.updateKeyState();
        if (key == -6) {
            if (this.uploadState == 1) {
                this.uploadStep = 0;
                this.leaveArena();
            } else if (this.userInfo == null) {
            } else if (!this.loggedIn) {
                this.forum.enterPage(17);
            } else if (this.uploadState == 2) {
                this.uploadStep = 0;
                this.leaveArena();
                this.game.showMessage("\u5728\u6597\u517d\u573a\u6bd4\u6b66\u80fd\u83b7\u5f97\u66f4\u591a\u79ef\u5206\u4e0e\u9690\u85cf\u7684\u5996\u517d", 0);
            } else {
                this.uploadStep = 2;
                // uploadBattle(false) rewrites team slots 0 to 3, so the team is backed up first
                // and restored straight after, whatever the result.
                this.backupMonsters();
                this.uploadStep = (byte) (this.uploadBattle(false) ? 4 : 3);
                if (this.pendingUpload == 1) {
                    this.pendingUpload = this.uploadStep;
                }
                this.restoreMonsters();
                if (this.uploadStep == 4) {
                    this.game.addItem(56, this.coinReward / 10);
                    this.saveScore();
                    this.uploadState = 2;
                } else if (this.uploadStep == 3) {
                    // A failed upload sets uploadState 1, so the next -6 leaves the arena.
                    this.uploadState = 1;
                }
            }
        } else if (key == -7) {
            this.leaveArena();
            this.uploadStep = 0;
        }
    }

    /**
     * Draws the list screen. It needs players and rankData of the same length, and cursorRow
     * within the list, for the monster panel. Up to five rows are drawn from scrollTop, and the
     * panel shows the highlighted player's filled slots.
     */
    private void drawRankList() {
        // fill bg
        this.graphics.setColor(GameCanvas.FILL);
        this.graphics.fillRect(0, 0, 240, 320);
        // monster panel
        this.graphics.setColor(0x231103);
        this.graphics.fillRect(11, 177, 217, 115);
        this.game.drawAnimFrame(97, 0, 120, 160, 0);
        // monster slots of the selected player
        short[][] barPos = {{13, 183}, {120, 183}, {13, 239}, {120, 239}};
        for (int b = 0; b < this.rankData[this.game.cursorRow][2]; ++b) {
            this.game.drawAnimFrame(97, 0, barPos[b][0], barPos[b][1], 13);
            this.game.drawMonsterSprite(this.rankedMonsters[this.game.cursorRow][b].typeId, barPos[b][0] + 1, barPos[b][1] + 5, true, 1);
            this.graphics.setColor(this.game.qualityColors[this.rankedMonsters[this.game.cursorRow][b].stats[13]]);
            String nm = this.rankedMonsters[this.game.cursorRow][b].name;
            // Names over two characters are split, with the first two on one line and the rest 20
            // px below, bottom-left anchored (36 = BOTTOM|LEFT).
            if (nm.length() > 2) {
                this.graphics.drawString(nm.substring(0, 2), barPos[b][0] + 45, barPos[b][1] + 20, 36);
                this.graphics.drawString(nm.substring(2, nm.length()), barPos[b][0] + 45, barPos[b][1] + 20 + 20, 36);
            } else {
                this.graphics.drawString(nm, barPos[b][0] + 45, barPos[b][1] + 20, 36);
            }
        }
        // list box
        for (int row = 0; row < 5; ++row) {
            this.game.drawRowBox(12, 36 + row * 24, 214, 20);
        }
        this.game.drawTitleBar();
        this.graphics.setColor(GameCanvas.TEXT);
        GameCanvas.drawText(this.graphics, "\u6597\u517d\u573a\u5927\u5385", 120, 5, 17);
        int total = this.players.length;
        if (this.game.cursorRow >= this.players.length) {
            this.game.cursorRow = (byte) (this.players.length - 1);
        }
        // Rows scrollTop to scrollTop + 4 are drawn, stopping early at the end of the list.
        int end = this.game.scrollTop + 5;
        int r = 0;
        int startRank = this.game.scrollTop;
        while (this.game.scrollTop >= 0 && startRank < total && startRank < end) {
            int barY = 160 + r * 24;
            if (startRank == this.game.cursorRow) {
                this.game.drawAnimFrame(97, 0, 120, barY, 1);
                this.graphics.setColor(GameCanvas.TEXT);
            } else {
                this.graphics.setColor(GameCanvas.FRAME);
            }
            GameCanvas.drawText(this.graphics, this.players[startRank].nickName, 140, 44 + r * 24 - 10, 17);
            GameCanvas.drawText(this.graphics, "\u7b49\u7ea7" + this.rankData[startRank][0], 20, 44 + r * 24 - 10, 20);
            String gender = "";
            // Sex codes 0, 2 and 1 each get their own label; any other code draws an empty string.
            if (this.rankData[startRank][1] == 0) {
                gender = "\u672a\u77e5";
            } else if (this.rankData[startRank][1] == 2) {
                gender = "\u7537";
            } else if (this.rankData[startRank][1] == 1) {
                gender = "\u5973";
            }
            GameCanvas.drawText(this.graphics, gender, 220, 44 + r * 24 - 10, 24);
            ++startRank;
            ++r;
        }
        // The up arrow shows when the cursor is past the first row, and the down arrow when it is
        // before the last.
        this.game.drawScrollArrows(120, 95, 54, this.game.cursorRow > 0, this.game.cursorRow < total - 1);
        this.game.drawLeftSoftKey();
        this.game.drawRightSoftKey();
        this.game.drawHint("\u63090\u5237\u65b0\u6392\u884c\u699c\uff01");
    }

    private void drawMenu() {
        // Three entries, matching the menuIndex values 0 to 2 that handleMenuKey accepts.
        this.game.menuItems = new String[]{
                "\u8be6\u7ec6", "\u6311\u6218", "\u79bb\u5f00"
        };
        this.game.drawPopupMenu(120, 80, 30);
        this.game.drawLeftSoftKey();
        this.game.drawRightSoftKey();
    }

    /**
     * Draws the selected player's title, coloured by rankColor, with the name and win and loss
     * counts. Below that it lists up to four monster names from scrollTop. The monster under the
     * cursor is drawn large with its stats, pairing statNames[a] with stats[statIndices[a]].
     */
    private void drawDetail() {
        this.graphics.setColor(GameCanvas.FILL);
        this.graphics.fillRect(0, 0, 240, 320);
        this.game.drawAnimFrame(97, 0, 120, 160, 73);
        // rank title row at y=60
        this.graphics.setColor(rankColor(opponentScore));
        GameCanvas.drawText(this.graphics, rankTitle(opponentScore), 60, 60, 17);
        this.graphics.setColor(GameCanvas.TEXT);
        GameCanvas.drawText(this.graphics, "\u79f0\u53f7\uff1a", 4, 40, 20);
        GameCanvas.drawText(this.graphics, opponentNick, 62, 5, 17);
        GameCanvas.drawText(this.graphics, "\u80dc\uff1a" + this.winRecord, 4, 80, 20);
        GameCanvas.drawText(this.graphics, "\u8d1f\uff1a" + this.loseRecord, 4, 100, 20);
        GameCanvas.drawText(this.graphics, "\u5996\u517d\u5217\u8868", 62, 166, 17);
        this.game.drawScrollArrows(62, 241, 46, this.game.cursorRow > 0, this.game.cursorRow < this.rankData[this.selectedRank][2] - 1);
        byte idx = this.game.scrollTop;
        byte slot = 0;
        while (idx < this.rankData[this.selectedRank][2] && slot < 4) {
            int top = 191 + slot * 24;
            if (idx == this.game.cursorRow) {
                this.game.drawHighlight(true, 6, top, 108, 22);
            }
            if (this.rankedMonsters[this.selectedRank][idx] != null) {
                this.graphics.setColor(this.game.qualityColors[this.rankedMonsters[this.selectedRank][idx].stats[13]]);
                GameCanvas.drawText(this.graphics, idx + 1 + " " + this.rankedMonsters[this.selectedRank][idx].name, 62, 193 + slot * 24, 17);
            }
            ++idx;
            ++slot;
        }
        if (this.rankData[this.selectedRank][2] > 0) {
            // Only with at least one monster, because cursorRow indexes the player's monster
            // slots.
            this.game.drawMonsterSprite(this.rankedMonsters[this.selectedRank][this.game.cursorRow].typeId, 124, 14, true, 1);
            this.graphics.setColor(GameCanvas.TEXT);
            GameCanvas.drawText(this.graphics, this.game.monsterTitle(this.rankedMonsters[this.selectedRank][this.game.cursorRow]), 199, 15, 17);
            GameCanvas.drawText(this.graphics, this.rankedMonsters[this.selectedRank][this.game.cursorRow].stats[17] + "\u7ea7", 199, 35, 17);
            GameCanvas.drawText(this.graphics, "\u5bff\u547d\uff1a" + this.rankedMonsters[this.selectedRank][this.game.cursorRow].stats[24], 124, 60, 20);
            for (int a = 0; a < this.game.statNames.length; ++a) {
                GameCanvas.drawText(this.graphics, this.game.statNames[a] + "\uff1a", 124, 60 + (a + 1) * 24, 20);
                GameCanvas.drawText(this.graphics, "" + this.rankedMonsters[this.selectedRank][this.game.cursorRow].stats[this.game.statIndices[a]], 184, 60 + (a + 1) * 24, 20);
            }
        }
        this.drawBadge();
    }

    /**
     * Draws the 2 by 2 team grid. When the team is full, empty slots get a red cross. The count
     * hint, the player's score, title and level follow, and the intro animation is drawn over
     * everything while showingAnim is set.
     */
    private void drawTeamSelect() {
        // fill bg
        this.graphics.setColor(GameCanvas.FILL);
        this.graphics.fillRect(0, 0, 240, 320);
        this.game.drawAnimFrame(97, 0, 120, 160, 74);
        // 4 monster slots
        for (int slot = 0; slot < this.monsters.length; ++slot) {
            if (null != this.monsters[slot]) {
                // Slot / 2 picks the column (112 px apart) and slot % 2 the row (87 px apart);
                // slot 3 lands at x 156, y 153.
                this.game.drawMonsterSprite(this.monsters[slot].typeId, 44 + slot / 2 * 112, 66 + slot % 2 * 87, false, 1);
                this.graphics.setColor(this.game.qualityColors[this.monsters[slot].stats[13]]);
                this.graphics.drawString(this.monsters[slot].name, 62 + slot / 2 * 112, 110 + slot % 2 * 87, 17);
            } else if (this.monsterCount == this.maxMonsters) {
                this.graphics.setColor(0xFF0000);
                this.graphics.drawLine(43 + slot / 2 * 112, 67 + slot % 2 * 87, 83 + slot / 2 * 112, 107 + slot % 2 * 87);
                this.graphics.drawLine(83 + slot / 2 * 112, 67 + slot % 2 * 87, 43 + slot / 2 * 112, 107 + slot % 2 * 87);
            }
        }
        this.graphics.setColor(0xFFFFFF);
        if (this.game.hintState == 1) {
            if (this.monsterCount < this.maxMonsters) {
                this.game.drawHintAt("\u8bf7\u9009\u62e9\u53c2\u52a0\u6311\u6218\u7684\u7b2c" + (this.monsterCount + 1) + "\u53ea\u5996\u517d\uff0c" + "\u53ef\u53c2\u6218\u6570\u91cf\u3010" + this.monsterCount + "/" + this.maxMonsters + "\u3011", 204, 0);
            } else {
                this.game.drawHintAt("\u53c2\u52a0\u6311\u6218\u5996\u517d\u914d\u7f6e\u5b8c\u6bd5\uff01", 204, 0);
            }
        }
        this.game.drawBar(64, 18, 227, 3);
        // The hint is drawn 3 px lower, and the translation is undone so later drawing is not
        // shifted.
        this.graphics.translate(0, 3);
        this.game.drawHint("5\u952e\u9009\u62e9\u5996\u517d,\u5de6\u952e\u5f00\u59cb\u6311\u6218\uff01");
        this.graphics.translate(0, -3);
        this.game.drawStyledText(1, "\u60a8\u7684\u79ef\u5206\uff1a" + (this.totalScore + this.game.screen.rankBonus) + "\u3002\u79f0\u53f7\uff1a" + this.rankTitle(this.totalScore + this.game.screen.rankBonus), 120, 5, 17);
        this.game.drawStyledText(1, "\u60a8\u7684\u7f51\u6218\u7b49\u7ea7\u4e3a\uff1a" + this.levelOf(this.totalScore + this.game.screen.rankBonus) + "\u7ea7", 120, 28, 17);
        this.game.drawCursor(6, 42 + this.game.cursorCol * 112, 64 + this.game.cursorRow * 87);
        this.game.drawLeftSoftKey();
        this.game.drawRightSoftKey();
        if (this.showingAnim) {
            this.drawChallengeAnim();
        }
    }

    /**
     * Fills the screen black and draws one intro frame. Up to frame 10 both sides slide in: at
     * frame 10 the left sprite is at x -20 and the right at 220. After that both are fixed. Frames
     * 33 to 40 step the sequence by frame / 2, and from frame 41 the rank titles show. frame rises
     * by 2 below 10 and by 1 after, and goes back to 0 on the call after it reaches 60.
     */
    public final void drawChallengeAnim() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        if (this.frame <= 10) {
            this.game.drawAnimFrame(99, 0, 120, 212, 0);
            this.game.drawAnimFrame(97, 0, -40 + this.frame * 2, 120, 13);
            this.game.drawAnimFrame(97, 0, 240 - this.frame * 2, 160, 13);
            // Sex code 2 picks sprite 67; every other code picks 69.
            this.game.drawMonsterSprite(this.challenger.sex == 2 ? 67 : 69, 240 - this.frame * 2, 165, true, 0);
            if (this.loggedIn) {
                this.game.drawMonsterSprite(this.userInfo.sex == 2 ? 67 : 69, -40 + this.frame * 2 + 2, 125, true, 1);
            }
        } else {
            if (this.frame > 32 && this.frame <= 40) {
                this.game.drawAnimFrame(99, 0, 120, 212, SpriteData.frameIndex(this.frame / 2, 99, 0));
            } else if (this.frame > 40) {
                this.game.drawAnimFrame(99, 0, 120, 212, 5);
                this.graphics.setColor(this.rankColor(this.challenger.score));
                GameCanvas.drawText(this.graphics, this.rankTitle(this.challenger.score), 200, 207, 17);
                if (this.loggedIn) {
                    this.graphics.setColor(this.rankColor(this.userInfo.score));
                    GameCanvas.drawText(this.graphics, this.rankTitle(this.userInfo.score), 42, 120, 33);
                }
            } else {
                this.game.drawAnimFrame(99, 0, 120, 212, 0);
            }
            this.game.drawAnimFrame(97, 0, 20, 120, 13);
            this.game.drawAnimFrame(97, 0, 180, 160, 13);
            this.game.drawMonsterSprite(this.challenger.sex == 2 ? 67 : 69, 180, 165, true, 0);
            // Nicknames are cut to their first four characters to fit beside the sprites.
            String theirs = this.challenger.nickName.length() > 4 ? this.challenger.nickName.substring(0, 4) : this.challenger.nickName;
            this.game.drawStyledText(1, theirs, 200, 140, 17);
            String mine = "\u672a\u77e5";
            if (this.loggedIn) {
                this.game.drawMonsterSprite(this.userInfo.sex == 2 ? 67 : 69, 22, 125, true, 1);
                mine = this.userInfo.nickName.length() > 4 ? this.userInfo.nickName.substring(0, 4) : this.userInfo.nickName;
            }
            this.game.drawStyledText(1, mine, 42, 167, 17);
        }
        if (this.frame < 60) {
            int delta = this.frame < 10 ? 2 : 1;
            this.frame += delta;
        } else {
            this.frame = 0;
        }
    }

    /**
     * Loads the badge image once and draws it at the bottom-right corner (anchor 40 =
     * BOTTOM|RIGHT).
     */
    public final void drawBadge() {
        if (null == this.rankBadge) {
            this.rankBadge = this.game.screen.loadImage("/data/ui/no1.png");
        }
        this.graphics.drawImage(this.rankBadge, 239, 319, 40);
    }

    /**
     * Win screen: level, reward bar, win and loss counts, and the coins an upload would give. The
     * dialog drawn over it follows uploadStep, and the give-up dialog follows uploadState 1.
     */
    public final void drawResult() {
        this.game.drawHighlight(false, 0, 0, 240, 320);
        this.game.drawBox(3, 22, 233, 100);
        this.game.drawBox(3, 133, 233, 60);
        this.game.drawStyledText(1, "\u6311\u6218" + this.challenger.nickName + "\u6210\u529f!", 120, 3, 17);
        this.game.drawStyledText(1, "\u7b49\u7ea7\uff1a" + this.level, 6, 25, 20);
        this.game.drawProgressBar(6, 51, 117, this.levelExp(this.level), this.reward, 3);
        this.game.drawStyledText(1, "+" + this.reward, 64, 45, 17);
        this.game.drawStyledText(1, "\u80dc\uff1a" + this.userInfo.win, 6, 65, 20);
        this.game.drawStyledText(1, "\u8d1f\uff1a" + this.userInfo.lost, 6, 85, 20);
        this.game.drawStyledText(1, "\u4e0a\u4f20\u6218\u7ee9\u540e\u53ef\u83b7\u5f97\u5956\u52b1:", 120, 135, 17);
        this.game.drawStyledText(1, "\u91d1\u5e01+" + this.coinReward, 4, 155, 20);
        if (this.extraReward) {
            this.game.drawStyledText(1, "\u5ef6\u5e74\u4e39+1", 4, 175, 20);
        }
        // The wrapped text is cached in screen.wrappedLines, so wrapText runs only while that
        // field is null.
        if (this.game.screen.wrappedLines == null) {
            this.game.screen.wrappedLines = this.game.screen.wrapText(
                    "\u4e0a\u4f20\u6218\u7ee9\u540e\u60a8\u7684\u6210\u7ee9\u5c06\u957f\u671f\u4fdd\u5b58\u5e76\u5c55\u793a\u7ed9\u5176\u4ed6QQ\u73a9\u5bb6\uff0c\u5e76\u53ef\u4ee5\u83b7\u5f97\u4ee5\u4e0a\u6240\u5217\u9053\u5177\u5956\u52b1\u3002",
                    this.game.wrapWidth
            );
        }
        if (this.game.screen.wrappedLines != null) {
            for (int ln = 0; ln < this.game.screen.wrappedLines.length; ++ln) {
                // (240 - wrapWidth) >> 1 centres the block; a wrapWidth of 200 gives x 20.
                this.game.drawStyledText(1, this.game.screen.wrappedLines[ln].toString(), 240 - this.game.wrapWidth >> 1, 200 + ln * 20, 20);
            }
        }
        if (this.uploadStep == 0) {
            if (this.uploadState == 0) {
                this.game.drawRightSoftKey();
                GameCanvas.drawText(this.graphics, "\u4e0a\u4f20\u6218\u7ee9", 239, 319, 40);
            }
        } else if (this.uploadStep == 1) {
            this.game.drawDialog("\u786e\u5b9a\u4e0a\u4f20\u6218\u7ee9?", 8, -140);
            this.game.drawLeftSoftKey();
            this.game.drawRightSoftKey();
        } else if (this.uploadStep == 2 || this.uploadStep == 5) {
            this.game.drawDialog("\u4e0a\u4f20\u6218\u7ee9\u4e2d\u2026\u2026", 8, -140);
        } else if (this.uploadStep == 4) {
            this.game.drawDialog("\u6218\u7ee9\u5df2\u6210\u529f\u4e0a\u4f20\uff01", 8, -140);
            this.game.drawLeftSoftKey();
        } else if (this.uploadStep == 3) {
            this.game.drawDialog("\u6218\u7ee9\u4e0a\u4f20\u5931\u8d25\uff01", 8, -140);
            this.game.drawLeftSoftKey();
        }
        if (this.uploadState == 1) {
            this.game.drawDialog("\u672a\u4e0a\u4f20\u6218\u7ee9\uff0c\u5c06\u65e0\u6cd5\u83b7\u5f97\u9053\u5177\u5956\u52b1\uff0c\u662f\u5426\u653e\u5f03\u4e0a\u4f20\u5e76\u8fd4\u56de\u6e38\u620f\uff1f", 8, -160);
            this.game.drawLeftSoftKey();
            this.game.drawRightSoftKey();
        }
        if (!this.statusText.equals("")) {
            this.marqueeWidth = -1;
            this.drawStatus(this.statusText, 282, 160);
        }
    }

    /**
     * Loss screen with its texts, a sprite from set 88 and the cached wrapped text, plus the
     * return label at the bottom right.
     */
    public final void drawLose() {
        this.game.drawHighlight(false, 0, 0, 240, 320);
        this.game.drawBox(3, 2, 233, 22);
        this.game.drawBox(3, 217, 233, 40);
        this.game.drawBox(3, 120, 233, 80);
        this.game.drawStyledText(1, "\u6311\u6218" + this.challenger.nickName + "\u5931\u8d25!", 120, 3, 17);
        this.game.drawStyledText(1, "\u6311\u6218\u6210\u529f\u5e76\u4e0a\u4f20\u6218\u7ee9\u540e\uff0c", 120, 220, 17);
        this.game.drawStyledText(1, "\u53ef\u83b7\u5f97\u91d1\u5e01\u548c\u9053\u5177\u5956\u52b1\u3002", 120, 240, 17);
        this.game.loadSprites(88);
        this.game.drawAnimFrame(88, 1, 0, 120, 0);
        if (this.game.screen.wrappedLines == null) {
            this.game.screen.wrappedLines = this.game.screen.wrapText(
                    "\u6052\u8f69\uff0c\u4f60\u8981\u7262\u8bb0\uff0c\u591a\u591a\u878d\u5408\u5996\u517d\u53ef\u6301\u7eed\u63d0\u9ad8\u5996\u517d\u5c5e\u6027\uff0c\u62a4\u8eab\u5996\u517d\u9700\u591a\u591a\u4fee\u70bc\u65b9\u53ef\u5927\u6210\u3002",
                    this.game.wrapWidth
            );
        }
        if (this.game.screen.wrappedLines != null) {
            for (int k = 0; k < this.game.screen.wrappedLines.length; ++k) {
                this.game.drawStyledText(1, this.game.screen.wrappedLines[k].toString(), 240 - this.game.wrapWidth >> 1, 124 + k * 20, 20);
            }
        }
        GameCanvas.drawText(this.graphics, "\u56de\u6597\u517d\u573a", 239, 319, 40);
        if (!this.statusText.equals("")) {
            this.marqueeWidth = -1;
            this.drawStatus(this.statusText, 275, 160);
        }
    }

    /**
     * Draws the score-upload result over the world view. Step 0 draws nothing, and step 2 shows
     * only the uploading dialog.
     */
    public final void drawUpload() {
        if (this.uploadStep == 0) {
            return;
        }
        if (this.uploadStep == 1) {
            this.game.worldView.paint(this.graphics);
        } else if (this.uploadStep == 2) {
            this.game.drawDialog("\u4e0a\u4f20\u79ef\u5206\u4e2d\u2026\u2026", 8, -140);
        } else if (this.uploadStep == 4) {
            this.game.worldView.paint(this.graphics);
            this.game.drawDialog("\u79ef\u5206\u5df2\u6210\u529f\u4e0a\u4f20\uff01", 8, -140);
            this.game.drawLeftSoftKey();
        } else if (this.uploadStep == 3) {
            this.game.worldView.paint(this.graphics);
            this.game.drawDialog("\u79ef\u5206\u4e0a\u4f20\u5931\u8d25\uff01", 8, -140);
            this.game.drawLeftSoftKey();
        }
    }

    /**
     * Levels under 10 set levelCap 10, levels 10 to 19 set levelCap 20 and allow 3 monsters, and
     * level 20 and above allows 4.
     */
    public final void updateTier() {
        if (this.level < 10) {
            this.levelCap = 10;
        } else if (this.level < 20) {
            this.levelCap = 20;
            this.maxMonsters = 3;
        } else {
            this.maxMonsters = 4;
        }
    }

    /**
     * Backs up every team slot; slots that are null stay null in the backup.
     */
    public final void backupMonsters() {
        this.savedMonsters = new Monster[this.game.teamMonsters.length];
        for (int i = 0; i < this.savedMonsters.length; ++i) {
            if (null != this.game.teamMonsters[i]) {
                this.savedMonsters[i] = this.game.copyMonster(this.game.teamMonsters[i]);
            }
        }
    }

    /**
     * Must only be called while savedMonsters is non-null. Backup entries that are null are
     * skipped, so a slot that was empty at backup keeps its current value, and the backup is
     * dropped afterwards.
     */
    public final void restoreMonsters() {
        for (int i = 0; i < this.savedMonsters.length; ++i) {
            if (this.savedMonsters[i] != null) {
                this.game.teamMonsters[i] = this.game.copyMonster(this.savedMonsters[i]);
            }
        }
        this.savedMonsters = null;
    }

    /**
     * Reward from the absolute level gap. With a gap of 5 or more, tier = gap / 5 + 1 and the
     * reward is 10 / tier * 10: a gap of 5 gives 50, 12 gives 30 and 50 or more gives 0. With a
     * smaller gap the reward is 150 + level * 2, so level 20 gives 190. At level 60 or above it is
     * always 0.
     */
    public final int calcReward() {
        int levelDiff = this.level - this.levelOf(this.challenger.score);
        if (levelDiff < 0) {
            levelDiff *= -1;
        }
        int reward;
        if (levelDiff >= 5) {
            int tier = levelDiff / 5 + 1;
            reward = 10 / tier * 10;
        } else {
            reward = 10 * (levelDiff / 5 + 1) * 15 + this.level * 2;
        }
        this.calculated = true;
        if (this.level >= 60) {
            reward = 0;
        }
        return reward;
    }

    /**
     * Score threshold of a level: (L + 1)² * 35 + 160. Level 1 needs 300, level 2 needs 475 and
     * level 60 needs 130395.
     */
    public final int levelExp(byte level) {
        return (level + 1) * (level + 1) * 35 + 160;
    }

    /**
     * Scores below 300 and from 300 to 474 both give level 1; 475 gives 2. Any score at or above
     * levelExp(60) gives 60.
     */
    public final byte levelOf(int score) {
        if (score < this.levelExp((byte) 1)) {
            return 1;
        }
        for (byte i = 1; i <= 60; ++i) {
            if (score >= this.levelExp(i) && score < this.levelExp((byte) (i + 1))) {
                return i;
            }
        }
        return 60;
    }

    /**
     * Loads a sprite set once per slot. readOffset is reset to 0 before the three parse calls read
     * raw, and the image loads last.
     */
    public final void loadImages(int slot) {
        if (SpriteData.images[slot] != null) {
            return;
        }
        byte[] raw = this.game.readResource("/data/ui/PK.data");
        this.game.readOffset = 0;
        SpriteData.modules[slot] = this.game.parseModules(raw);
        SpriteData.frames[slot] = this.game.parseTable(raw);
        SpriteData.sequences[slot] = this.game.parseTable(raw);
        SpriteData.images[slot] = this.game.screen.loadImage("/data/ui/PK.png");
    }

    /**
     * Level bands: 1 to 5, 6 to 15, 16 to 25, 26 to 37, 38 to 54 and 55 to 59, with level 60
     * getting its own title.
     */
    public final String rankTitle(int score) {
        int level = this.levelOf(score);
        if (level >= 1 && level < 6) {
            return "\u9053\u7384";
        }
        if (level >= 6 && level < 16) {
            return "\u6563\u4eba";
        }
        if (level >= 16 && level < 26) {
            return "\u771f\u4eba";
        }
        if (level >= 26 && level < 38) {
            return "\u9053\u5b97";
        }
        if (level >= 38 && level < 55) {
            return "\u9053\u5c0a";
        }
        if (level >= 55 && level < 60) {
            return "\u5929\u5c0a";
        }
        if (level == 60) {
            return "\u5143\u9053\u5929\u5c0a";
        }
        return "\u65e0";
    }

    /**
     * Colour bands of 15 levels map to qualityColors 0 to 3, and level 60 has a fixed colour. A
     * score of 475 (level 2) gives qualityColors[0].
     */
    public final int rankColor(int score) {
        int level = this.levelOf(score);
        if (level >= 1 && level < 15) {
            return this.game.qualityColors[0];
        }
        if (level >= 15 && level < 30) {
            return this.game.qualityColors[1];
        }
        if (level >= 30 && level < 45) {
            return this.game.qualityColors[2];
        }
        if (level >= 45 && level < 60) {
            return this.game.qualityColors[3];
        }
        if (level == 60) {
            return 0xF9A12F;
        }
        return this.game.qualityColors[0];
    }

    /**
     * Closes the arena, resumes the game, resets state and uploadState, and restores any team
     * backup still pending.
     */
    private void leaveArena() {
        this.game.closeArena();
        this.state = 0;
        this.uploadState = 0;
        this.game.resumeGame();
        if (null != this.savedMonsters) {
            this.restoreMonsters();
        }
    }

    /**
     * Two lowercase digits per byte. (b + 256) % 256 maps the signed byte to 0..255, so -1 becomes
     * 255, written "ff".
     */
    public static final String toHex(byte[] data) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < data.length; ++i) {
            int tmp = (data[i] + 256) % 256;
            int hi = tmp >> 4;
            int lo = tmp & 15;
            out.append(HEX_DIGITS[hi]);
            out.append(HEX_DIGITS[lo]);
        }
        return out.toString();
    }

    /**
     * Inverse of toHex. Each pair of characters becomes one byte, so "ff" gives -1, and an odd
     * trailing character is ignored.
     */
    public static final byte[] fromHex(String s) {
        int len = s.length() / 2;
        byte[] outB = new byte[len];
        for (int i = 0; i < len; ++i) {
            int d1 = Character.digit(s.charAt(i * 2), 16) << 4
                    | Character.digit(s.charAt(i * 2 + 1), 16);
            if (d1 > 127) {
                d1 -= 256;
            }
            outB[i] = (byte) d1;
        }
        return outB;
    }

    /**
     * Puts the chosen team into game.teamMonsters, marked with teamFlag 1, which is the flag
     * uploadBattle writes by. Every other slot becomes a new Monster. teamMonsters must not be
     * longer than monsters' four entries.
     */
    public final void syncMonsters() {
        for (int i = 0; i < this.game.teamMonsters.length; ++i) {
            this.game.teamMonsters[i] = new Monster();
            if (this.monsters[i] == null) continue;
            this.game.teamMonsters[i] = this.monsters[i];
            this.game.teamMonsters[i].teamFlag = 1;
        }
    }

    /**
     * The payload is one count byte, then every team slot whose teamFlag is 1, hex-encoded. The
     * extra string "win&lose&sex" is the dataKey format that buildRankData and handleMenuKey split
     * on '&'. With litemode false, slots 1 and 2 are blanked. Slot 0 falls back to the first owned
     * monster, and the method returns false only when no slot is left to write.
     */
    private boolean uploadBattle(boolean litemode) {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte cnt = 0;
        if (litemode) {
            // In litemode the count byte is the number of chosen monsters, while the records
            // written are the team slots whose teamFlag is 1.
            for (int i = 0; i < this.monsters.length; ++i) {
                if (null == this.monsters[i]) continue;
                ++cnt;
            }
        } else {
            // This overwrites the shared team, so handleScoreUploadKey backs it up before the call
            // and restores it afterwards.
            this.game.teamMonsters[1] = new Monster();
            this.game.teamMonsters[2] = new Monster();
            // Starts by counting slots 0 and 3 as filled, then takes one back for each that is
            // missing or has status -1. If slot 0 is missing, the first owned monster goes in and
            // is counted again. Example: slot 3 empty, slot 0 empty and nothing owned gives cnt 0.
            ++cnt;
            ++cnt;
            if (this.game.teamMonsters[3] == null || this.game.teamMonsters[3].status == -1) {
                this.game.teamMonsters[3] = new Monster();
                --cnt;
            }
            if (this.game.teamMonsters[0] == null || this.game.teamMonsters[0].status == -1) {
                this.game.teamMonsters[0] = new Monster();
                --cnt;
                for (int i = 0; i < this.game.ownedMonsters.length; ++i) {
                    if (this.game.ownedMonsters[i] == null) continue;
                    this.game.teamMonsters[0] = this.game.copyMonster(this.game.ownedMonsters[i]);
                    this.game.teamMonsters[0].teamFlag = 1;
                    ++cnt;
                    break;
                }
            }
            if (cnt == 0) {
                return false;
            }
        }
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the count fits in one
        // byte.
        bo.write(cnt);
        for (int i = 0; i < this.game.teamMonsters.length; ++i) {
            if (this.game.teamMonsters[i].teamFlag != 1) continue;
            this.game.teamMonsters[i].prepareSave();
            this.writeMonster(bo, this.game.teamMonsters[i]);
        }
        String data = toHex(bo.toByteArray());
        String extra = this.userInfo.win + "&" + this.userInfo.lost + "&" + this.userInfo.sex;
        if (this.challenger == null) {
            // An upload with no challenger sends a new PlayerInfo's uid and score.
            this.challenger = new PlayerInfo();
        }
        return this.forum.uploadUserData(
                this.totalScore + this.game.screen.rankBonus,
                "" + this.challenger.uid,
                this.challenger.score,
                1,
                extra,
                data,
                this.rewardDesc,
                this
        );
    }

    /**
     * Decodes a hex team into game.opponentMonsters. It returns at once while opponentMonsters is
     * non-null, so callers clear it first. The count byte is capped at 4. Every slot starts as a
     * new Monster, and a decoded record whose typeId is -1 is reset to a new Monster and lowers
     * monsterNum by one.
     */
    public final void loadMonsters(String hex) {
        if (this.game.opponentMonsters != null) {
            return;
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(fromHex(hex));
        this.monsterNum = (byte) bi.read();
        if (this.monsterNum > 4) {
            this.monsterNum = 4;
        }
        this.game.opponentMonsters = new Monster[4];
        for (int i = 0; i < 4; ++i) {
            this.game.opponentMonsters[i] = new Monster();
            if (i < this.monsterNum) {
                this.readMonster(bi, this.game.opponentMonsters[i]);
                if (this.game.opponentMonsters[i].typeId == -1) {
                    this.game.opponentMonsters[i] = new Monster();
                    --this.monsterNum;
                }
            }
        }
    }

    /**
     * Prepares the first monsterNum opponents for battle. Each is placed at
     * battlePositions[monsterNum][i] and marked with side 1, stats[23] -1 and its slot index.
     */
    public final void initMonsters() {
        for (int i = 0; i < 4; ++i) {
            if (i >= this.monsterNum) continue;
            this.game.opponentMonsters[i].status = 0;
            this.game.opponentMonsters[i].side = 1;
            this.game.opponentMonsters[i].stats[23] = -1;
            this.game.opponentMonsters[i].setPosition(
                    this.game.battlePositions[this.monsterNum][i][0],
                    this.game.battlePositions[this.monsterNum][i][1]
            );
            this.game.opponentMonsters[i].slotIndex = (byte) i;
            this.game.opponentMonsters[i].initSprite();
            this.game.opponentMonsters[i].prepareBattle();
        }
    }

    /**
     * Record layout: three dataBlocks arrays, extraBlock, grade, teamFlag, typeId, status and the
     * packed stats. readMonster reads back in the same order and takes the stats as 78 bytes. An
     * exception stops writing and leaves a partial record in the stream.
     */
    public final void writeMonster(ByteArrayOutputStream bo, Monster m) {
        try {
            for (int k = 0; k < 3; ++k) {
                bo.write(m.dataBlocks[k]);
            }
            bo.write(m.extraBlock);
            bo.write(m.grade);
            bo.write(m.teamFlag);
            bo.write(m.typeId);
            bo.write(m.status);
            bo.write(this.game.packStats(m.stats));
        } catch (Exception e) {
            return;
        }
    }

    /**
     * read(byte[]) fills each array up to its length from what is left, and a short stream leaves
     * the rest unread. Any exception ends the record early.
     */
    public final void readMonster(ByteArrayInputStream bi, Monster m) {
        try {
            for (int k = 0; k < 3; ++k) {
                bi.read(m.dataBlocks[k]);
            }
            bi.read(m.extraBlock);
            m.grade = (byte) bi.read();
            m.teamFlag = (byte) bi.read();
            m.typeId = (byte) bi.read();
            m.status = (byte) bi.read();
            byte[] buf = new byte[78];
            bi.read(buf);
            m.stats = this.game.unpackStats(buf);
            m.refreshStats();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * rankBonus = (teamRank + ownedRank) / 2 + ownedCount * levelSum + teamMonsters[1].stats[17],
     * with levelSum summing stats[13] + 1 over owned monsters. Ranks 4 and 7 give 5; two owned
     * with stats[13] of 0 and 2 add 2 * 4 = 8; a stats[17] of 10 makes 23.
     */
    public final void updateRankBonus() {
        this.game.calcRank(0);
        this.teamRank = this.game.rankResult;
        this.game.calcRank(1);
        this.ownedRank = this.game.rankResult;
        this.game.screen.rankBonus = (this.teamRank + this.ownedRank) / 2;
        byte ownedCount = 0;
        byte levelSum = 0;
        for (int i = 0; i < this.game.ownedMonsters.length; ++i) {
            if (null == this.game.ownedMonsters[i]) continue;
            ++ownedCount;
            // The sum is cast back to byte at each step, so a total above 127 wraps.
            levelSum = (byte) (levelSum + (this.game.ownedMonsters[i].stats[13] + 1));
        }
        // Needs teamMonsters[1] to be non-null.
        this.game.screen.rankBonus += ownedCount * levelSum + this.game.teamMonsters[1].stats[17];
    }

    /**
     * Reads record 1 as a big-endian int: bytes 00 00 01 2C give 300. Then rankBonus and level are
     * recomputed. An empty store leaves totalScore as it is.
     */
    public final void loadScore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sword_score", true);
            if (rs.getNumRecords() > 0) {
                byte[] buf = rs.getRecord(1);
                this.totalScore = (buf[0] & 255) << 24 | (buf[1] & 255) << 16 |
                        (buf[2] & 255) << 8 | buf[3] & 255;
                this.updateRankBonus();
                this.level = this.levelOf(this.totalScore + this.game.screen.rankBonus);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes totalScore big-endian as 4 bytes. The first save adds a record, which gets record id
     * 1 in a fresh store; later saves overwrite record 1.
     */
    public final void saveScore() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("sword_score", true);
            byte[] buf = new byte[4];
            buf[0] = (byte) (this.totalScore >> 24 & 255);
            buf[1] = (byte) (this.totalScore >> 16 & 255);
            buf[2] = (byte) (this.totalScore >> 8 & 255);
            buf[3] = (byte) (this.totalScore & 255);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buf, 0, buf.length);
            } else {
                rs.setRecord(1, buf, 0, buf.length);
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }
}
