/*
 * Runs a fixed 176x208 MIDP game screen in one of two roles, chosen by the static runState. In the
 * splash role (second constructor) it decrypts an embedded blob with SHA-1 and RC4 into a table of
 * 20 strings and a logo image. It shows that logo for a fixed span of shown time, then asks the
 * midlet to rebuild the canvas. In the game role (first constructor) the run loop advances an
 * integer state machine once per frame: splash images, music prompt, menu, overwrite confirmation,
 * loading, game, pause and error. Each frame it repaints synchronously and then handles one
 * pending key for the current state. Key events only record lastKey and keyPending, and paint
 * shares its Graphics with GameScene through static fields.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends FullCanvas, so paint draws the whole display and soft keys arrive as key codes. Every
 * coordinate below assumes a 176 by 208 screen, with 88 and 104 as its centre.
 */
public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Game-role constructor. It creates and initialises the scene, loads the page and menu images
     * (each null if missing), opens the record store and reads saveFlags. The starting menu item
     * is then picked from the save flag.
     */
    public GameCanvas(MainMidlet mainMidlet) {
        message = "";
        // Target frame time in ms. The loop's wait adds 10 ms to the remainder, so a frame lasts
        // about 75 ms in total whatever its work time, as long as the work takes under 65 ms.
        frameDelay = 65;
        exitRequested = false;
        soundOn = false;
        musicPromptAnswered = 0;
        splashStep = 0;
        musicActive = false;
        inOptions = false;
        // One flag per 30-unit volume step, kept in step with musicPlayer.volume by the options
        // keys. For example, volume 60 leaves {1, 1, 0}.
        volumeBars = new byte[]{
                0, 0, 0
        };
        pageImages = null;
        menuImages = null;
        saveFlags = new byte[]{
                0, 0, 0
        };
        saveSlot = 0;
        loadingTick = 0;
        tips = (new String[]{
                "\u53D8\u8EAB\u540E\u7684\u6280\u80FD\u5F88\u5F3A", "\u591A\u548C\u8DEF\u4EBA\u4EA4\u8C08", "\u5E2E\u52A9\u8DEF\u4EBA\u83B7\u5F97\u4E30\u539A\u5956\u52B1", "\u65C5\u884C\u65F6\u8981\u643A\u5E26\u8DB3\u591F\u836F\u54C1", "\u654C\u4EBA\u592A\u5F3A\u65F6\u8981\u591A\u78E8\u7EC3", "\u4E0D\u540C\u4EBA\u7269\u7528\u4E0D\u540C\u7684\u6B66\u5668", "\u4EBA\u4ED9\u5996\u76F8\u751F\u76F8\u514B", "\u82CD\u5FC6\u77F3\u80FD\u4FDD\u5B58\u6E38\u620F\u8FDB\u5EA6", "\u53D8\u8EAB\u540E\u4E0D\u9047\u654C"
        });
        timer = 9;
        dialogText = "";
        aboutLines = null;
        savedState = 0;
        poundKeyCount = 0;
        // -1 keeps paint in the first splash part. It becomes 0 when splashStep reaches 20, which
        // starts the second part.
        splashStepCount = -1;
        menuIndex = 0;
        menuItems = (new String[]{
                " \u65B0 \u6E38 \u620F", "\u7EE7\u7EED\u6E38\u620F", " \u58F0    \u97F3", "\u6E38\u620F\u5E2E\u52A9", "\u6E38\u620F\u5173\u4E8E", "\u9000\u51FA\u6E38\u620F"
        });
        blinkOn = false;
        // Holds the last three keys pressed, newest at index 0. Its length must match cheatCode,
        // because the match loop compares index for index.
        keyBuffer = new byte[3];
        cheatCode = (new byte[]{
                49, 49, 57
        });
        // While true, keyPressed skips the sequence check entirely.
        cheatDone = true;
        helpMode = 0;
        appHost = mainMidlet;
        scene = new GameScene(this);
        // Scene setup runs first, and initRecordStore is called before loadByteArray reads
        // saveFlags at the end of the constructor.
        scene.init();
        scene.initBackdropNames();
        pageImages = new Image[2];
        for (int i = 0; i < pageImages.length; i++)
            pageImages[i] = loadImage("/jiemian/" + i + ".png");

        scene.sceneImages = new Image[4];
        menuImages = new Image[9];
        for (int i = 0; i < menuImages.length; i++)
            menuImages[i] = loadImage("/menu/" + i + ".png");

        scene.initRecordStore();
        scene.loadByteArray(saveFlags, 2);
        // A nonzero saveFlags[0] marks an existing save, so the menu opens on item 1. That item
        // only starts a load when the flag is exactly 1.
        if (saveFlags[0] == 0)
            menuIndex = 0;
        else
            menuIndex = 1;
        System.gc();
    }

    /**
     * Starts run() on a new thread. Which branch run takes depends on runState at that moment.
     */
    public final void startLoop() {
        (new Thread(this)).start();
    }

    /**
     * Both steps are guarded because musicPlayer only exists once the splash images finish, and
     * the scene's saveStore may be unset.
     */
    public final void pauseGame() {
        if (scene != null && scene.saveStore != null)
            scene.accessSaveStore(0, null, 4);
        if (null != musicPlayer)
            stopMusic();
    }

    /**
     * Drives two different lifecycles. Before runState reaches 1 this instance is the splash
     * canvas, and the method returns once the splash time is used up. After that it is the game
     * loop, running until exitRequested is set: a confirmed exit, or '0' on the error screen.
     */
    public final void run() {
        // Splash phase: show the decrypted logo for a fixed number of frames, then hand over to the midlet.
        if (runState < 1) {
            // clock advances only on frames where the canvas is shown, by frameMillis each. So the
            // splash lasts frameLimit / frameMillis = 2048 / 64 = 32 shown frames, and clock ends
            // at exactly 2048.
            while (clock < frameLimit)
                if (isShown()) {
                    long frameStart = System.currentTimeMillis();
                    tick();
                    repaint();
                    serviceRepaints();
                    int elapsed = (int) (System.currentTimeMillis() - frameStart);
                    // Sleeps only for the rest of the 64 ms frame. A frame whose work takes longer
                    // than that is not waited for.
                    if (elapsed < frameMillis)
                        try {
                            Thread.sleep(frameMillis - elapsed);
                        } catch (Exception ignored) {
                        }
                    clock += frameMillis;
                }

            // runState must be raised before switchToGameCanvas, because the replacement canvas,
            // openResource and getTimeMillis all test runState >= 1.
            markRunning();
            // A failed switch is swallowed, and the thread returns either way, ending the splash
            // loop.
            try {
                switchToGameCanvas();
            } catch (Exception ignored) {
            }
            return;
        }
        // Each pass polls music, runs the per-state logic, repaints and waits for paint, then
        // handles at most one pending key. Because the key is handled after the repaint, paint
        // always shows the state from before the key's effect.
        while (!exitRequested) {
            try {
                long frameStart = System.currentTimeMillis();
                // While any state other than pause (98, in the menu or in the game) is active, the
                // player is polled every frame with the current sound flag.
                if (musicActive && null != musicPlayer && state != 98 && scene.state != 98)
                    musicPlayer.updatePlayback(soundOn);
                switch (state) {
                    // Clearing keyPending drops the key that answered the music prompt. The menu
                    // then becomes active two frames later, through 10, then 11, then 60.
                    case 10: // '\n'
                        keyPending = false;
                        state = 11;
                        break;

                    case 11: // '\013'
                        state = 60;
                        subState = 0;
                        break;

                    default:
                        break;

                    case 21: // '\025'
                        // loadingTick counts one per frame from its current value up to 81. Only
                        // after that is the scene's loadState checked, so the loading screen lasts
                        // at least about 81 frames of roughly 75 ms, about six seconds.
                        if (loadingTick != 81) {
                            loadingTick++;
                            break;
                        }
                        // Enters the game once loadState is -1. It starts the current area's
                        // track, sets the scene's panel and state, and releases the loading screen
                        // image.
                        if (scene.loadState == -1) {
                            startMusic(scene.host.areaTracks[scene.host.areaIndex]);
                            scene.panel.state = 30;
                            scene.state = -10;
                            scene.loadingScreen = null;
                            // With no save, the opening is prepared. loadingImage is used as a
                            // temporary: opening image 0 ends in sceneImages[0], and loadingImage
                            // is left holding opening image 1. An opening text scroller then
                            // starts on page 0 with four lines per page.
                            if (saveFlags[0] == 0) {
                                scene.loadingImage = null;
                                scene.loadingImage = loadImage("/kaitou/0.png");
                                scene.sceneImages = new Image[1];
                                scene.sceneImages[0] = scene.loadingImage;
                                scene.loadingImage = null;
                                scene.loadingImage = loadImage("/kaitou/1.png");
                                scene.host.openingPage = 0;
                                scene.host.scroller = new TextScroller(scene.host, scene.host.openingPages[scene.host.openingPage], false, 0, 100, 160);
                                scene.host.scroller.setLinesPerPage(4);
                                scene.host.frame = 0;
                                scene.host.inOpening = true;
                            }
                            scene.panel.loadingTick = 0;
                        }
                        break;

                    case 30: // '\036'
                        scene.update();
                        break;
                }
                // Synchronous repaint. State changes that paint makes, such as the splash steps or
                // the error state, are visible to the key handling below.
                repaintNow();
                // keyPending is cleared by keyReleased. A key is therefore acted on only if it is
                // still held, or not yet released, when the loop reaches this check.
                if (keyPending)
                    switch (state) {
                        case 12: // '\f'
                            // Keys count only once the banner has finished (bannerStep 10). A
                            // confirm key (-6, -5 or '5') turns music on, fills the first volume
                            // bar and plays track 0. -7 turns music off with volume 0. Either
                            // answer sets musicPromptAnswered to 1, which enables the per-frame
                            // playback update after this switch.
                            if (scene.bannerStep == 10 && (lastKey == -6 || lastKey == -5 || lastKey == 53)) {
                                soundOn = true;
                                musicActive = true;
                                volumeBars[0] = 1;
                                playTrack(0, true);
                                state = 10;
                                timer = 0;
                                musicPromptAnswered = 1;
                            } else if (scene.bannerStep == 10 && lastKey == -7) {
                                soundOn = false;
                                musicActive = false;
                                musicPlayer.volume = 0;
                                state = 10;
                                timer = 0;
                                musicPromptAnswered = 1;
                            }
                            keyPending = false;
                            break;

                        case 20: // '\024'
                            // Shown when a new game is started over an existing save. Confirming
                            // on pendingAction 0 drops the scene and menu images and loads slot 0;
                            // confirming on 1 returns to the menu. -3 moves the choice down toward
                            // 0, and -4 sets it to 1.
                            if (lastKey == -6 || lastKey == -5 || lastKey == 53) {
                                if (scene.pendingAction == 0) {
                                    saveSlot = 0;
                                    scene.sceneImages = null;
                                    menuImages = null;
                                    startLoading();
                                } else {
                                    resetToMenu();
                                    keyPending = false;
                                }
                            } else if (lastKey == -7)
                                resetToMenu();
                            else if (lastKey == -3 || lastKey == 52) {
                                if (scene.pendingAction != 0)
                                    scene.pendingAction--;
                            } else if ((lastKey == -4 || lastKey == 54) && scene.pendingAction != 1)
                                scene.pendingAction = 1;
                            break;

                        case 30: // '\036'
                            // During play, every key goes to the scene.
                            scene.handleKey(lastKey);
                            break;

                        default:
                            break;

                        case 60: // '<'
                            switch (subState) {
                                case 0: // '\0'
                                    keyPending = false;
                                    if (lastKey == -6 || lastKey == 53 || lastKey == -5) {
                                        // Confirm while the volume panel is open closes the panel.
                                        // Volume 0 stops the music; any other volume restarts
                                        // track 0.
                                        if (inOptions) {
                                            if (musicPlayer.volume == 0)
                                                stopMusic();
                                            else {
                                                soundOn = true;
                                                musicActive = true;
                                                playTrack(0, true);
                                            }
                                            inOptions = false;
                                        } else {
                                            switch (menuIndex) {
                                                case 0: // '\0'
                                                    // With a save present, a new game first asks for
                                                    // confirmation in state 20, with the choice on
                                                    // pendingAction 0.
                                                    if (saveFlags[0] == 0) {
                                                        stopMusic();
                                                        saveSlot = 0;
                                                        menuImages = null;
                                                        startLoading();
                                                    } else {
                                                        state = 20;
                                                        scene.pendingAction = 0;
                                                        repaintNow();
                                                    }
                                                    break;

                                                case 1: // '\001'
                                                    // Continue loads only when saveFlags[0] is exactly
                                                    // 1. Otherwise the key does nothing.
                                                    if (saveFlags[0] == 1) {
                                                        stopMusic();
                                                        saveSlot = 1;
                                                        menuImages = null;
                                                        startLoading();
                                                    }
                                                    break;

                                                case 2: // '\002'
                                                    // Opens the volume panel. Until it closes, -3 and -4
                                                    // change the volume instead of moving through the
                                                    // menu.
                                                    inOptions = true;
                                                    break;

                                                case 3: // '\003'
                                                    openHelp(0);
                                                    break;

                                                case 4: // '\004'
                                                    subState = 2;
                                                    aboutLines = (new String[]{
                                                            "\u516C\u53F8\u4FE1\u606F", "\u540D\u79F0\uFF1A", "\u793A\u4F8B\u4E92\u52A8", "\u8F6F\u4EF6\u5DE5\u4F5C\u5BA4", "\u7B80\u79F0\uFF1A\u793A\u4F8B\u4E92\u52A8", "\u5BA2\u670D\u90AE\u7BB1\uFF1A", "service@studio.example", "\u5BA2\u670D\u7535\u8BDD\uFF1A", "000-00000000"
                                                    });
                                                    break;

                                                case 5: // '\005'
                                                    // Opens the exit confirmation. keyPending was
                                                    // already cleared at the top of this case.
                                                    subState = 5;
                                                    keyPending = false;
                                                    break;
                                            }
                                        }
                                    } else if (lastKey == -3 || lastKey == 52) {
                                        // Moving left wraps: from item 0 the selection goes to the
                                        // last item, index 5 of the six.
                                        if (!inOptions) {
                                            if (menuIndex != 0)
                                                menuIndex--;
                                            else
                                                menuIndex = (byte) (menuItems.length - 1);
                                        } else if (musicPlayer.volume != 0) {
                                            volumeBars[musicPlayer.volume / 30 - 1] = 0;
                                            musicPlayer.volume -= 30;
                                        }
                                    } else if (lastKey == -4 || lastKey == 54) {
                                        if (!inOptions) {
                                            if (menuIndex != menuItems.length - 1)
                                                menuIndex++;
                                            else
                                                menuIndex = 0;
                                        } else if (musicPlayer.volume != 90) {
                                            // The bar being filled is found from the volume after
                                            // the step: going from 30 up to 60 sets
                                            // volumeBars[1].
                                            musicPlayer.volume += 30;
                                            volumeBars[musicPlayer.volume / 30 - 1] = 1;
                                        }
                                    }
                                    if ((lastKey == -1 || lastKey == -2) && menuIndex == 2) {
                                        keyPending = false;
                                    }
                                    break;

                                case 2: // '\002'
                                    // -7 is the only key handled on the about screen.
                                    if (lastKey == -7)
                                        resetToMenu();
                                    break;

                                case 3: // '\003'
                                    keyPending = false;
                                    // Confirm pages through the current help text. Up and down
                                    // change the selected entry with wrap-around, keep scrollTop
                                    // so the selection stays inside a window of visibleRows rows,
                                    // and rebuild the scroller for the new entry.
                                    if (lastKey == -6 || lastKey == 53 || lastKey == -5)
                                        helpScroller.step();
                                    else if (lastKey == -1 || lastKey == 50) {
                                        // The post-decrement compares the old index. At 0 the
                                        // index wraps to the last entry and the window jumps to
                                        // the end: with 5 entries and 2 visible rows the result is
                                        // index 4, scrollTop 3.
                                        if (scene.menuIndex-- == 0) {
                                            scene.menuIndex = (byte) (helpEntries.length - 1);
                                            scene.scrollTop = (byte) (helpEntries.length >= scene.visibleRows ? helpEntries.length - scene.visibleRows : 0);
                                        }
                                        // Moving above the window scrolls it up, so the selected
                                        // entry becomes the first visible row.
                                        if (scene.menuIndex < scene.scrollTop)
                                            scene.scrollTop = scene.menuIndex;
                                        helpScroller = new TextScroller(scene.host, helpEntries[scene.menuIndex][1], false, 40, 84, 88);
                                        helpScroller.setLinesPerPage(4);
                                    } else if (lastKey == -2 || lastKey == 56) {
                                        // Past the last entry, both the index and the window
                                        // return to the top.
                                        if (scene.menuIndex++ == helpEntries.length - 1) {
                                            scene.menuIndex = 0;
                                            scene.scrollTop = 0;
                                        }
                                        // Moving below the window scrolls it so the selection
                                        // becomes the last visible row. For example, index 2 with
                                        // scrollTop 0 and 2 rows gives scrollTop 2 - 2 + 1 = 1.
                                        if (scene.menuIndex >= scene.visibleRows + scene.scrollTop)
                                            scene.scrollTop = scene.menuIndex - scene.visibleRows + 1;
                                        helpScroller = new TextScroller(scene.host, helpEntries[scene.menuIndex][1], false, 40, 84, 88);
                                        helpScroller.setLinesPerPage(4);
                                    }
                                    // -7 leaves help. In helpMode 0 it returns to the main menu.
                                    // Otherwise it goes back into the game: the scene is redrawn
                                    // and its menu reset with item 1 selected.
                                    if (lastKey == -7)
                                        if (helpMode == 0) {
                                            subState = 0;
                                        } else {
                                            state = 30;
                                            scene.state = -10;
                                            scene.host.refresh(currentGraphics);
                                            scene.setMenu((byte) 0);
                                            scene.menuIndex = 1;
                                            subState = 0;
                                        }
                                    break;

                                case 5: // '\005'
                                    // -6 ends the game loop, and -7 cancels back to the menu.
                                    if (lastKey == -6)
                                        exitRequested = true;
                                    if (lastKey == -7)
                                        resetToMenu();
                                    break;

                                case 1: // '\001'
                                case 4: // '\004'
                                default:
                                    break;
                            }
                            break;

                        case 98: // 'b'
                            // '0' ends this pause, returning to the main menu, which is the state
                            // hideNotify pauses. It also restarts the last track if music was
                            // active.
                            if (lastKey == 48) {
                                state = 60;
                                if (musicActive)
                                    playTrack(musicPlayer.lastTrack, true);
                                keyPending = false;
                            }
                            break;

                        case 9999:
                            // '0' on the error screen ends the loop, and with it the program.
                            if (lastKey == 48)
                                exitRequested = true;
                            break;
                    }
                keyCache = false;
                // Once the music prompt has been answered, playback is also refreshed after every
                // frame. This call uses musicActive rather than soundOn.
                if (musicPromptAnswered > 0)
                    musicPlayer.updatePlayback(musicActive);
                long elapsed = System.currentTimeMillis() - frameStart;
                // A one-off delay in oneOffDelay replaces the normal frame wait and is then reset.
                // Otherwise the wait is frameDelay minus work time plus 10 ms: 65 ms with 20 ms of
                // work sleeps 55 ms.
                if (oneOffDelay > 0) {
                    Thread.sleep(oneOffDelay);
                    oneOffDelay = 0;
                } else if (elapsed < frameDelay)
                    Thread.sleep((frameDelay - elapsed) + 10L);
            } catch (Exception exception) {
                // Any exception leaves the error screen showing until '0'. The prefix "r" marks
                // the message as coming from the game loop.
                state = 9999;
                message = "r" + exception;
                exception.printStackTrace();
                repaintNow();
            }
        }
        // Ending the loop destroys the midlet through its host, which ends the program.
        if (exitRequested || lastKey == 48)
            appHost.destroyApp(true);
    }

    /**
     * Returns to the main menu's first page and resets timer. inOptions and menuIndex are left as
     * they were.
     */
    private void resetToMenu() {
        state = 60;
        subState = 0;
        timer = 0;
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so callers see every state change
     * paint made.
     */
    public final void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws through the static currentGraphics that paint stores, so it works only after a paint
     * has set that field.
     */
    static void fillScreen(int color) {
        currentGraphics.setColor(color);
        currentGraphics.fillRect(0, 0, 176, 208);
    }

    protected final void paint(Graphics graphics) {
        if (runState < 1) {
            // Before runState reaches 1, each of the first 20 paints applies decodeString to one
            // more strings entry. The 32 splash frames each trigger a repaint, which is enough to
            // reach all 20 entries.
            if (paintCount < 20) {
                strings[paintCount] = decodeString(strings[paintCount]);
                paintCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(0xffffff);
            if (splashLogo != null)
                graphics.drawImage(splashLogo, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
        // Stored in statics on every paint because fillScreen and the scene's drawing routines
        // read them instead of taking a Graphics parameter.
        currentGraphics = graphics;
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setFont(font);
        try {
            switch (state) {
                case 0: // '\0'
                    if (splashStepCount < 0) {
                        currentGraphics.setColor(0xffffff);
                        currentGraphics.fillRect(0, 0, 176, 208);
                        // splashStep 0 loads the two images. Steps 1 to 11 reveal the slogan
                        // through a clip that grows 10 px per step, 50 px wide at step 5. Steps 12
                        // to 19 show logo and slogan together, and step 20 frees both and starts
                        // the second part.
                        if (splashStep == 0) {
                            currentGraphics.setColor(0xffffff);
                            currentGraphics.fillRect(0, 0, 176, 208);
                            logoImage = loadImage("/splogo/monternet.png");
                            sloganImage = loadImage("/splogo/slogan.png");
                        } else if (splashStep >= 20) {
                            splashStepCount = 0;
                            logoImage = null;
                            sloganImage = null;
                            splashStep = 0;
                        } else if (splashStep >= 12) {
                            // Anchor 33 (BOTTOM | HCENTER) ends the logo at y 102, and anchor 17
                            // (TOP | HCENTER) starts the slogan at y 105, just below it.
                            currentGraphics.drawImage(logoImage, 88, 102, 33);
                            currentGraphics.drawImage(sloganImage, 88, 105, 17);
                        } else {
                            // Subtraction binds before the shift, so the x value is (176 - width)
                            // / 2, the left edge of a centred slogan.
                            currentGraphics.setClip(176 - sloganImage.getWidth() >> 1, 105, splashStep * 10, 20);
                            currentGraphics.drawImage(sloganImage, 176 - sloganImage.getWidth() >> 1, 105, 20);
                        }
                        splashStep++;
                        currentGraphics.setClip(0, 0, 176, 208);
                    } else {
                        // splashStepCount 0 to 9 shows logo.png and 10 to 21 shows the first image
                        // in splogo/logo.dat. At 22 the splash ends and the music prompt (state
                        // 12) begins. The counter advances once per paint.
                        if (splashStepCount >= 0 && splashStepCount < 10) {
                            fillScreen(0xffffff);
                            if (splashStepCount == 0) {
                                GameScene.graphics = currentGraphics;
                                logoImage = loadImage("/splogo/logo.png");
                            }
                            currentGraphics.drawImage(logoImage, 88, 104, 3);
                        } else if (splashStepCount >= 10 && splashStepCount < 22) {
                            if (splashStepCount == 10)
                                logoImage = null;
                            if (null == titleImages) {
                                // loadImages adds the leading '/' and the ".dat" suffix itself.
                                titleImages = loadImages(1, "splogo/logo");
                            }
                            fillScreen(0xffffff);
                            currentGraphics.drawImage(titleImages[0], 88, 104, 3);
                        } else if (splashStepCount == 22) {
                            GameScene.graphics = currentGraphics;
                            titleImages = null;
                            logoImage = null;
                            // Resets the banner counters so the prompt's banner starts over. The
                            // music prompt's keys wait until bannerStep reaches 10.
                            scene.messageTimer = 0;
                            state = 12;
                            scene.bannerStep = 0;
                            // The music player is created only here, at the end of the splash.
                            // Code that uses musicPlayer before this point must check it for null.
                            musicPlayer = new MusicPlayer(this);
                            dialogText = "\u662F\u5426\u5F00\u59CB\u97F3\u4E50?";
                        }
                        splashStepCount++;
                    }
                    currentGraphics.setClip(0, 0, 176, 208);
                    break;

                case 11: // '\013'
                    break;

                case 12: // '\f'
                    // The music prompt: the banner with dialogText, plus soft-key labels.
                    fillScreen(0);
                    GameScene.graphics = graphics;
                    GameScene.directGraphics = directGraphics;
                    scene.drawBanner(dialogText);
                    scene.drawSoftKeys(0);
                    break;

                case 13: // '\r'
                    fillScreen(0);
                    graphics.setColor(0xffffff);
                    break;

                case 20: // '\024'
                    // blinkOn flips every paint, so the cursor alternates between menuImages[2]
                    // and [3] each frame. Its x, 29 or 83, follows pendingAction.
                    blinkOn = !blinkOn;
                    graphics.drawImage(menuImages[4], 6, 158, 20);
                    if (scene.pendingAction == 0) {
                        graphics.drawImage(menuImages[5], 32, 180, 20);
                        graphics.drawImage(menuImages[8], 86, 180, 20);
                        if (blinkOn)
                            graphics.drawImage(menuImages[2], 29, 178, 20);
                        else
                            graphics.drawImage(menuImages[3], 29, 178, 20);
                    } else {
                        graphics.drawImage(menuImages[6], 32, 180, 20);
                        graphics.drawImage(menuImages[7], 86, 180, 20);
                        if (blinkOn)
                            graphics.drawImage(menuImages[2], 83, 178, 20);
                        else
                            graphics.drawImage(menuImages[3], 83, 178, 20);
                    }
                    break;

                case 21: // '\025'
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    // loadingScreen fills the screen from the top-left corner, and loadingImage
                    // hangs top-centred at y 184, just above the bar.
                    graphics.drawImage(scene.loadingScreen, 0, 0, 20);
                    graphics.drawImage(scene.loadingImage, 88, 184, 17);
                    // The bar shows loadingTick against a maximum of 80, so it is full by the time
                    // the loop stops counting at 81.
                    GameScene.drawProgressBar(19, 191, loadingTick, 80, 6750463, 133);
                    graphics.setColor(8124671);
                    // Shows the tip chosen by startLoading, centred at y 170 with an outline.
                    GameScene.drawOutlinedText(tips[tipIndex], 88, 170, 0x24c60, 62975, 1);
                    break;

                case 30: // '\036'
                    scene.draw(graphics);
                    break;

                case 60: // '<'
                    switch (subState) {
                        case 0: // '\0'
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.drawImage(menuImages[0], 0, 0, 20);
                            // The arrow appears at the left and again at the right, mirrored by
                            // DirectGraphics flip-horizontal (0x2000). On alternate frames the
                            // pair sits at 3 and 70 or at 2 and 71, so the arrows step 1 px each
                            // way.
                            blinkOn = !blinkOn;
                            if (blinkOn) {
                                graphics.drawImage(menuImages[1], 3, 192, 20);
                                directGraphics.drawImage(menuImages[1], 70, 192, 20, 0x2000);
                            } else {
                                graphics.drawImage(menuImages[1], 2, 192, 20);
                                directGraphics.drawImage(menuImages[1], 71, 192, 20, 0x2000);
                            }
                            // The selected item is drawn four times, offset one pixel in a dark
                            // colour, then once in place, which gives an outline. The continue
                            // item uses other colours when no save exists.
                            if (saveFlags[0] == 0 && menuIndex == 1)
                                graphics.setColor(2567985);
                            else
                                graphics.setColor(149853);
                            graphics.drawString(menuItems[menuIndex], 41, 191, 17);
                            graphics.drawString(menuItems[menuIndex], 43, 191, 17);
                            graphics.drawString(menuItems[menuIndex], 42, 190, 17);
                            graphics.drawString(menuItems[menuIndex], 42, 192, 17);
                            if (saveFlags[0] == 0 && menuIndex == 1)
                                graphics.setColor(9873063);
                            else
                                graphics.setColor(6484470);
                            graphics.drawString(menuItems[menuIndex], 42, 191, 17);
                            graphics.setColor(6484470);
                            // The volume panel blanks the item text area and then draws the bars
                            // over it.
                            if (inOptions) {
                                graphics.setColor(0);
                                graphics.fillRect(20, 188, 43, 20);
                                graphics.setColor(6484470);
                                // Bar i sits at x 32 + 10i with y 192 - 2i and height 14 + 2i, so
                                // every bar ends at y 206 and each is 2 px taller than the last.
                                // For example, bar 2 is at y 188 with height 18. Empty steps are
                                // outlined and reached steps are filled.
                                for (int i = 0; i < volumeBars.length; i++)
                                    if (volumeBars[i] == 0)
                                        graphics.drawRect(0x20 + i * 10, 0xc0 - (i << 1), 5, 14 + (i << 1));
                                    else
                                        graphics.fillRect(0x20 + i * 10, 0xc0 - (i << 1), 5, 14 + (i << 1));

                            }
                            break;

                        case 2: // '\002'
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            scene.drawFrame(0, 0, 176, 208);
                            graphics.setColor(0);
                            // Lines are centred 20 px apart from y 20. The nine about lines end at
                            // y 180.
                            for (int j = 0; j < aboutLines.length; j++)
                                graphics.drawString(aboutLines[j], 88, 20 + j * 20, 17);

                            scene.drawSoftKeys(2);
                            break;

                        case 3: // '\003'
                            graphics.setColor(0);
                            // Opened from the menu (helpMode 0), the screen is cleared. Otherwise
                            // the game picture stays behind the help panel.
                            if (helpMode == 0)
                                graphics.fillRect(0, 0, 176, 208);
                            graphics.setColor(10799585);
                            graphics.fillRect(8, 10, 160, 160);
                            scene.drawShortFrame(graphics, scene.frameImage, scene.menuLayout, scene.menuFrames, 22, 88, 104, 0);
                            scene.drawFrame(8, 0xa9, 160, 26);
                            graphics.setColor(0);
                            graphics.drawString("\u5E2E\u52A9\u5217\u8868", 88, 14, 17);
                            scene.drawSelectArrows(0, 0x56, 32, 0x56, 80);
                            // The digits 2 and 8 label the up and down arrows, matching the keys
                            // keyPressed maps to -1 and -2.
                            scene.drawDigitText(graphics, 0x59, 34, String.valueOf(2));
                            scene.drawDigitText(graphics, 0x59, 80, String.valueOf(8));
                            int pageSize = scene.visibleRows;
                            int pageStart = scene.scrollTop;
                            int selectedRow = scene.menuIndex;
                            byte rowTop = 37;
                            currentGraphics.setColor(0);
                            // Shows at most visibleRows entries starting at scrollTop. The
                            // selected entry gets a highlight frame at y 51 + 20 per row (row 1
                            // gives 71), and titles sit at y 44 + 20 per row.
                            for (int entry = pageStart; entry < pageStart + pageSize && entry < helpEntries.length; entry++) {
                                if (entry == selectedRow)
                                    scene.drawShortFrame(currentGraphics, scene.frameImage, scene.menuLayout, scene.menuFrames, 17, 88, rowTop + (entry - pageStart) * 20 + 104 - 90, 0);
                                GameScene.drawOutlinedText(helpEntries[entry][0], 88, 42 + (entry - pageStart) * 20 + 2, 0xffffff, 0, 1);
                            }

                            graphics.setColor(0);
                            graphics.drawString("5\u952E\u7FFB\u9875", 88, 174, 17);
                            helpScroller.draw(graphics);

                            scene.drawSoftKeys(2);
                            break;

                        case 5: // '\005'
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 176, 208);
                            graphics.setColor(0xffffff);
                            // The prompt is centred. The two labels use anchors 36 (BOTTOM | LEFT)
                            // and 40 (BOTTOM | RIGHT) to sit in the bottom corners.
                            graphics.drawString("\u786E\u8BA4\u9000\u51FA", 88, 104, 33);
                            graphics.drawString("\u662F", 0, 208, 36);
                            graphics.drawString("\u5426", 176, 208, 40);
                            break;

                        case 1: // '\001'
                        case 4: // '\004'
                        default:
                            break;
                    }
                    break;

                case 98: // 'b'
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    // A 146x22 box at (15, 80) with three nested borders. The corner piece is
                    // drawn at each of its corners.
                    Graphics target = graphics;
                    int height = 22;
                    int width = 146;
                    int top = 80;
                    byte left = 15;
                    // Guards against a null directGraphics before the flipped corner draws below.
                    if (directGraphics == null)
                        directGraphics = DirectUtils.getDirectGraphics(target);
                    target.setColor(10799585);
                    target.fillRect(left, top, width, height);
                    target.setColor(2111069);
                    target.drawRect(left, top, width - 1, height - 1);
                    target.setColor(0);
                    target.drawRect(left + 2, top + 2, width - 5, height - 5);
                    target.setColor(10799585);
                    target.drawRect(left + 1, top + 1, width - 3, height - 3);
                    // The same corner image is drawn plain at bottom-left, flipped horizontally
                    // (0x2000) at bottom-right, flipped vertically (0x4000) at top-left, and
                    // rotated 180 at top-right.
                    target.drawImage(scene.cornerImage, left, 95, 20);
                    directGraphics.drawImage(scene.cornerImage, left + 138, 95, 20, 0x2000);
                    directGraphics.drawImage(scene.cornerImage, left, 80, 20, 0x4000);
                    directGraphics.drawImage(scene.cornerImage, left + 138, 80, 20, 180);
                    graphics.setColor(0);
                    graphics.drawString("\u6E38\u620F\u6682\u505C\uFF0C\u63090\u952E\u8FD4\u56DE", 88, 84, 17);
                    break;

                case 9999:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.setColor(0xff0000);
                    // message is drawn three times, shifted 0, 128 and 256 px left, so a long
                    // message carries on across the next lines. scene.state is shown below it.
                    graphics.drawString(state + " 0:" + message, 0, 20, 20);
                    graphics.drawString(message, -128, 40, 20);
                    graphics.drawString(message, -256, 60, 20);
                    graphics.drawString("   " + scene.state, 0, 80, 20);
                    graphics.setColor(0xff0000);
                    graphics.drawString("\u975E\u5E38\u62B1\u6B49 \u8BF7\u5C1D\u8BD5\u63090\u952E\u9000\u51FA", 0, 100, 20);
                    break;
            }
        } catch (Exception exception) {
            // A failure while painting switches to the error screen. The "p" prefix marks the
            // message as coming from paint, which the next paint then displays.
            graphics.setClip(0, 0, 176, 208);
            graphics.setColor(0);
            exception.printStackTrace();
            state = 9999;
            message = "p" + exception;
        }
    }

    protected final void hideNotify() {
        // The first hide seen while runState is 1 only raises it to 2 and returns. The pause logic
        // runs on later hides.
        if (runState == 1) {
            runState++;
            return;
        }
        GameScene.graphics = currentGraphics;
        keyPending = false;
        // During play, the scene's own state is paused (98) and its previous state saved. A scene
        // that is already paused is left alone, so savedState is not overwritten with 98. In the
        // menu, the canvas state itself is paused instead.
        if (state == 30) {
            if (scene.state != 98) {
                savedState = scene.state;
                scene.state = 98;
            }
        } else if (state == 60) {
            savedState = state;
            state = 98;
        }
        // Stops playback on hide. musicActive is left unchanged, so showNotify or the '0' key can
        // restart the last track.
        if (musicActive && musicPlayer != null)
            musicPlayer.stopPlayer();
    }

    protected final void showNotify() {
        // Music restarts on show except in state 30 or when savedState is 60. In those cases the
        // track comes back through the '0' key in the canvas pause (98) or not here at all.
        if (state != 30 && musicActive && savedState != 60)
            playTrack(musicPlayer.lastTrack, true);
        GameScene.graphics = currentGraphics;
    }

    protected final void keyPressed(int keyCode) {
        // Digit keys 2, 4, 6 and 8 are folded into -1, -3, -4 and -2, so the state handlers
        // receive the mapped codes.
        if (keyCode == 50)
            keyCode = -1;
        else if (keyCode == 52)
            keyCode = -3;
        else if (keyCode == 54)
            keyCode = -4;
        else if (keyCode == 56)
            keyCode = -2;
        else if (keyCode == 35) {
            // Counts '#' presses and wraps back to 0 on the eighth.
            poundKeyCount++;
            if (poundKeyCount >= 8) {
                poundKeyCount = 0;
            }
        }
        // Only one key is kept. A second press before the loop's key check replaces the first.
        lastKey = keyCode;
        keyPending = true;
        // Track the most recent keys and compare them with the cheat sequence.
        if (null != scene && scene.state == 110 && !cheatDone) {
            // Runs only while the scene is in state 110 and cheatDone is false. The buffer shifts
            // right so index 0 holds the newest key. Because cheatCode is compared index for
            // index, its last byte must be the first of the three keys pressed.
            for (int l = keyBuffer.length - 1; l >= 1; l--)
                keyBuffer[l] = keyBuffer[l - 1];

            keyBuffer[0] = (byte) keyCode;
            for (int i1 = keyBuffer.length - 1; i1 >= 0; i1--)
                if (keyBuffer[i1] != cheatCode[i1])
                    return;

            cheatDone = true;
        }
    }

    /**
     * Switches to the loading screen and starts a GameLoader. The loop watches loadingTick and
     * scene.loadState to decide when to enter the game.
     */
    public final void startLoading() {
        timer = 0;
        state = 21;
        scene.loadState = -1;
        scene.loadingScreen = loadImage("/logo/loading.png");
        scene.loadingImage = loadImage("/logo/loading1.png");
        // Picks a random tip for the loading screen; randomInt needs a positive bound.
        tipIndex = (byte) randomInt(tips.length - 1);
        // saveSlot 0 starts the loader in mode 0 and any other slot in mode 3.
        if (saveSlot == 0) {
            if (scene.loadState == -1)
                new GameLoader(scene, 0);
        } else if (scene.loadState == -1)
            new GameLoader(scene, 3);
    }

    protected final void keyReleased(int keyCode) {
        // Withdraws the pending key: the loop acts on lastKey only while keyPending is still true.
        keyPending = false;
    }

    /**
     * Returns null instead of throwing when the image is missing. A later drawImage of that null
     * inside paint lands in paint's error handling.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Reads count PNG images from "/name.dat". The file holds one leading byte, then for each
     * image a 2-byte length followed by that many bytes. On an IOException, the remaining entries
     * stay null.
     */
    private Image[] loadImages(int count, String name) {
        Image[] images = new Image[count];
        try {
            String path = "/" + name + ".dat";
            DataInputStream datainputstream;
            (datainputstream = new DataInputStream(openResource(getClass(), path))).readByte();
            for (byte index = 0; index < count; index++) {
                byte[] bytes = new byte[datainputstream.readShort()];
                datainputstream.readFully(bytes);
                images[index] = Image.createImage(bytes, 0, bytes.length);
            }

            datainputstream.close();
        } catch (IOException ignored) {
        }
        return images;
    }

    static int randomInt(int bound) {
        // Masking the sign bit keeps the value non-negative, so the result lies in 0..bound-1.
        // bound must be positive.
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * With volume 0, music stays off and soundOn is left unchanged.
     */
    final void startMusic(int track) {
        if (musicPlayer.volume > 0) {
            soundOn = true;
            musicActive = true;
            playTrack(track, true);
        }
    }

    /**
     * Plays a track only when music is active, the player exists and the track is not -1. The
     * track's loop count comes from musicPlayer.loopCounts, and soundOn takes play's result.
     */
    final void playTrack(int track, boolean flag) {
        if (musicActive && musicPlayer != null && track != -1)
            soundOn = musicPlayer.play(track, musicPlayer.loopCounts[track], true);
    }

    final void stopMusic() {
        // Requires a non-null musicPlayer. musicActive takes whatever stopPlayer returns.
        musicActive = musicPlayer.stopPlayer();
    }

    /**
     * Sets up the help screen: the selection and window reset with 2 visible rows, entries are
     * read from the "help" resource as title and text pairs, and a scroller is built for entry 0.
     * mode 0 makes -7 return to the menu; any other mode returns to the game.
     */
    final void openHelp(int mode) {
        scene.menuIndex = 0;
        scene.visibleRows = 2;
        scene.scrollTop = 0;
        helpMode = (byte) mode;
        subState = 3;
        byte[] helpData = scene.readAllResource("help");
        // readStringTable reads from scene.readPos, so the position is reset to 0 first.
        scene.readPos = 0;
        helpEntries = scene.readStringTable(helpData);
        helpScroller = new TextScroller(scene.host, helpEntries[scene.menuIndex][1], false, 40, 84, 88);
        helpScroller.setLinesPerPage(4);
    }

    /**
     * RC4 key schedule: the identity permutation is shuffled with the key bytes repeated
     * cyclically, then both stream indices are reset.
     */
    private void initRc4(byte[] key) {
        for (int i = 0; i < 256; i++)
            rc4State[i] = (byte) i;

        int j = 0;
        for (int k = 0; k < 256; k++) {
            // rc4State holds signed bytes, but the & 0xff on the whole sum still gives the correct
            // index modulo 256.
            j = j + rc4State[k] + key[k % key.length] & 0xff;
            byte tmp = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = tmp;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Hashes the platform-default bytes of s, starting from the last byte: hash = hash * 147 ^
     * byte. For the one-byte "A" (65): 147 * 147 = 21609 = 0x5469, and 0x5469 ^ 0x41 = 0x5428 =
     * 21544.
     */
    private static final int hashString(String s) {
        byte[] bytes = s.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception ignored) {
            return hash;
        }
    }

    /**
     * Returns 0 until runState reaches 1, then the real clock.
     */
    public static long getTimeMillis() {
        if (runState >= 1)
            return System.currentTimeMillis();
        else
            return 0L;
    }

    /**
     * Returns null until runState reaches 1. A given class resolves the path on its own terms;
     * with no class, the path is made absolute and loaded through the String class.
     */
    public static InputStream openResource(Class resourceClass, String path) {
        if (runState >= 1) {
            if (resourceClass != null)
                return resourceClass.getResourceAsStream(path);
            if (!path.startsWith("/"))
                path = "/" + path;
            return "".getClass().getResourceAsStream(path);
        } else {
            return null;
        }
    }

    /**
     * Subtracts 1 from each char, then XORs it with its index, since subtraction binds before ^.
     * For example, "12" gives (49 - 1) ^ 0 = 48 and (50 - 1) ^ 1 = 48, so the result is "00".
     */
    private String decodeString(String s) {
        char[] chars = new char[s.length()];
        s.getChars(0, s.length(), chars, 0);
        int i = '\0';
        for (int j = 0; j < chars.length; j++)
            chars[j] = (char) (chars[j] - 1 ^ i++);

        return new String(chars);
    }

    /**
     * RC4 output stage: XORs k bytes of input from offset i into output from offset j. The
     * permutation and both indices carry over between calls, so successive calls continue one
     * keystream.
     */
    private void rc4Crypt(byte[] input, int i, byte[] output, int j, int k) {
        int l = rc4I;
        int i1 = rc4J;
        for (int j1 = 0; j1 < k; j1++) {
            l = l + 1 & 0xff;
            i1 = i1 + rc4State[l] & 0xff;
            byte tmp = rc4State[l];
            rc4State[l] = rc4State[i1];
            rc4State[i1] = tmp;
            output[j + j1] = (byte) (input[i + j1] ^ rc4State[rc4State[l] + rc4State[i1] & 0xff]);
        }

        rc4I = l;
        rc4J = i1;
    }

    /**
     * Loads the standard SHA-1 starting values and clears the counters. It also allocates the
     * 64-byte block buffer and the 80-word schedule, which finishSha1 releases.
     */
    private final void initSha1() {
        sha1H0 = 0x67452301;
        sha1H1 = 0xefcdab89;
        sha1H2 = 0x98badcfe;
        sha1H3 = 0x10325476;
        sha1H4 = 0;
        byteCount = 0L;
        bufferLength = 0;
        sha1H4 = 0xc3d2e1f0;
        buffer = new byte[64];
        words = new int[80];
    }

    /**
     * Writes j big-endian: 0x01020304 becomes the bytes 1, 2, 3, 4 at dest[i..i+3].
     */
    private static void writeInt32(byte[] dest, int i, int j) {
        dest[i] = (byte) (j >>> 24);
        dest[i + 1] = (byte) (j >>> 16);
        dest[i + 2] = (byte) (j >>> 8);
        dest[i + 3] = (byte) j;
    }

    /**
     * SHA-1 compression of the 64 bytes at block[i]: 16 big-endian words are expanded to 80, then
     * run through four 20-round stages. The two subtracted constants are the standard third and
     * fourth stage constants, 0x8F1BBCDC and 0xCA62C1D6, written as negative ints.
     */
    private void processSha1Block(byte[] block, int i) {
        int[] w = words;
        int j = 0;
        for (; j < 16; j++) {
            // The first byte needs no mask because shifting left by 24 pushes its sign-extension
            // bits out: -1 << 24 is 0xFF000000.
            w[j] = block[i] << 24 | (block[i + 1] & 0xff) << 16 | (block[i + 2] & 0xff) << 8 | block[i + 3] & 0xff;
            i += 4;
        }

        for (j = 16; j < 80; j++) {
            int k = w[j - 3] ^ w[j - 8] ^ w[j - 14] ^ w[j - 16];
            // A rotate left by one bit, done as two shifts OR-ed together.
            w[j] = k << 1 | k >>> 31;
        }

        int l = sha1H0;
        int i1 = sha1H1;
        int j1 = sha1H2;
        int k1 = sha1H3;
        int l1 = sha1H4;
        for (j = 0; j < 20; j++) {
            int i2 = (l << 5 | l >>> 27) + (i1 & j1 | ~i1 & k1) + l1 + w[j] + 0x5a827999;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = i2;
        }

        for (; j < 40; j++) {
            int j2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + w[j] + 0x6ed9eba1;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = j2;
        }

        for (; j < 60; j++) {
            int k2 = (l << 5 | l >>> 27) + (i1 & j1 | i1 & k1 | j1 & k1) + l1 + w[j] - 0x70e44324;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = k2;
        }

        for (; j < 80; j++) {
            int l2 = (l << 5 | l >>> 27) + (i1 ^ j1 ^ k1) + l1 + w[j] - 0x359d3e2a;
            l1 = k1;
            k1 = j1;
            j1 = i1 << 30 | i1 >>> 2;
            i1 = l;
            l = l2;
        }

        sha1H0 += l;
        sha1H1 += i1;
        sha1H2 += j1;
        sha1H3 += k1;
        sha1H4 += l1;
        // Despite its name, byteCount counts message bits, 512 per 64-byte block.
        byteCount += 512L;
    }

    /**
     * Pads and finishes the hash, then writes the five 32-bit words big-endian into out at i.
     * Because buffer and words are released, a second call skips the padding and writes the same
     * digest again.
     */
    private final void finishSha1(byte[] out, int i) {
        byte[] pad = buffer;
        if (pad != null) {
            int j = bufferLength;
            // Total message length in bits: 512 per processed block plus 8 per buffered byte.
            long l = byteCount + (j << 3);
            pad[j++] = -128;
            // Once the 0x80 marker is added, more than 56 bytes leaves no room for the 8-byte
            // length. For example, 56 buffered bytes become 57, which forces an extra all-padding
            // block, while 55 bytes fit in one block.
            if (j > 56) {
                for (; j < 64; j++)
                    pad[j] = 0;

                processSha1Block(pad, 0);
                j = 0;
            }
            for (; j < 56; j++)
                pad[j] = 0;

            // The 64-bit bit count is written as two big-endian words at offsets 56 and 60.
            writeInt32(pad, 56, (int) (l >> 32));
            writeInt32(pad, 60, (int) l);
            processSha1Block(pad, 0);
            buffer = null;
            words = null;
        }
        writeInt32(out, i, sha1H0);
        writeInt32(out, i + 4, sha1H1);
        writeInt32(out, i + 8, sha1H2);
        writeInt32(out, i + 12, sha1H3);
        writeInt32(out, i + 16, sha1H4);
    }

    private final byte[] sha1Digest() {
        byte[] digest = new byte[20];
        finishSha1(digest, 0);
        return digest;
    }

    /**
     * Adds j bytes of input from offset i. A partly filled buffer is completed and hashed first,
     * whole blocks are then hashed straight from input, and the remainder is buffered. For
     * example, decryptData's 7 header bytes followed by a 16-byte key leave 23 bytes buffered.
     */
    private final void updateSha1(byte[] input, int i, int j) {
        if (bufferLength > 0) {
            int k = 64 - bufferLength;
            if (j >= k) {
                System.arraycopy(input, i, buffer, bufferLength, k);
                processSha1Block(buffer, 0);
                bufferLength = 0;
                i += k;
                j -= k;
            }
        }
        for (; j >= 64; j -= 64) {
            processSha1Block(input, i);
            i += 64;
        }

        System.arraycopy(input, i, buffer, bufferLength, j);
        bufferLength += j;
    }

    public static Displayable getCurrentDisplayable() {
        // Returns null before runState reaches 1, even when a displayable is current.
        if (Display.getDisplay(midletInstance).getCurrent() == null)
            return null;
        if (runState < 1)
            return null;
        else
            return Display.getDisplay(midletInstance).getCurrent();
    }

    private void markRunning() {
        runState++;
    }

    /**
     * Reads a big-endian int, masking every byte so none is sign-extended.
     */
    private static int readInt32(byte[] src, int i) {
        return (src[i] & 0xff) << 24 | (src[i + 1] & 0xff) << 16 | (src[i + 2] & 0xff) << 8 | src[i + 3] & 0xff;
    }

    // Verifies the SHA-1 tag and RC4-decrypts the embedded blob.
    private byte[] decryptData(byte[] key, byte[] input) {
        int i = input.length;
        // 36 bytes is the smallest accepted blob: an 8-byte header, 8 bytes of length words and a
        // 20-byte tag.
        if (i < 36 || input[0] != headerByte)
            throw new IllegalArgumentException();
        initSha1();
        // The RC4 key is the SHA-1 digest of header bytes 1 to 7 followed by the caller's key.
        updateSha1(input, 1, 7);
        updateSha1(key, 0, key.length);
        initRc4(sha1Digest());
        byte[] plain = new byte[i - 8];
        // Everything after the 8-byte header is decrypted into plain, which is i - 8 bytes long.
        rc4Crypt(input, 8, plain, 0, i - 8);
        initSha1();
        updateSha1(input, 0, 8);
        // The tag covers the 8 header bytes plus the plaintext except its last 20 bytes, which
        // hold the expected digest. Any mismatch throws.
        updateSha1(plain, 0, i - 28);
        byte[] digest = sha1Digest();
        for (int j = 0; j < 20; j++)
            if (digest[j] != plain[i - 28 + j])
                throw new IllegalArgumentException();

        // The first plaintext word gives the result length, and the second must be -1. The payload
        // starts at plaintext offset 8 and is i - 36 bytes long.
        int k = readInt32(plain, 0);
        int l = readInt32(plain, 4);
        byte[] result = new byte[k];
        if (l == -1) {
            System.arraycopy(plain, 8, result, 0, i - 36);
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings, placed in the first and second
     * halves, and decrypts data with it. Any failure yields null.
     */
    private byte[] loadEncryptedData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("782b832?").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("34b71=85").getBytes(), 0, key, 8, 8);
            return decryptData(key, data);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The first 80 decrypted bytes become the 20 strings entries, each the decimal text of a
     * big-endian int; for example, the bytes 0, 0, 1, 0 give "256". The bytes from offset 80 form
     * the splash image. Any failure, including a null result from loadEncryptedData, destroys the
     * midlet.
     */
    private void loadResources() {
        try {
            data = loadEncryptedData();
            int i = 0;
            for (int j = 0; j < strings.length; j++) {
                strings[j] = (new StringBuffer()).append("").append((data[i] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | data[i + 3] & 0xff).toString();
                i += 4;
            }

            splashLogo = Image.createImage(data, 80, data.length - 80);
            // Releases the blob once it is decoded. A second call would find data null and fail.
            data = null;
            if (splashLogo == null)
                midletInstance.notifyDestroyed();
        } catch (Exception ignored) {
            data = null;
            midletInstance.notifyDestroyed();
        }
    }

    /**
     * Draws text in black at four one-pixel offsets, then in white on top, giving an outlined
     * label anchored at its top-left.
     */
    private static final void drawWhiteOutlinedText(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Asks the midlet to build and show the game-role canvas. run calls this only after
     * markRunning has raised runState.
     */
    public void switchToGameCanvas() throws Exception {
        ((MainMidlet) midletInstance).recreateCanvas();
        ((MainMidlet) midletInstance).resumeCanvas();
    }

    private void tick() {
    }

    /**
     * Splash-role constructor: 64 ms frames up to 2048 ms of shown time. Resources are decrypted
     * before the canvas becomes current, so the first paint can draw splashLogo. If decryption
     * fails, the midlet is destroyed instead.
     */
    public GameCanvas(MIDlet midlet, int i) {
        frameMillis = 64;
        frameLimit = 2048L;
        clock = 0L;
        midletInstance = midlet;
        loadResources();
        setFullScreenMode(true);
        Display.getDisplay(midletInstance).setCurrent(this);
    }

    /**
     * Starts run() on a new thread, the same way startLoop does.
     */
    public void startThread() {
        (new Thread(this)).start();
    }

    public static boolean checkIntegrity0() {
        // True when integrityKey1 differs from the hash of strings[1] minus clock. After a full
        // splash, clock is 2048, so the stored value is compared with that hash less 2048.
        return integrityKey1 != hashString(strings[1]) - clock;
    }

    public static boolean checkIntegrity1() {
        // The same check for strings[14] against integrityKey14.
        return integrityKey14 != hashString(strings[14]) - clock;
    }

    public static boolean checkIntegrity2() {
        // The same check for strings[10] against integrityKey10.
        return integrityKey10 != hashString(strings[10]) - clock;
    }

    public boolean soundOn;
    /**
     * 0 until the music prompt is answered, then 1, which turns on the end-of-frame playback
     * update.
     */
    private byte musicPromptAnswered;
    MusicPlayer musicPlayer;
    boolean musicActive;
    private boolean inOptions;
    byte[] volumeBars;
    Image[] pageImages;
    Image[] menuImages;
    /**
     * Filled from the record store. saveFlags[0] decides whether a save exists and what the menu's
     * first two items do.
     */
    byte[] saveFlags;
    /**
     * 0 for a new game and 1 for continue. startLoading turns it into GameLoader mode 0 or 3.
     */
    byte saveSlot;
    /**
     * Frames spent on the loading screen, counted up to 81 and shown against 80 on the progress
     * bar.
     */
    byte loadingTick;
    byte tipIndex;
    String[] tips;
    /**
     * A single wait in ms that replaces the next frame's normal sleep; the loop resets it to 0.
     */
    int oneOffDelay;
    short timer;
    String dialogText;
    private String[] aboutLines;
    /**
     * The state replaced by the pause in hideNotify: the scene's state during play, or 60 in the
     * menu.
     */
    int savedState;
    private byte poundKeyCount;
    private int splashStep;
    private int splashStepCount;
    private Image sloganImage;
    private Image[] titleImages;
    private byte menuIndex;
    private String[] menuItems;
    private boolean blinkOn;
    private byte[] keyBuffer;
    private byte[] cheatCode;
    private boolean cheatDone;
    private byte helpMode;
    /**
     * Help table: [n][0] is an entry's title in the list, and [n][1] is the text its scroller
     * shows.
     */
    private String[][] helpEntries;
    /**
     * Twenty entries: loadResources fills each with decimal text, and early splash paints run
     * decodeString over them. The integrity checks hash entries 1, 10 and 14.
     */
    private static String[] strings = new String[20];
    // Encrypted blob holding the string table and the splash image.
    private static byte[] data = new byte[]{
            2, 107, -77, -71, -34, 127, -7, -33, -88, 74, -4, -75, 35, -94, -48, -7, 4, -99, 94, -74,
            -50, 7, -6, 43, 94, 34, 24, 2, -124, -1, 37, 9, 116, 71, -109, 60, 11, 1, -78, -55,
            110, -61, -19, -63, 11, 66, 10, -26, 49, 93, -29, 101, -4, 81, -15, 13, -95, 9, 78, 1,
            -125, -6, 78, -20, 59, 23, 60, 113, -61, 70, -126, -111, -103, 47, 45, 39, -11, -62, -91, -70,
            52, -62, 122, 22, 60, 26, 111, -126, -60, -89, 46, 52, -98, 51, 122, 118, 126, -56, 19, 43,
            -38, 102, -16, 97, 89, 4, -2, 126, -82, -42, -69, -21, -25, -75, -126, 75, 103, -55, 28, -69,
            -18, -105, -41, -39, -60, -1, -48, -59, -42, 125, -26, -36, 1, -15, 34, -78, 81, 96, 93, 3,
            17, 30, 50, -87, -24, -22, 65, 90, -43, -9, 59, 29, 119, 80, 70, 94, 47, -110, -19, 77,
            38, -10, 94, 18, 62, 66, -97, -10, 79, 8, -126, -114, -54, -19, 68, -29, -52, -78, -114, 124,
            32, 67, -122, 92, -115, 87, -13, 47, -57, 26, -95, -32, 99, 93, -42, -77, 110, -113, 75, -72,
            107, -97, 56, -100, 122, 60, 81, -32, 101, 126, 91, 43, 123, 93, -9, -28, 55, -94, 13, -35,
            -31, -41, 12, 68, 38, -40, -33, -95, -84, -126, -7, 76, 19, -104, 116, 66, 82, 40, 10, 119,
            -113, 15, -24, -39, -68, 96, 26, 92, 9, 89, -76, -63, -12, -127, -44, 26, 79, 57, -41, 100,
            -88, 93, -104, 0, 67, -26, -100, 104, 114, 11, 109, -67, -56, -112, 40, -10, -20, -118, -17, 10,
            124, 5, -61, -5, 99, -104, -75, 126, 5, 47, -88, 69, -97, 78, 38, 9, 26, -115, 93, -100,
            -61, -22, -2, 83, 5, -8, 60, 67, 3, -107, 18, -114, 61, -20, 17, 37, -113, -38, -72, -86,
            94, -70, 24, -124, -31, 96, 49, -115, -99, -118, -27, 124, -18, -74, -26, 124, 113, 98, -36, -24,
            42, -23, 115, 65, 11, -57, 53, -119, -12, 74, -60, 15, -53, 21, -57, 96, -4, -25, -36, -127,
            -87, 66, 68, 59, -115, 79, 52, -35, -28, 126, 113, -32, -97, -19, 3, 93, -56, -58, 38, -84,
            -52, 91, -116, 79, 117, -7, 127, 74, 78, -116, -53, 99, 45, 99, 68, 126, -19, -12, 120, 28,
            -19, -45, 88, 13, -59, 102, -37, 85, 23, 39, -8, -83, 30, 88, 51, 42, -110, 39, 16, 25,
            110, 28, 35, 32, -31, -48, -16, 92, 2, -3, 32, -51, 35, -87, -128, -102, 47, -18, -63, -105,
            -31, -19, -123, -114, 67, -80, 32, 77, 30, 2, 120, 22, 32, -109, 35, 112, -62, 74, -23, -56,
            97, -28, -60, -98, -84, -117, -57, -79, -127, 30, 74, -118, 46, 96, -101, 105, -76, 101, 62, -126,
            -34, 97, -27, -9, -56, 93, -58, 20, -19, 24, 32, -99, -69, -98, -56, -56, -11, -101, 11, -34,
            19, 67, 84, -122, -84, -48, -72, 20, -15, 52, -31, -13, 125, -88, -70, 82, 67, -69, 91, -73,
            27, 46, 114, -2, 22, 121, 125, 96, 12, 0, 97, 23, 48, 50, 124, -90, 37, -17, -11, 6,
            -119, -86, 92, -71, -114, 25, -6, 28, -121, -78, -61, -59, 72, -19, 45, 27, -92, 124, 36, 110,
            25, -28, -31, 86, 83, -31, -60, -125, 99, -20, 108, 90, -107, 17, -28, -63, 37, 43, -74, 88,
            109, 21, -25, -53, 84, -51, -45, 104, 54, -29, -120, 12, 38, 115, 34, 42, -126, -123, -61, 102,
            32, 84, -64, -87, 15, 51, -20, -101, -36, -86, 6, -82, -13, -109, -116, -50, 26, -82, -50, 57,
            71, -45, 87, -76, 114, 65, 65, -49, 6, -29, 103, 123, -75, -64, -24, 101, -68, -31, 32, -58,
            -126, -40, 31, -76, -100, 70, 51, -47, 38, -108, 35, 20, 34, -24, 22, 71, -63, 102, -94, -127,
            19, -91, 98, 25, -128, -34, 31, 21, 23, 100, 18, -97, 8, 48, -62, -125, -98, -72, 93, -74,
            50, -37, -5, 12, 17, 0, 110, -50, 63, -76, -12, -39, 38, 78, 29, -74, 4, -120, -20, 110,
            -22, 25, -97, 85, -92, -88, 96, -100, -74, -18, -47, 40, 92, 90, -102, -1, 113, -107, 39, 60,
            -68, 61, -68, -27, 20, 39, -47, -62, -70, 100, 39, -109, -48, 17, 65, -14, 58, -47, 16, -69,
            50, -116, -57, -86, -86, 120, 29, -104, -65, -99, 110, -94, -92, 5, 124, -58, -35, -46, 87, -110,
            -92, 93, 93, -99, 127, -67, 61, -109, 72, 24, -119, -46, 14, -90, -7, -117, 110, -112, 98, -51,
            -121, 71, 65, 74, 89, 31, 116, 1, -54, -67, -67, -125, 3, 109, -31, 26, 18, -30, 69, -28,
            8, -44, -26, 49, 32, 80, -66, -8, -9, -3, -15, 116, -96, -85, 81, 123, -38, 77, 43, -117,
            -99, -20, -85, -88, -23, -23, 9, -109, -79, -53, -68, -26, -62, 125, 101, -83, 0, -24, -73, -106,
            40, 23, 90, -93, -65, 123, -45, -112, 111, -11, 52, -14, 121, -85, 55, -64, 44, 100, 1, -18,
            -64, 28, 101, -22, -45, 108, -92, -41, 94, 23, 28, -63, 27, -59, -13, 92, 53, 22, 105, 32,
            94, 116, 14, -116, -110, -96, -64, -112, -91, -88, -54, 121, -16, -91, -82, -52, 28, 50, -6, -69,
            112, 91, 90, -89, 115, -9, -48, 41, -40, -10, 110, -119, -50, -46, -93, 95, 79, -109, -56, -14,
            38, 68, -2, -21, 93, 59, 83, -115, 96, -110, -61, 116, -70, -27, -36, 126, -59, -96, 110, 85,
            -27, -64, -35, -79, -63, -72, 63, -104, -47, -29, 63, -124, -70, -68, -83, 85, 77, 0, -27, -68,
            -114, 33, 125, 84, 64, -61, -88, 28, 46, -56, 7, -32, 6, -93, -52, 93, -13, -29, 72, -24,
            86, -98, 41, 68, 85, -75, 16, -68, -116, -68, -55, -103, -116, 23, -54, -50, -18, -67, -56, -30,
            -45, 108, -37, 116, -29, -123, 61, 72, 86, 10, 3, -32, 108, -124, -48, -15, 107, -38, 112, 120,
            26, 57, 97, 118, 6, 41, 25, 5, -72, 75, -79, -125, 34, 83, 112, -72, 59, -9, 87, -59,
            90, -41, 38, 36, -106, 118, -104, 79, 79, -47, -122, 59, 125, -118, -110, 6, -81, 125, -92, -71,
            -44, -74, -9, 118, 16, 25, 115, -29, 104, -100, 65, 51, -80, 126, 0, 23, -80, 61, -98, 10,
            64, 11, -15, 25, -125, 37, -88, -96, 17, -3, -25, -61, -58, -110, 89, 75, -67, -62, -36, 91,
            -65, -126, -85, 105, 49, 99, 71, -58, -57, -1, -22, 33, 67, -80, 61, -115, 112, -126, -81, -85,
            -20, -8, 105, 22, -13, -68, -104, -74, -24, -116, 48, -113, -13, -42, 82, 10, -112, 16, 61, -93,
            -46, 72, 62, -53, 11, 110, -103, 101, 94, -111, -95, -11, 37, -44, 0, -106, -109, -120, -85, 58,
            -43, 96, 49, 14, -128, -52, 6, -11, -52, 87, -32, 117, -95, 67, 81, 74, -68, 80, 76, 53,
            -43, -82, 30, 30, 37, 102, -21, -96, 95, -74, 65, -39, -20, -111, 15, -31, -96, -71, 122, -20,
            73, -125, 20, -59, 53, -58, -15, 55, -89, 126, 11, 45, -95, -49, 115, 104, 10, 84, 21, -2,
            52, -10, 19, -86, 86, 104, 91, 81, -6, -22, 104, 24, 96, -17, -48, -13, 69, -93, 24, 47,
            73, -48, -21, 5, 106, -86, 8, -127, 44, -7, -10, -43, 101, 88, -30, -23, -97, -111, -1, 31,
            -67, 61, 102, -79, -67, 30, 75, -99, 21, -107, -54, -104, -34, 118, 52, 69, -61, -10, -3, -103,
            -128, 95, 34, 20, -35, -30, -88, -126, -94, -50, -115, -88, 5, -2, 111, 124, -59, 46, 41, -96,
            -34, -79, 79, 52, -10, 11, 74, 85, 45, 102, 21, -7, -54, -67, -126, 121, 17, 105, 123, -20,
            -99, 102, 66, -117, 91, -12, 62, 15, 64, -91, 97, -19, -23, -89, 67, -73, 120, -18, -128, 85,
            -124, -50, 38, 58, 23, -3, -28, -100, -66, -89, -57, 117, -43, 33, -80, -17, 39, -7, -29, -44,
            69, 12, -126, 30, -20, 103, -76, -52, 49, 108, 32, 60, -32, 102, 46, -42, 98, -40, 95, -25,
            61, 70, -68, -54, -101, 106, -123, 87, 111, 51, -47, 114, -46, -92, 112, 104, -85, -127, -73, 46,
            -120, 44, 18, -94, -115, 7, 65, 54, -26, -85, -30, -56, -111, -101, -7, -11, 75, 17, -15, 25,
            -40, -44, -46, 109, 67, 76, -98, -3, 97, 93, 103, -77, 117, -59, -116, 9, 29, 127, 78, 57,
            81, 115, 13, -61, 71, -113, -71, 30, 41, -13, 95, 63, 36, -38, -76, -11, 61, 108, 92, -103,
            42, 5, -101, -20, 47, -15, -113, 51, 117, 105, 84, -11, 62, -31, 33, 79, -17, -5, -25, 118,
            -65, 32, 28, 17, 58, -29, 25, -128, 26, -117, -112, -127, -122, -103, 98, 119, -55, 96, 50, -67,
            12, -35, -37, -2, 9, -4, 108, 99, -19, 25, 47, 73, 81, 45, 7, 97, -35, -73, -108, -11,
            -101, -55, 21, -64, 115, -17, -81, -75, -75, 116, 112, -49, 10, 88, 6, -83, -25, -120, 97, -56,
            -58, 40, 119, -82, -127, -90, 43, 126, 14, 58, -2, -77, -43, 56, -112, -45, -116, -116, -18, 16,
            70, 69, -14, 113, 94, -97, -78, -27, 102, -127, -95, -43, 105, -28, 124, 112, 99, -85, -121, 5,
            -52, -107, 123, -47, -3, 120, -1, 31, 126, -7, -35, 29, -76, 72, -117, -25, -42, 48, 40, -10,
            -102, 7, -100, -82, 109, -26, 33, 103, -63, 100, 17, -120, -5, 104, 117, -57, 92, -47, -100, 120,
            84, -2, 3, 31, 35, 7, 87, -105, -117, -51, -85, 26, 107, -51, -117, -29, -31, 84, -6, 40,
            -112, -112, 125, 39, -98, 123, -69, 125, 51, -54, -2, 68, 95, 44, 9, 103, -72, 32, 41, 9,
            114, -71, -128, -96, 28, 112, -26, -7, -93, 45, -29, -77, 37, -70, -77, -122, -5, 56, 95, -121,
            -69, -102, 32, 124, 70, -14, 39, -17, 105, 63, 97, -40, -52, 96, -59, -96, -14, -7, -111, -105,
            -104, -86, 95, -78, -51, 96, -95, -42, 36, -82, 61, -94, 14, 63, -80, 11, 102, -72, 115, 65,
            -101, 29, 79, 100, -22, 30, 112, -103, -81, 65, 72, -90, 112, 56, -88, -12, -30, -127, 71, 29,
            31, 117, 44, -108, -78, -29, 104, -18, -67, -126, 29, 17, 22, -74, 81, 11, 76, 28, -44, -122,
            -54, -35, -55, -24, 93, 7, 94, 76, 74, -48, -12, -18, 40, 33, -93, 51, -104, -101, 37, -113,
            81, -40, -111, -123, -68, -100, -18, -116, 32, -116, -52, 77, 26, -117, 94, -92, -97, -97, 97, 27,
            39, -94, 54, -14, 45, -15, -109, -69, 116, -21, 40, 122, -94, 31, 21, 56, 12, 16, 84, -12,
            109, 39, -41, 71, -116, -67, -122, 125, 21, 58, 12, 103, 110, 87, -4, -103, -94, 117, -19, -118,
            22, 41, -57, 97, 89, -88, -57, -86, 1, 9, -26, -101, -46, 77, -42, 96, -106, -52, 87, 109,
            125, 21, 18, -98, -10, -35, 17, 4, 22, -53, -122, -5, -28, -66, 61, -92, 26, -16, 112, -110,
            -104, -69, -8, -110, -116, 80, -94, 123, 6, 65, 118, -64, 41, 54, 14, -19, -58, 77, 121, 101,
            -86, 67, 119, 45, 46, 48, 24, 24, 21, 86, 0, 90, 92, -86, 70, 66, -118, 91, -112, -87,
            16, 54, 79, -77, 86, -97, 62, -104, -74, -91, 82, -5, -74, 71, -69, 100, 109, -41, 48, 5,
            111, -94, 41, -57, 92, 97, 99, -17, 11, -43, 113, -22, -1, 61, -42, -97, 38, -36, 30, 48,
            -6, 111, -89, 121, -107, 65, -67, -96, 85, 113, 122, -4, 127, 47, -33, 116, 28, -75, -29, -65,
            -106, -37, -51, -55, -1, 116, 65, -58, -62, 80, 96, -85, 37, 13, 41, -37, 77, -78, -67, -92,
            -19, 63, 34, 47, -7, -15, -111, -33, 116, 53, 51, -1, 26, -105, 15, 103, -74, -117, 62, -108,
            -55, 68, 71, -29, 82, 55, 25, -115, 100, -53, -73, 22, 27, 14, 66, -128, 16, 5, -85, -116,
            -52, -44, 44, -68, -28, 62, -32, 96, -58, -52, -8, -70, -22, -42, -27, -33, 29, -20, 92, -99,
            -92, -113, -36, -61, 10, -93, -22, 109, 120, -115, -61, -35, 47, -39, -86, 56, 12, 125, -73, -108,
            120, -36, -99, 67, -82, 63, 1, -50, -82, 20, 68, -5, 71, 14, -128, -128, -98, -73, 110, 119,
            -65, -70, -52, -7, 92, -127, 101, 40, -113, -39, 121, -23, 46, 10, -48, 67, 68, -49, -3, -26,
            67, 52, -109, -56, 28, 80, -105, -81, 102, -33, -77, -12, -2, 57, 122, 67, -37, -32, 72, -96,
            -34, 108, -46, -31, 109, -52, 46, -120, -71, 44, -28, 104, -108, 88, 27, -123, 3, 82, 88, -77,
            5, 19, 92, -21, 8, 44, 100, 104, -68, 111, -32, 23, -114, -103, 90, -59, 67, -97, 69, -101,
            -123, -121, 75, 76, -99, 84, -112, -124, -51, -3, -107, 77, 58, -123, 86, -102, -35, 93, 95, -10,
            -93, -34, 0, 45, 68, -92, 23, -91, -28, -40, 34, -81, -45, 71, 40, 0, 85, -54, -29, 39,
            -38, -87, -119, -16, -83, -24, -74, 6, 127, -128, -17, -37, -127, -122, 79, -81, 97, 39, 118, 8,
            -59, 84, 46, -79, 42, -61, -68, -90, 19, 49, 127, -51, -70, -95, -64, 113, 89, -81, -112
    };

    /**
     * How many strings entries the splash paints have decoded, from 0 up to 20.
     */
    private int paintCount = 0;
    private int frameMillis;
    private long frameLimit;
    /**
     * Static splash time in ms. It is subtracted from the hashes in the integrity checks, so its
     * value after the splash (2048) matters to them.
     */
    private static long clock;
    private static MIDlet midletInstance;
    private Image splashLogo;
    /**
     * Required value of the blob's first byte; decryptData rejects any other.
     */
    private byte headerByte = 2;
    /**
     * RC4 permutation, shared by initRc4 and rc4Crypt together with rc4I and rc4J.
     */
    private final byte rc4State[] = new byte[256];
    private int rc4I;
    private int rc4J;
    private int sha1H0;
    private int sha1H1;
    private int sha1H2;
    private int sha1H3;
    private int sha1H4;
    /**
     * SHA-1 bit count for the blocks processed so far.
     */
    private long byteCount;
    /**
     * Bytes currently waiting in buffer, always below 64 between calls.
     */
    private int bufferLength;
    private byte buffer[];
    private int words[];
    /**
     * 0 in the splash role, 1 after markRunning, and 2 after the first hide that follows. Resource
     * access, getTimeMillis, getCurrentDisplayable and the choice of branch in paint and run all
     * test it.
     */
    private static int runState = 0;
    private static int integrityKey0 = -270746416;
    private static long integrityKey1 = 19526;
    private static int integrityKey2 = -241097232;
    private static long integrityKey3 = -779149751;
    private static int integrityKey4 = 1851350372;
    private static long integrityKey5 = 466603744;
    private static int integrityKey6 = 19526;
    private static long integrityKey7 = -1484669029;
    private static int integrityKey8 = -1995975674;
    private static long integrityKey9 = -1923310813;
    private static int integrityKey10 = -1634347204;
    private static long integrityKey11 = 1465531816;
    private static int integrityKey12 = -1634563036;
    private static long integrityKey13 = -1634563036;
    private static int integrityKey14 = -50743010;
    private static long integrityKey15 = -278977838;
    private static int integrityKey16 = -1923310813;
    private static long integrityKey17 = 883862494;
    private static int integrityKey18 = -126577053;
    private static long integrityKey19 = 3169520;
    /**
     * Set on every paint and read by fillScreen and the loop, so it holds the Graphics of the
     * latest paint.
     */
    private static Graphics currentGraphics;
    private static DirectGraphics directGraphics;
    private MainMidlet appHost;
    private GameScene scene;
    private TextScroller helpScroller;
    /**
     * Main state machine: 0 splash images, 10 and 11 lead to the menu, 12 music prompt, 20
     * overwrite confirmation, 21 loading, 30 in game, 60 menu, 98 pause, 9999 error.
     */
    public int state;
    /**
     * Page within the menu state: 0 main menu, 2 about, 3 help, 5 exit confirmation.
     */
    private int subState;
    private boolean exitRequested;
    /**
     * Static and shared by every instance. It is set on key press and cleared on release or once a
     * key is handled.
     */
    public static boolean keyPending;
    private static boolean keyCache;
    /**
     * The most recent key code, after the digit-to-direction mapping in keyPressed.
     */
    private static int lastKey;
    int frameDelay;
    private String message;
    /**
     * System face, plain style, small size (0, 0, 8), set on every game-role paint.
     */
    private static Font font = Font.getFont(0, 0, 8);
    /**
     * Shared by every randomInt call.
     */
    private static Random random = new Random();
    Image logoImage;
}
