/*
 * Runs the game's screen and main loop. A thread in run updates the current state, repaints
 * synchronously, handles the pending key, then sleeps to hold the frame period. All drawing goes
 * into a 240x320 portrait back buffer, which paint copies to the screen turned 90 or 270 degrees
 * according to leftHanded. The int state picks both the drawing branch in drawFrame and the input
 * branch in handleKey: 0 logos, 9 sound question, 10 and 61 loading, 20 confirm dialog, 21 tip
 * during loading, 30 gameplay in GameCanvas, 60 title menu with its subState pages, and 98 pause.
 * keyPressed leaves one key in the statics lastKey and keyPending, which the loop thread reads.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
	/**
	 * Current screen mode, read by drawFrame, run and handleKey. hideNotify stores it as a byte in
	 * savedState before switching to 98.
	 */
	public int state;
	
	public static Graphics screenGraphics;
	public static DirectGraphics directGraphics;
	public static Font font=Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public Image logoImage;
	public Sword midlet;
    /**
     * Set by keyPressed and cleared by keyReleased and hideNotify. run does not clear it, so while
     * a key is held handleKey runs once per frame and the key repeats at the frame rate.
     */
    public static boolean keyPending;
    /**
     * Also makes run call handleKey. run clears it after every frame, so it acts for one frame
     * only.
     */
    public static boolean commandPending;
    public static int lastKey;
    /**
     * When positive, run sleeps this many milliseconds in place of its usual frame pacing and then
     * sets it back to 0.
     */
    public static int sleepRequest;
    /**
     * Guards refresh against being entered again while a synchronous repaint is running.
     */
    private boolean repainting;	

	
	public GameScreen(Sword midlet){  
	        this.midlet = midlet;
	        // GameCanvas gets this screen before the back buffer exists, so its constructor cannot
	        // yet draw through screenGraphics.
	        game =new GameCanvas(this);
	        createBackBuffer();
	}
	  
    
	public final void start(){
        (new Thread(this)).start();
    }

    public final void stopGame(){ 
       	// The query with code 4 is sent only once a world view exists; music stops only when a
       	// player was created.
       	if(game != null && game.worldView != null)
    	    game.query(0, null, 4);
    	if(null != audioPlayer)
            stopMusic();
    }
    
    
    
	
	/* 采用双缓存技术，先在后台缓冲区绘图，然后一次性绘到屏幕上*/    
    public final void createBackBuffer() {
       // Every drawing call in this class uses these portrait coordinates, whatever the rotation
       // on screen.
       backBufferImage = Image.createImage(240, 320);
       backBufferGraphics = backBufferImage.getGraphics();
    }
    
    public final void paint(Graphics g){
        	// The drawing helpers and GameCanvas use the static screenGraphics, so it is pointed
        	// back at the back buffer before each frame; g only receives the finished image.
        	screenGraphics = backBufferGraphics;
        	directGraphics = DirectUtils.getDirectGraphics(g);
            g.setClip(0, 0, 240, 320);
            g.setFont(font);
            drawFrame();
            // The clip is widened to landscape, 320 wide and 240 high, because the rotated buffer
            // has those sizes.
            g.setClip(0, 0, 320, 240);
            // the back buffer is drawn rotated for the current orientation
            if(leftHanded)
               directGraphics.drawImage(backBufferImage, 0, 0, 20, 90);
            else
               directGraphics.drawImage(backBufferImage, 0, 0, 20, 270);
    }

    private void drawFrame() { switch(state){ 
   	case 0:
        drawLogo();
		return;
    // Clears the buffer to black and then falls through into case 20, so the sound question and
    // the confirm dialog share the dialog drawing below.
    case 9:
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
    case 20:
        // The dialog and soft keys are drawn only while game.selection is 0 or more; a negative
        // selection draws nothing more for these states.
        if(game.selection >= 0)
        {
           GameCanvas.screenGraphics = screenGraphics;
           game.drawDialog(message, 8, -15);
           game.drawLeftSoftKey();
           game.drawRightSoftKey();
           return;
        }
        break;
    case 10:
        fillScreen(0);
        game.drawProgress(progress, 100);
        // Rises 3 per frame and stops at 100. Starting from 0 it reaches 99 after 33 frames and
        // 100 on the 34th.
        progress = (short)Math.min((progress + 3), 100);
        // With 90 ms requested each frame, the loop runs slower than the normal frameDelay while
        // this bar fills.
        setSleepRequest(90);
        return;

    case 21:
        fillScreen(0xcce0d8);
        game.drawHighlight(false, 10, 30, 220, 120);
        screenGraphics.setColor(0xfff000);
        GameCanvas.drawText(screenGraphics, "\u5C0F\u63D0\u793A:", 19, 35, 20);
        drawWrappedText();
        game.drawProgress(progress, 100);
        // Rises by 1 per frame, so a full bar from 0 needs 100 frames of at least 90 ms each,
        // about nine seconds.
        progress = (short)Math.min((progress + 1), 100);
        setSleepRequest(90);
        return;

    case 30:
        game.drawGame(screenGraphics);
        return;

    case 60:
        switch(subState){
            case 0:  
              drawSplash(screenGraphics);
              break;
            case 3:
                // Help and the other list page draw only once, while pageDrawn is 0.
                // turnPage, showNotify and the orientation toggle clear it to force a redraw.
                if(pageDrawn == 0)
                {
                                pageDrawn = 1;
                        drawPauseBackground();
                        game.drawStyledText(1, "\u6E38\u620F\u5E2E\u52A9", 120, 5, 17);
                        drawPagedList(screenGraphics);
                        game.drawRightSoftKey();
                }
                break;	
            case 4:
            	 if(pageDrawn == 0)
                 {
                                 pageDrawn = 1;
                         drawPauseBackground();
                         drawPagedList(screenGraphics);
                         game.drawRightSoftKey();
                 }
            	break;
			case 6: //更多精彩
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				screenGraphics.setColor(0xffffff);
				// The same point is used with anchors 33 (bottom, centred) and 17 (top, centred),
				// so the two lines sit just above and just below y 160.
				GameCanvas.drawText(screenGraphics, "更多精彩尽在", 120, 160, 33);
				GameCanvas.drawText(screenGraphics, "QQ游戏中心", 120, 160, 17);
				game.drawLeftSoftKey();
                game.drawRightSoftKey();
				break;
            case 7:
            	drawBanner();
            	break;
            default:
            	break;
        }
        break;

    case 61:
        fillScreen(0xcce0d8);
        // The bar is measured out of 20, which matches loadSequence stepping progress from 0 to
        // 19.
        game.drawProgress(progress, 20);
        return;

    case 98:
        drawPauseBackground();
        screenGraphics.setColor(GameCanvas.TEXT);
        GameCanvas.drawText(screenGraphics, "\u6E38\u620F\u6682\u505C", 120, 160, 33);
        GameCanvas.drawText(screenGraphics, "\u63090\u952E\u8FD4\u56DE\u6E38\u620F", 120, 164, 17);
        break;
    default:
        break;
    
    }
    }
        
    /**
     * Centres the block by starting each line at (240 - wrapWidth) / 2, so wrapWidth 200 gives x
     * 20. Lines are 22 px apart from y 54.
     */
    public final void drawWrappedText(){
        if(wrappedLines != null){         
            for(int j = 0; j < wrappedLines.length; j++)
               game.drawStyledText(1, wrappedLines[j].toString(), (240 - game.wrapWidth) >> 1, 54 + j * 22, 20);
        
        }
    }

    
    /**
     * Two black bands and two sprite frames move apart from the middle by 6 px per frame.
     * scrollOffset starts at 0 and passes 160 after 27 calls (6 x 27 = 162). It is then set to -1,
     * which drawSplash and handleKey read as the sign that the opening scroll has finished.
     */
    private void scrollBackground() {
       screenGraphics.setColor(0);
       screenGraphics.fillRect(0, -scrollOffset, 240, 160);
       screenGraphics.fillRect(0, 160 + scrollOffset, 240, 320);
       game.drawAnimFrame(95, 0, 120, 160 - scrollOffset, 18);
       game.drawAnimFrame(95, 0, 120, 160 + scrollOffset, 19);
       scrollOffset += 6;
       if(scrollOffset > 160)
          scrollOffset = -1;       
    }

    /**
     * offset is progress modulo 240. Frame 2 moves by offset and frame 3 by twice that, so the two
     * layers slide at different speeds. frameIndex picks the animated frames from the same
     * progress counter.
     */
    private void drawSplash(Graphics g) { 
    	fillScreen(0);      
        int offset = progress % 240;
        game.drawAnimFrame(95, 0, 120, 160, 0);
        game.drawAnimFrame(95, 0, 120, 160, SpriteData.frameIndex(progress, 95, 0));
        game.drawAnimFrame(95, 0, 120 + offset, 160, 2);
        game.drawAnimFrame(95, 0, 120, 160, 1);
        game.drawAnimFrame(95, 0, 120, 160, SpriteData.frameIndex(progress, 95, 2));
        game.drawAnimFrame(95, 0, 120 + offset * 2, 160, 3);
        
        if (introDone)
        {
            // While slideX is below 160 the clip lets through only rows down to slideX + 20, so
            // frame 13 is uncovered from the top. For example, slideX 100 gives a clip top of -200
            // and shows rows 0 to 119.
            if(slideX < 160)
            	GameCanvas.screenGraphics.setClip(0, (slideX - 320) + 20, 240, 320);
            game.drawAnimFrame(95, 0, 115, 160, 13);
            GameCanvas.screenGraphics.setClip(0, 0, 240, 320);

            // The current menu option appears only after the reveal has passed 160. Option 2 also
            // shows one of two labels chosen by soundEnabled.
            if(slideX > 160)
            {
                game.drawAnimFrame(95, 0, 120, 160, 14);
                game.drawAnimFrame(95, 0, 120, 160, SpriteData.frameIndex(progress, 95, 1));
                game.drawStyledText(3, game.options[game.optionIndex], 120, 304, 33);
                if(game.optionIndex == 2)
                {
                    if(soundEnabled)
                        game.drawStyledText(3, "\u5F00", 140, 304, 36);
                    else
                        game.drawStyledText(3, "\u5173", 140, 304, 36);
                }
            }
            slideX += 6;
            // The corner image goes in opposite corners (anchor 36 bottom-left, or 24 top-right),
            // so it stays at the same physical corner after either rotation.
            if(leftHanded)
               g.drawImage(images[0], 1, 319, 36);
            else
               g.drawImage(images[0], 239, 1, 24);
        } else
        {
            g.setColor(0xeeeeee);
            // The continue prompt shows only after the scroll has ended, and blinks: it is visible
            // while progress % 10 is below 6, so 6 frames out of every 10.
            if(scrollOffset == -1 && progress % 10 < 6)
               GameCanvas.drawText(g, "\u63095\u952E\u7EE7\u7EED", 120, 304, 33);
        }
        // progress stops while the scroll runs, so the animations driven by progress hold still
        // until it ends.
        if(scrollOffset != -1)
            scrollBackground();
        else
            progress++;
    }
    
    /**
     * Lists use 11 items per page, with the page count rounded up; 25 items give 3 pages. The page
     * indicator and arrows appear only when there are more than 11 items. pageIndex 2 gives a
     * pageOffset of 22.
     */
    private void drawPagedList(Graphics g) {
    	int totalItems=game.items.length;
    	int totalPages=totalItems%11==0?totalItems/11:totalItems/11+1;
    	int maxItemsPerPage=11;
        pageCount = (byte) totalPages;
        if(totalItems > maxItemsPerPage){
            int pageIndicatorY = 318;
            game.drawStyledText(1, (pageIndex + 1) + "/" + pageCount, 120, pageIndicatorY, 33);
            g.drawString("<", 105, pageIndicatorY, 40);
            g.drawString(">", 135, pageIndicatorY, 36);
        }   
        game.pageOffset=(short)(byte)(pageIndex*maxItemsPerPage);
        game.drawList(game.listStart, 50, 11);
    }

    /**
     * Losing the screen pauses the game into state 98 and remembers the prior state. This is
     * skipped when already paused or when game.gameState is 120 or -127. States fit in a byte,
     * the largest being 98.
     */
    public final void hideNotify(){ 
    	// Clearing this stops a held key from repeating while the screen is hidden.
    	keyPending = false;
    	if(state != 98 && game.gameState != 120 && game.gameState != -127)
    	{
        	savedState = (byte)state;
            state = 98;
    	}
        if(soundEnabled)
           stopMusic();
    }

    public final void showNotify()
    {
        // Clearing pageDrawn makes the help and list pages, which draw only once, draw again on
        // the next frame.
        pageDrawn = 0;
    }

    /**
     * Because the picture is rotated, direction keys are turned a quarter turn before the game
     * sees them, and leftHanded turns them the other way. With game.gameState at -125, the raw
     * key is stored unchanged.
     */
    public final void keyPressed(int key){
        if(game.gameState != -125)
        {
            switch(key){
            case KEY_NUM2:
            case 116: // 't'
            case -1: // up arrow
                if(leftHanded)
                    key = -4;
                else
                    key = -3;
                // Example: KEY_NUM2 or the up arrow becomes -3 in the normal orientation and -4
                // when leftHanded. The other three directions turn the same way.
                break;

            case KEY_NUM4:
            case 102: // 'f'
            case -3: // left arrow
                if(leftHanded)
                    key = -1;
                else
                    key = -2;
                break;

            case KEY_NUM6:
            case 104: // 'h'
            case -4: // right arrow
                if(leftHanded)
                    key = -2;
                else
                    key = -1;
                break;

            case KEY_NUM8:
            case 98: // 'b'
            case -2: // down arrow
                if(leftHanded)
                    key = -3;
                else
                    key = -4;
                break;

            // The pound key and 'j' reach the game unchanged.
            case KEY_POUND:
            case 106: // 'j'
               break;
               
            default:
                // Letter keys on a full keyboard are mapped onto the number-key codes they stand
                // in for, for example 'r' (114) to '1'.
                if(key == 114)
                    key = KEY_NUM1;
                else
                if(key == 121)
                    key = KEY_NUM3;
                else
                if(key == 118)
                    key = KEY_NUM7;
                else
                if(key == 110)
                    key = KEY_NUM9;
                else
                if(key == 109)
                    key = KEY_NUM0;
                else
                if(key == 103)
                    key = KEY_NUM5;
                else
                if(key == 117)
                    key = KEY_STAR;
                else
                if(key == 32)
                {
                    // Space flips the orientation. pageDrawn is cleared so that screens which
                    // draw only once repaint in the new rotation.
                    if(leftHanded)
                        leftHanded = false;
                    else
                        leftHanded = true;
                    pageDrawn = 0;
                }
                break;
            }
        }
        // Every key ends up here, mapped or not. lastKey is static and is read on the loop thread
        // by handleKey.
        lastKey = key;
        keyPending = true;
    }
    
    
    private final void createSoundPlayer(){
        audioPlayer = new MusicPlayer();
    }

    public static final void setSleepRequest(int r){        sleepRequest = r;
    }

    /**
     * Each pass runs in this order: audio update, per-state logic, a synchronous refresh, key
     * handling, then timing. For example, with frameDelay 60, a 20 ms frame sleeps 40 ms and a 70
     * ms frame does not sleep.
     */
    public final void run(){
        try{
            while(exitRequested==false){ 
            	frameStartTime = System.currentTimeMillis();
                if(soundEnabled && null != audioPlayer)
                    audioPlayer.update(musicPlaying);
                switch(state){
                default:
                    break;
                case 21:
               	    // The tip screen waits until game.phase reaches 3. showTip set it to 2 before
               	    // starting the LoadingScreen. The loop then enters gameplay, closes the dialog
               	    // and drops the tip lines.
               	    if(game.phase == 3)
                    {
                        state = 30;
                        game.gameState = -10;
                        game.dialog.close();
                        wrappedLines = null;
                    }
                    break;

                case 30:
                    game.update();
                    break;

                case 61:
                    // loadSequence runs again on every pass for as long as state stays 61.
                    loadSequence();
                    break;
                }
                refresh();
                if(keyPending || commandPending)
                    handleKey();
                commandPending = false;
                frameElapsed = System.currentTimeMillis() - frameStartTime;
                // A requested sleep takes the place of the frameDelay pacing for this frame;
                // continue skips the code below.
                if(sleepRequest > 0)
                {
                    Thread.sleep(sleepRequest);
                    sleepRequest = 0;
                    continue;
                }
                if(frameElapsed < frameDelay)
                    Thread.sleep(frameDelay - frameElapsed);
            }
            return;
        }
        catch(Exception e)
        {
            // Any exception ends the loop, and with it the thread.
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * The bar moves 0, 20, 40 inside initAssets, then 80, 90 and 100. Each setProgress repaints at
     * once, so the bar is updated between the heavy steps.
     */
    public final void loadGame()
    {
        setProgress(0);
        logoImage = null;
        initAssets();
        setProgress(80);
        createSoundPlayer();
        setProgress(90);
        setProgress(100);
        game.reset();
    }

    private void loadSequence(){
        // Set directly because setProgress only ever raises progress.
        progress = 0;
        for(byte b = 0;b <= 4; b++)
            setProgress(b);

        game.dialog = null;
        System.gc();
        setProgress(5);
        loadTitleSprites();
        for(byte b = 6;b <= 9; b++)
            setProgress(b);

        System.gc();
        for(byte b = 10;b <= 13; b++)
            setProgress(b);

        game.reset();
        for(byte b = 14;b < 20; b++)
            setProgress(b);

    }

    public final void resetIntro()
    {
        state = 60;
        subState = 0;
        pageDrawn = 0;
        progress = 0;
        images = new Image[1];
        images[0] = loadImage("/tuijian/3.png");
    }
    
    private void initAssets(){
        game.initialize();
        setProgress(20);
        loadTitleSprites();
        setProgress(40);
        // noSaveData is true when the first value returned by query(2, null, 1) is -1.
        noSaveData = game.query(2, null, 1)[0] == -1;
        GameCanvas.screenGraphics = screenGraphics;
    }
    
    /**
     * Only raises progress: setProgress(0) after progress 50 leaves it at 50 but still repaints.
     */
    public final void setProgress(int p){
        if(progress < p)
            progress = (short)p;
        refresh();
    }

    /**
     * repaint followed by serviceRepaints blocks until paint has run, so a frame is finished
     * before the caller goes on. The flag keeps a refresh from nesting inside another.
     */
    public final void refresh(){
        if(!repainting)
        {
            repainting = true;
            repaint();
            serviceRepaints();
        }
        repainting = false;
    }

    public final void fillScreen(int color){
        screenGraphics.setColor(color);
        screenGraphics.fillRect(0, 0, 240, 320);
    }
    

    
    public final void drawPauseBackground(){
        // Covers the whole buffer through GameCanvas, then draws a hint near the bottom edge.
        game.fillRect(0, 0, 240, 320);
        game.drawHint(false, -13, 313);
    }

    
    public final void drawLogo(){ 
    	screenGraphics.setClip(0, 0, 240, 320);
    	// While logoStep is negative, animFrame drives a sequence. Frame 0 loads both images,
    	// frames 1 to 19 uncover the slogan, frames 20 to 39 show logo and slogan together, and
    	// frame 40 frees them and sets logoStep to 0.
    	if(logoStep<0){
    		 screenGraphics.setColor(0xffffff);
    	     screenGraphics.fillRect(0, 0, 240, 320);
    	     if(animFrame == 0){
	         	 screenGraphics.setColor(0xffffff);  
	             screenGraphics.fillRect(0, 0, 240, 320);
	             logoImage = loadImage("/logo/monternet.png");
	             sloganImage = loadImage("/logo/slogan.png");
    	     }
    		 else if(animFrame >= 40){
             	logoStep = 0;
                logoImage = null;
                sloganImage = null;
                animFrame = 0;
    	     }else if(animFrame >= 20){
			    screenGraphics.drawImage(logoImage, 120, 158, 33);
	            screenGraphics.drawImage(sloganImage, 120, 161, 17);
    	     }else{ 
	             // The clip width grows 10 px per frame, so at animFrame 5 the leftmost 50 px of
	             // the slogan show.
	             screenGraphics.setClip((240 - sloganImage.getWidth()) >> 1, 161, animFrame * 10, 20);
			     screenGraphics.drawImage(sloganImage, (240 - sloganImage.getWidth()) >> 1, 161, 20);
    	     }
    	     animFrame++;
			screenGraphics.setClip(0, 0, 240, 320);
    	}
		else {
			if(logoStep < 0 || logoStep >= 25){
				// logoStep 0 to 24 shows the logo on an orange fill, 25 to 41 shows the cwa image,
				// and at 42 the sound question opens. One step passes per frame.
				if(logoStep >= 25 && logoStep < 42){
					if(logoStep == 25)
						logoImage = null;
					drawCwa(20);
				}
				else
				if(logoStep == 42){
					GameCanvas.screenGraphics = screenGraphics;
					cwaImage = null;
					logoImage = null;
					// Setting selection to 0 is what makes drawFrame draw the dialog in state 9.
					game.selection = 0;
					state = 9;
			        message = "是否开始音乐?"; 
				}
			}else{
				 screenGraphics.setColor(0xff9000);
	             screenGraphics.fillRect(0, 0, 240, 320);
	             if(logoStep == 0)
	        	 logoImage = loadImage("/logo/logo.png");
			     screenGraphics.drawImage(logoImage, 120, 160, 3);
				 
			}		
			logoStep++;
		}  
		screenGraphics.setClip(0, 0, 240, 320);
    }
    
    public final void drawCwa(int anchor){
        // The image is loaded the first time it is needed and kept until drawLogo clears it at
        // step 42.
        if(null == cwaImage)
            cwaImage = loadImage("/logo/cwa.png");
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(cwaImage, 120, 160, 3);
    }

    public final void updateSoundLabel()
    {
        if(soundEnabled)
        {
            // Writes the sound label into menu text row 4, slot 5, so the menu shows the current
            // setting.
            BattleAssets.menuTexts[4][5] = "\u58F0\u97F3\uFF1A\u5F00";
            return;
        }
        BattleAssets.menuTexts[4][5] = "\u58F0\u97F3\uFF1A\u5173";
    }

    public final void toggleSound()
    {
        if(soundEnabled)
        {
            soundEnabled = false;
            stopMusic();
        } else
        {
            soundEnabled = true;
            // Turning sound on starts track 0 only outside gameplay state 30.
            if(state != 30)
                playMusic(0);
        }
        updateSoundLabel();
    }

    public final void playMusic(int i){
        // A track of -1 means none. musicPlaying takes the result of play, and run passes it to
        // audioPlayer.update on every frame.
        if(soundEnabled && audioPlayer != null && i != -1)
            musicPlaying = audioPlayer.play(i);
    }


    public final void stopMusic()
    {
        if(audioPlayer != null)
            musicPlaying = audioPlayer.stop();
    }
    

    

    public final void loadTitleSprites()
    {
        game.loadSprites(95);
    }

    private void unloadTitleSprites()
    {
        game.unloadSprite(95);
    }

    
    /**
     * Greedy wrap, one character at a time. Each character is added to a measuring buffer; if the
     * width plus 2 still fits, it moves into the current line. If not, k-- retries the same
     * character on a fresh line and the finished line is stored. The last character closes the
     * final line. If the width fits 5 characters, 12 characters give lines of 5, 5 and 2. An empty
     * string returns an empty array.
     */
    public final StringBuffer[] wrapText(String s, int width){
        StringBuffer tmpArray[] = new StringBuffer[50];
        StringBuffer tmpBuffer2 = new StringBuffer();
        StringBuffer tmpBuffer = new StringBuffer();
        StringBuffer originalBuffer = new StringBuffer(s);
        int i = s.length();
        int j = -1;
        boolean flag = false;
        for(int k = 0; k < i; k++)
        {
            tmpBuffer2.append(originalBuffer.charAt(0));
            if(font.stringWidth(tmpBuffer2.toString()) + 2 <= width)
            {
                tmpBuffer.append(originalBuffer.charAt(0));
                originalBuffer.deleteCharAt(0);
            }
            else
            {
                k--;
                tmpBuffer2 = new StringBuffer();
                flag = true;
                j++;
            }
            if(k == i - 1 && !flag)
            {
                flag = true;
                j++;
            }
            if(flag)
            {
                flag = false;
                tmpArray[j] = tmpBuffer;
                tmpBuffer = new StringBuffer();
            }
        }

        StringBuffer result[] = new StringBuffer[j + 1];
        System.arraycopy(tmpArray, 0, result, 0, j + 1);
        return result;
    }
    
    

    private void loadBanner()
    {
        logoStep = 0;
        // The 13 images are read from /tuijian/0.png to 12.png. drawBanner uses 0 to 2 as the
        // pictures, 4 to 6 as the row of markers, 7 to 9 as the highlighted marker and 10 to 12 as
        // side and lower pieces.
        images = new Image[13];
        for(int i = 0; i < images.length; i++)
            images[i] = loadImage("/tuijian/" + i + ".png");

        bannerTexts = new String[][] {
            {
            "\u804A\u658B\u4E8C\u4E4B\u5996\u9B54\u9053", "\u4EBA\u9B3C\u60C5\u7F18\uFF0C\u60C5\u8C0A\u7EF5\u7EF5", "\u5E26\u4F60\u4F53\u9A8C\u4E00\u573A\u67D4\u60C5\u4E4B\u65C5", "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)"
        }, 
        {
            "\u5251\u4FA0\u6625\u79CB", "\u6B63\u7EDF\u6B66\u4FA0\u6E38\u620F\uFF01", "\u7CBE\u7F8EQ\u7248\u753B\u98CE\uFF01", "\u723D\u5FEB\u6B66\u4FA0\u6218\u6597\uFF01"
        }, 
        {
            "\u7CFB\u5217\u7B2C\u4E09\u4F5C\u6765\u88AD", "\u5BA0\u7269\u738B\u56FD\u91D1\uFF01", "\u9707\u64BC\u767B\u573A\uFF01", "\u514D\u8D39\u4E0B\u8F7D(\u4E0D\u542B\u901A\u4FE1\u8D39)"
        }
        };
        // The app property Term is kept for the download request built in handleBannerKey.
        termStr = midlet.getAppProperty("Term");
        bannerIndex = 0;
        subState = 7;
    }

    private void drawBanner()
    {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        screenGraphics.drawImage(images[bannerIndex], 120, 10, 17);
        int k = images[bannerIndex].getHeight();
        screenGraphics.setColor(0xffffff);
        for(int i = 0; i < bannerTexts[bannerIndex].length; i++)
            GameCanvas.drawText(screenGraphics, bannerTexts[bannerIndex][i], 120, 10 + k + i * 22, 17);

        screenGraphics.setColor(0xffffff);
        String promo = "\u6E29\u99A8\u63D0\u793A\uFF1A\u6E38\u620F\u8FC7\u7A0B\u4E2D\u4F1A\u6536\u53D6\u90E8\u5206\u529F\u80FD\u8D39\uFF0C\u5177\u4F53\u8D44\u8D39\u6E38\u620F\u4E2D\u4F1A\u63D0\u793A\u786E\u8BA4\uFF01";
        // The notice scrolls left 2 px per frame. It restarts once scrollX passes its length in
        // characters times the width of one sample character.
        screenGraphics.drawString(promo, 120 - scrollX, 10 + k + bannerTexts[bannerIndex].length * 22, 20);
        scrollX += 2;
        if(scrollX > promo.length() * font.stringWidth("\u56FD"))
            scrollX = 0;
        // blinkPhase cycles from -3 to 3, so the two side images move in and out by a few pixels.
        if(++blinkPhase > 3)
            blinkPhase = -3;
        screenGraphics.drawImage(images[10], 15 - blinkPhase, 225, 20);
        screenGraphics.drawImage(images[11], 225 + blinkPhase, 225, 24);
        int l;
        for(l = 4; l < 7; l++)
            screenGraphics.drawImage(images[l], 58 + (l - 4) * 48, 223, 20);

        screenGraphics.drawImage(images[bannerIndex + 7], 58 + bannerIndex * 48, 223, 20);
        screenGraphics.drawImage(images[12], 120, 265, 17);
        screenGraphics.setColor(0xdf0024);
        // logoStep is reused here as the width of the timer bar, growing 3 px per frame. It first
        // exceeds 105 at 108, on the 36th frame. Then it restarts, and the banner moves on,
        // wrapping after picture 2.
        logoStep += 3;
        if(logoStep > 105)
        {
            logoStep = 0;
            bannerIndex++;
            if(bannerIndex > 2)
                bannerIndex = 0;
        }
        screenGraphics.fillRect(68, 268, logoStep, 3);
        screenGraphics.setColor(0xffffff);
        // Soft-key labels go in different corners for each orientation, so after rotation they sit
        // beside the same physical keys.
        if(leftHanded)
        {
            screenGraphics.drawString("\u514D\u8D39", 2, 2, 20);
            screenGraphics.drawString("\u4E0B\u8F7D", 2, 24, 20);
            screenGraphics.drawString("\u8FD4\u56DE", 2, 318, 36);
        } else
        {
            screenGraphics.drawString("\u514D\u8D39\u4E0B\u8F7D", 238, 318, 40);
            screenGraphics.drawString("\u8FD4\u56DE", 238, 2, 24);
        }
    }
    

    private void handleBannerKey()
    {
        // After keyPressed's rotation, -3 and -4 step back and forward through the three banners,
        // wrapping both ways, and restart the timer bar.
        if(lastKey == -3)
        {
            bannerIndex--;
            logoStep = 0;
            if(bannerIndex < 0)
                bannerIndex = 2;
            return;
        }
        if(lastKey == -4)
        {
            bannerIndex++;
            logoStep = 0;
            if(bannerIndex > 2)
                bannerIndex = 0;
            return;
        }
        if(lastKey == -6)
        {
            // The request carries the current banner's entry from downloadIds, the brand and the
            // Term property. After handing it to the midlet, the app ends.
            String downloadLink = "http://download.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId=" + downloadIds[bannerIndex] + "&chargeMethod=S&feeType=F&brand=" + brand + "&series=" + termStr;
            midlet.wap(downloadLink);
            exitRequested = true;
            midlet.destroyApp(true);
        } else
        if(lastKey == -7)
        {  
            // Leaving the banner drops its 13 images and texts; resetIntro loads the single title
            // corner image again.
            images = null;
            bannerTexts = null;
            resetIntro();
            images = new Image[1];
            images[0] = loadImage("/tuijian/3.png");
        }
    }
    
	public final Image loadImage(String name){
        try{
            // Each resource starts with a two-byte length read by readShort, followed by the image
            // bytes. A length above 32767 reads as negative, and that, a missing resource or any
            // other failure returns null.
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(name));
            byte[] imageData = new byte[dataInputStream.readShort()];
            dataInputStream.readFully(imageData);
            dataInputStream.close();
            return Image.createImage(imageData, 0, imageData.length);
        }catch(Exception exception){
            return null;
        }
    }   
    
    /* 菜单处理*/ 
    private void handleKey(){
    	switch(state){ 
	    case 9:
	        // Confirm (-6, -5 or 5) turns sound on, and -7 turns it off. Either way loading
	        // starts; other keys only refresh the menu.
	        if(lastKey == -6 || lastKey == -5 || lastKey == KEY_NUM5)
	        {
	            soundEnabled = true;
	            enterLoading();
	        } else
	        if(lastKey == -7)
	        {
                soundEnabled = false;
	            enterLoading();
	        }
	        game.refreshMenu();
	        break;

	    case 20:
	        // Confirming starts a new game through tip mode 1; -7 calls game.reset.
	        if(lastKey == -6 || lastKey == -5 || lastKey == KEY_NUM5){
                showTip(1);	        
	        }
	        else
	        if(lastKey == -7)
	        {
	            game.reset();
	        }
	        break;

	    case 30:
	        game.update(lastKey);
	        break;

	    case 60:
	        switch(subState)
	        {
	        case 0: 
				game.refreshMenu();
	            // Keys follow a set order here. They are ignored while the scroll runs. The first
	            // key starts the reveal, a key during the reveal jumps slideX to 160, and only
	            // after that does the menu take keys.
	            if(scrollOffset != -1)
	                break;
	            if(!introDone)
	            {
	                slideX = 5;
	                introDone = true;
	                break;
	            }
	            if(slideX < 160)
	            {
	                slideX = 160;
	                break;
	            }
	            if(lastKey == -6 || lastKey == KEY_NUM5 || lastKey == -5)
	            {
	            	if(game.optionIndex==0){
	            		showTip(2);
	            	}
	            	else if(game.optionIndex==1){
	    	            stopMusic();
	                    // Without save data, this option shows tip mode 2 at once. Otherwise it
	                    // asks for confirmation in state 20 with a two-choice dialog.
	                    if(noSaveData){
                            showTip(2);       	            	  
	    	            }
	                    else
	                    {
	                        state = 20;
	                        String confirmOptions[] = {
	                            "\u662F", "\u5426"
	                        };
	                        message = "\u5B58\u50A8\u5C06\u6D88\u9664\uFF0C\u786E\u5B9A\u5417?";
	                        game.options = confirmOptions;
	                        game.selection = 0;
	                        refresh();
	                    }		                   
	            	}
	            	else if(game.optionIndex==2){
	                    	toggleSound();
	            	}
	            	else if(game.optionIndex==3){
		                    subState = 3;
		                    game.openHelp();
		                    pageIndex = 0;
		                    animFrame = 0;
		                    pageDrawn = 0;
	            	}
	            	else if(game.optionIndex==4){
	            	            	 
		                    pageDrawn = 0;
		                    animFrame = 0;
		                    pageIndex = 0;
		                    subState = game.optionIndex;
		                    game.openAbout();            		
	            	}
	            	else if(game.optionIndex==5){
	                    game.setActive(false);
	            	}
	            	else if(game.optionIndex==6){
	            		subState = 6;
	            	}
	            	else if(game.optionIndex==7){
	                     	exitRequested = true;
				            midlet.destroyApp(true);
	            	}
		        }else
	            if(lastKey == -7){
	                loadBanner();
	            }else{ 
	            	// Any other key is passed to moveOption along with the option count, to move
	            	// the selection.
	            	game.choice=lastKey;
	            	game.moveOption(game.options.length, 0, 16, 1, 0);
	            } 
	            break;

	        case 3: 
	            // -7 goes back to the title and drops the wrapped lines. turnPage still runs
	            // afterwards, but -7 is not a direction, so it changes nothing.
	            if(lastKey == -7){   
	                resetIntro();
		            wrappedLines=null;
	            }
	            turnPage();
	            game.refreshMenu();
	            break;

	        case 4: 
	            if(lastKey == -7){
		            resetIntro();
	            }
	            turnPage();
	            game.refreshMenu();
	            break;
	            
	        case 6: 
	        	
				// -6 calls the midlet's wap with 0 and then ends the app; -7 goes back to the
				// title menu.
				if (lastKey == -6) {
					// 进入wap
					midlet.wap(0);
					exitRequested = true;
					midlet.destroyApp(true);
				} else if (lastKey == -7) {
					// 返回
					state = 60;
					subState = 0;
			
				}
				game.refreshMenu();
				
	            break;

	        case 7: 
	            handleBannerKey();
	            game.refreshMenu();
	            break;
	        }
	        break;
	    case 98: 
	        // Only the 0 key leaves the pause. It restores the saved state and resumes the last
	        // music track.
	        if(lastKey == KEY_NUM0)
	        {
	            // Only the 0 key leaves the pause. It restores the state saved by hideNotify and
	            // plays the last track again.
	            state = savedState;
	            if(null != audioPlayer)
	                playMusic(audioPlayer.currentTrack);
	            game.refreshMenu();
	        }
	        break;
    	}
    }
    
    /**
     * The page index wraps both ways within pageCount. Any move clears pageDrawn so the new page
     * draws.
     */
    private void turnPage(){
        // These are the codes after keyPressed's rotation, so the physical up and left keys both
        // turn back a page.
        if(lastKey == -1 || lastKey == -3){ 
            pageIndex--;
            if(pageIndex < 0)
                pageIndex = (byte)(pageCount - 1);
            pageDrawn = 0;
        }else if(lastKey == -2 || lastKey == -4){
            pageIndex++;
            if(pageIndex >= pageCount)
                pageIndex = 0;
            pageDrawn = 0;
        }
    }
    
	private void enterLoading() {
		// State 10 draws the progress bar while the LoadingScreen, created with mode 3, works with
		// the game.
		state = 10;
		new LoadingScreen(game, 3);
	}   

    
   	/* 展示tip  */
    public final void showTip(int mode){
        stopMusic();
        noSaveData = false;
        unloadTitleSprites();
        logoImage = null;
        game.dialog = null;
        String tips[] = game.getStrings("tips");
        byte tipIndex = (byte)GameCanvas.randomInt(tips.length);
        wrappedLines = wrapText(tips[tipIndex], game.wrapWidth);
        game.selection = -1;
        game.changeState((byte) 14);
        progress = 0;
        state = 21;
        refresh();
        game.phase = 2;
        new LoadingScreen(game, mode);
    }

	public final void keyReleased(int key) {
        keyPending = false;
	}
	
	public GameCanvas game;
	public int screenState = 0;
	private boolean musicPlaying;
	public MusicPlayer audioPlayer;
	private int subState;
	private boolean soundEnabled;// 声音的开关
	public boolean introDone;
	public short slideX;
	public byte savedState;
	/**
	 * Target frame period in milliseconds; 60 gives about 16 frames per second.
	 */
	public int frameDelay = 60;
	public long frameStartTime;
	public long frameElapsed;
	public Graphics backBufferGraphics;
	public Image backBufferImage;
	/**
	 * Chooses the 90 or 270 degree rotation and the matching turn of the direction keys; space
	 * switches it.
	 */
	public boolean leftHanded;
	/**
	 * Offset of the opening scroll; -1 means the scroll has finished.
	 */
	public short scrollOffset;
	/**
	 * Animation counter and loading-bar value.
	 */
	public short progress = 9;
	public Image cwaImage;
	public Image sloganImage;
	public String message = "";
	public StringBuffer wrappedLines[];
	/**
	 * Shared by the logo sequence, as its step counter, and the banner, as its timer-bar width.
	 */
	public int logoStep;
	public int animFrame;
	public byte pageIndex;
	/**
	 * 1 once a help or list page is drawn; 0 makes drawFrame draw it again.
	 */
	public byte pageDrawn;
	public byte pageCount;
	/**
	 * Holds one corner image on the title screen, or the 13 banner images once loadBanner has run.
	 */
	public Image images[];
	private String bannerTexts[][];
	public int bannerIndex;
	public int scrollX;
	private byte blinkPhase;
	public String downloadIds[] = {
	        "MA2009070800012", "MA2009062400001", "MA2009030300010"
	};
	public String brand = "Nokia";
	public String termStr;
    public boolean noSaveData;
	public boolean exitRequested=false;
	public int paintFlag;
	public int rankBonus;
}
