/*
 * Runs a four-lane rhythm game on a 240x320 screen as a scene state machine. update advances the
 * scene held in sceneState (logo, title, options, chart load, play, game over, help, about), and
 * drawFrame paints the matching scene into an offscreen image. Each scene loads its images on
 * entry and nulls them on exit, with System.gc between, so most scene art is held only while its
 * scene is shown. During play, spawnNotes, moveNotes and checkHits run in that order every frame
 * over a shared noteData table fed from the chart that loadNotes reads, and they update the
 * counters the HUD and stats screen draw. Key bits, the music player and the pause and restart
 * flags come from GameBase.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

public class SDO_4 extends GameBase {
    // --- Rendering buffers ---
    private static Image offscreenBuffer;
    private static Graphics offscreenGraphics;

    // --- Scene / state machine ---
    private static int sceneState;
    /**
     * Pause-menu row: 0 restart, 1 title, 2 exit, wrapping in updateSubMenu.
     */
    private static int subMenuIndex;
    /**
     * Set when health falls under 20; the play loop then loads the outro dancer frames and pushes
     * sceneTimer past 25.
     */
    private static boolean peopleReloadPending;

    // --- Title scene images ---
    private static Image logoTop;
    private static Image logoBottom;
    private static Image titleBg;
    private static Image startButton;
    private static Image helpButton;
    private static Image aboutButton;
    private static Image exitButton;
    private static Image star1;
    private static Image star2;
    private static Image helpScreen;
    private static Image aboutScreen;

    // --- Option scene images ---
    private static Image optionBg;
    /**
     * Slots 0..2 are the row highlights; 3 and 4 are the two chart labels chosen by
     * firstChartSelected.
     */
    private static Image[] optionMenuImages = new Image[5];
    /**
     * Only slot 0 is loaded and drawn.
     */
    private static Image[] songImages = new Image[3];

    // --- Game scene images ---
    private static Image[] shineImages = new Image[3];
    /**
     * 0 is the bar frame, 1 the segment drawHealthBar repeats, 2 the extra piece drawn under 20
     * health, 3 the marker whose x follows animFrame.
     */
    private static Image[] barImages = new Image[4];
    /**
     * Holds each arrow image only until its Sprite is built.
     */
    private static Image[] arrowTemp = new Image[3];
    /**
     * 0..3 are drawn as lastHitGrade - 1, 4 beside the combo count, 5 during the intro and 6 in
     * the outro when health is under 20.
     */
    private static Image[] fontImages = new Image[7];
    /**
     * Intro and outro dancer frames indexed by sceneTimer / 5; reloaded from p20x or p30x when the
     * outro starts.
     */
    private static Image[] people10Images = new Image[5];
    /**
     * Five-frame dancer loop for the main phase; each slot is refilled with the next set's frame
     * once it has been shown.
     */
    private static Image[] people00Images = new Image[5];
    /**
     * Digit strip cut out through a clip window: num.png during play with 17-pixel digits,
     * num1.png on the stats screen with 7-pixel digits.
     */
    private static Image numberImages;
    private static Image overImage;

    // --- Background, sub-menu and soft-key images ---
    private static Image gameBg;
    private static Image[] subMenuImages = new Image[6];
    private static Image menuBg;
    private static Image okButton;
    private static Image backButton;

    // --- Frame timer and menu cursor ---
    private static int frameTimer;
    /**
     * The title screen uses 0..3; the option screen keeps it at 1 or 2.
     */
    private static int menuCursor;

    // --- Option settings ---
    private static int songIndex = 0;
    /**
     * Toggled on the option screen; picks both the chart file and the label drawn there.
     */
    private static boolean firstChartSelected = false;

    // --- Arrow / note sprites ---
    private static Sprite[] arrowSprites = new Sprite[2];
    /**
     * Three colour groups of three animation frames each, indexed colour * 3 + frame.
     */
    private static Sprite[] noteSprites = new Sprite[9];

    // --- Timing ---
    private static long startTime;
    /**
     * Time of the previous moveNotes call; starts at 0 and is not reset between rounds.
     */
    private static long lastMoveTime;
    private static long currentTime;

    // --- Note & gameplay ---
    private static long noteDelay = 5400;
    /**
     * Pixels a note rises per frame; noteSpeed * 25 is also the 100 ms gap after which moveNotes
     * adds catch-up distance.
     */
    private static int noteSpeed = 4;
    /**
     * Next chart entry to spawn; counts up to noteCount.
     */
    private static int nextNoteIndex;
    /**
     * Live entries at the front of noteData, at most 30.
     */
    private static int activeNoteCount;
    /**
     * 30 slots of three ints: lane from the chart, colour group and y in pixels; kept in spawn
     * order, oldest first.
     */
    private static int[] noteData = new int[90];
    private static Random random = new Random();

    // --- Animation ---
    private static int animFrame;
    /**
     * Play phase: 0..24 intro, 25 main dance for as long as the round runs, 26..49 outro, 50 moves
     * to game over.
     */
    private static int sceneTimer;
    /**
     * Dancer frame shown from people00Images, 0..4.
     */
    private static int peopleIndex;
    /**
     * Dance set 0..17 whose files feed people00Images.
     */
    private static int peopleSet;

    // --- Match stats ---
    private static int perfectCount;
    private static int goodCount;
    private static int okCount;
    private static int missCount;
    private static int streak;
    private static int bestStreak;
    /**
     * 1 perfect, 2 good, 3 ok, 4 miss, 0 none.
     */
    private static int lastHitGrade;
    /**
     * Lane of the latest hit, 0 when no flash is playing.
     */
    private static int lastLane;
    /**
     * Current shine frame, 0..2.
     */
    private static int flashFrame;
    private static int score;
    /**
     * Starts at 150; once under 20 no more hits are judged and the outro begins.
     */
    private static int health;

    // --- Vertical draw offset ---
    private static int yOffset = 0;

    // --- Note timing data ---
    private static int[] noteTimings = new int[0];
    private static int noteCount;

    /**
     * The buffer matches the 240x320 area that every scene fills and clips to.
     */
    public SDO_4() {
        sceneState = 0; // GAME_BEGIN
        offscreenBuffer = Image.createImage(240, 320);
        offscreenGraphics = offscreenBuffer.getGraphics();
    }

    /**
     * Advances the current scene by one step; a scene change releases the old scene's images and
     * loads the next scene's before sceneState is switched.
     */
    public final void update() {
        switch (sceneState) {
        // The soft-key and pause-menu images load here once and are never released, since later
        // scenes draw them.
        case 0: // GAME_BEGIN — load logo and soft-key images
            loadLogoImages();
            loadMenuImages();
            sceneState = 1;
            break;

        case 1: // GAME_LOGO — show logo for ~20 frames
            ++frameTimer;
            // frameTimer starts at 0, so the logo stays for 21 update calls.
            if (frameTimer > 20) {
                releaseLogoImages();
                frameTimer = 0;
                loadTitleImages();
                System.gc();
                sceneState = 2;
            }
            break;

        case 2: // GAME_TITLE — main menu
            // The cursor wraps: LEFT at 0 goes to 3, RIGHT at 3 goes to 0.
            if ((keyState & 4) != 0) { // LEFT
                if (menuCursor > 0) --menuCursor;
                else menuCursor = 3;
            }
            if ((keyState & 8) != 0) { // RIGHT
                if (menuCursor < 3) ++menuCursor;
                else menuCursor = 0;
            }
            if ((keyState & 1024) != 0 || (keyState & 16) != 0) { // OK / FIRE
                if (menuCursor == 0) { // Start
                    // releaseTitleImages keeps star1 and star2, which the option screen draws.
                    releaseTitleImages();
                    System.gc();
                    loadOptionImages();
                    // The option screen opens on row 1, the chart toggle.
                    menuCursor = 1;
                    sceneState = 3; // GAME_OPTION
                    break;
                }
                if (menuCursor == 1) { // Help
                    sceneState = 7; // GAME_HELP
                    // Help and about pages load on demand and are nulled on leaving, so they take
                    // memory only while shown.
                    try {
                        helpScreen = Image.createImage("/help0.png");
                    } catch (Exception e) {
                        System.out.println("Task_Help Error!" + e);
                    }
                    break;
                }
                if (menuCursor == 2) { // About
                    sceneState = 8; // GAME_ABOUT
                    try {
                        aboutScreen = Image.createImage("/about0.png");
                    } catch (Exception e) {
                        System.out.println("Task_About Error!" + e);
                    }
                    break;
                }
                if (menuCursor == 3) { // Exit
                    notifyDestroyed();
                }
            }
            break;

        case 3: // GAME_OPTION — option screen
            // UP and DOWN move only between rows 1 and 2.
            if ((keyState & 1) != 0) { // UP
                if (menuCursor > 1) --menuCursor;
                else menuCursor = 2;
            }
            if ((keyState & 2) != 0) { // DOWN
                if (menuCursor < 2) ++menuCursor;
                else menuCursor = 1;
            }
            // Left and right both flip the chart choice; if both bits are set in one frame it
            // flips twice and stays unchanged.
            if ((keyState & 8) != 0 && menuCursor == 1) { // Toggle option right
                firstChartSelected = !firstChartSelected;
            }
            if ((keyState & 4) != 0 && menuCursor == 1) { // Toggle option left
                firstChartSelected = !firstChartSelected;
            }
            if ((keyState & 2048) != 0) { // Back key
                releaseOptionImages();
                System.gc();
                loadTitleImages();
                sceneState = 2;
                menuCursor = 0;
            }
            // Only row 2 accepts; the images, chart and music load in scene 10 on the next update.
            if (((keyState & 1024) != 0 || (keyState & 16) != 0) && menuCursor == 2) { // OK
                releaseOptionImages();
                System.gc();
                sceneState = 10; // GAME_LOAD
                menuCursor = 0;
            }
            break;

        case 5: // GAME_PLAY — game loop
            // While paused only the pause menu reads keys, and notes, timers and music stay
            // frozen. Every menu choice leaves the round (restart, title or exit), so a paused
            // round is never resumed.
            if (paused) {
                updateSubMenu();
                break;
            }

            // The song starts on the first unpaused frame after a load or restart, and startTime
            // is taken then so chart times line up with the music.
            if (!soundPlaying) {
                try {
                    player.start();
                } catch (Exception e) {
                    System.out.println("Sound Play!" + e);
                }
                startTime = System.currentTimeMillis();
                soundPlaying = true;
            }

            if ((keyState & 2048) != 0) { // Back key - back to options
                try {
                    player.stop();
                    player.deallocate();
                } catch (Exception e) {
                    System.out.println("Sound Stop!" + e);
                }
                releaseGameImages();
                loadOptionImages();
                menuCursor = 1;
                sceneState = 3;
            }

            // Pausing stops and deallocates the player and clears soundPlaying, so the next
            // round's first frame calls player.start again and retakes startTime.
            if ((keyState & 1024) != 0) { // OK key - pause
                try {
                    player.stop();
                    player.deallocate();
                } catch (Exception e) {
                    System.out.println("Sound Stop!" + e);
                }
                paused = true;
                soundPlaying = false;
            }

            // Read once per frame and shared by spawnNotes and moveNotes.
            currentTime = System.currentTimeMillis();

            // In the intro sceneTimer climbs one per frame; at 25 it holds while the dance loops,
            // and only the ending block below moves it to 26 to start the outro.
            if (sceneTimer < 25) {
                ++sceneTimer;
            } else if (sceneTimer == 25) {
                // animFrame cycles 0..14; it also places barImages[3] and picks the note sprite
                // frame.
                ++animFrame;
                if (animFrame == 15) {
                    animFrame = 0;
                }
                // Every fifth frame the shown dancer frame advances. The slot just left,
                // peopleIndex - 1, is refilled with the same frame of the next set, so the next
                // pass shows the new set without a stall. File numbers are frame + set * 5, padded
                // to three digits: set 2, moving to frame 2, loads slot 1 with 1 + 3 * 5 = 16,
                // /p016.png.
                if (animFrame % 5 == 0) {
                    if (peopleIndex < 4) {
                        ++peopleIndex;
                        try {
                            people00Images[peopleIndex - 1] = null;
                            // Set 17 is the last; its successor is set 0, so those slots load from
                            // p000..p003.
                            if (peopleSet < 17) {
                                if (peopleIndex - 1 + (peopleSet + 1) * 5 < 10) {
                                    people00Images[peopleIndex - 1] = Image.createImage(
                                            "/p00" + (peopleIndex - 1 + (peopleSet + 1) * 5) + ".png");
                                } else {
                                    people00Images[peopleIndex - 1] = Image.createImage(
                                            "/p0" + (peopleIndex - 1 + (peopleSet + 1) * 5) + ".png");
                                }
                            } else if (peopleIndex - 1 < 10) {
                                people00Images[peopleIndex - 1] = Image.createImage(
                                        "/p00" + (peopleIndex - 1) + ".png");
                            } else {
                                people00Images[peopleIndex - 1] = Image.createImage(
                                        "/p0" + (peopleIndex - 1) + ".png");
                            }
                        } catch (Exception e) {
                            System.out.println("Load People Error" + e);
                        }
                    } else {
                        // After frame 4 the loop restarts at frame 0, whose slot already holds the
                        // new set, and slot 4 is loaded for that set now: set 3 gives 4 + 15 = 19,
                        // /p019.png.
                        peopleIndex = 0;
                        if (peopleSet < 17) {
                            ++peopleSet;
                        } else {
                            peopleSet = 0;
                        }
                        try {
                            people00Images[4] = null;
                            if (4 + peopleSet * 5 < 10) {
                                people00Images[4] = Image.createImage(
                                        "/p00" + (4 + peopleSet * 5) + ".png");
                            } else {
                                people00Images[4] = Image.createImage(
                                        "/p0" + (4 + peopleSet * 5) + ".png");
                            }
                        } catch (Exception e) {
                            System.out.println("Load People Error2" + e);
                        }
                    }
                }
            } else if (sceneTimer < 50) {
                ++sceneTimer;
            } else {
                // At 50 the outro is over; play images are freed and the game-over images load
                // before the scene switches.
                releaseGameImages();
                System.gc();
                loadOverImages();
                sceneState = 6; // GAME_OVER
            }

            // Order matters: a note spawned this frame moves at once, and hits are judged on the
            // moved positions. Under 20 health no hits or misses are scored while notes keep
            // moving.
            spawnNotes();
            moveNotes();
            if (health >= 20) {
                checkHits();
            }

            // frameTimer counts up to 7 and then clears both; a later hit replaces the grade
            // without restarting the count.
            if (lastHitGrade > 0) {
                if (frameTimer < 7) {
                    ++frameTimer;
                } else {
                    lastHitGrade = 0;
                    frameTimer = 0;
                }
            }

            if (health < 20) {
                peopleReloadPending = true;
            }

            // Ending: restartRequested comes from GameBase, peopleReloadPending from low health.
            // The music stops, the outro frames load from p20x when health is above 20 and from
            // p30x otherwise, and sceneTimer steps past 25. With health under 20 the flag is set
            // again on each frame, so this block repeats through the outro.
            if (restartRequested || peopleReloadPending) {
                try {
                    player.stop();
                    player.deallocate();
                } catch (Exception e) {
                    System.out.println("Sound Stop!" + e);
                }
                for (int i = 0; i < 5; ++i) {
                    people10Images[i] = null;
                }
                if (health > 20) {
                    try {
                        for (int i = 0; i < 5; ++i) {
                            people10Images[i] = Image.createImage(
                                    "/p20" + i + ".png");
                        }
                    } catch (Exception e) {
                        System.out.println("Create People0 Error!" + e);
                    }
                } else {
                    try {
                        for (int i = 0; i < 5; ++i) {
                            people10Images[i] = Image.createImage(
                                    "/p30" + i + ".png");
                        }
                    } catch (Exception e) {
                        System.out.println("Create People0 Error!" + e);
                    }
                }
                ++sceneTimer;
                restartRequested = false;
                peopleReloadPending = false;
            }
            break;

        case 6: // GAME_OVER
            if ((keyState & 1024) != 0 || (keyState & 16) != 0) {
                releaseOverImages();
                loadOptionImages();
                menuCursor = 1;
                System.gc();
                sceneState = 3;
            }
            break;

        case 7: // GAME_HELP
            if ((keyState & 2048) != 0 || (keyState & 16) != 0) {
                helpScreen = null;
                System.gc();
                sceneState = 2;
            }
            break;

        case 8: // GAME_ABOUT
            if ((keyState & 2048) != 0 || (keyState & 16) != 0) {
                aboutScreen = null;
                System.gc();
                sceneState = 2;
            }
            break;

        case 10: // GAME_LOAD
            // Images load before the chart and music; resetGame then clears the stats and note
            // table, and soundPlaying false makes the first play frame start the song.
            loadGameImages();
            // The option set in GAME_OPTION: true loads "/notes0.bin", false loads "/notes1.bin".
            if (firstChartSelected) {
                loadNotes(0);
            } else {
                loadNotes(1);
            }
            soundPlaying = false;
            loadMusic();
            resetGame();
            System.gc();
            sceneState = 5;
            break;
        }
    }

    /**
     * Copies the frame painted on the previous call to the screen, then paints the current scene
     * into the offscreen buffer for the next call.
     */
    public final void drawFrame(Graphics g) {
        try {
            if (g != null && offscreenBuffer != null) {
                g.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            System.out.println("draw_synch error " + e);
        }

        switch (sceneState) {
        case 1: // Logo screen
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(logoTop, 60, 116, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(logoBottom, 65, 180, Graphics.TOP | Graphics.LEFT);
            break;

        case 5: // Gameplay
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(gameBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(barImages[0], 3, 5, Graphics.TOP | Graphics.LEFT);
            // The marker steps 8 pixels per animFrame, from x 6 to 118.
            offscreenGraphics.drawImage(barImages[3], 6 + animFrame * 8, 5, Graphics.TOP | Graphics.LEFT);

            // Dancer: intro frame sceneTimer / 5 for 0..24, the looping set at 25, outro frame
            // (sceneTimer - 25) / 5 for 26..49.
            if (sceneTimer < 25) {
                offscreenGraphics.drawImage(people10Images[sceneTimer / 5], 145, 145, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(fontImages[5], 35, 130, Graphics.TOP | Graphics.LEFT);
            } else if (sceneTimer == 25) {
                offscreenGraphics.drawImage(people00Images[peopleIndex], 145, 145, Graphics.TOP | Graphics.LEFT);
            } else if (sceneTimer < 50) {
                offscreenGraphics.drawImage(people10Images[(sceneTimer - 25) / 5], 145, 145, Graphics.TOP | Graphics.LEFT);
                if (health < 20) {
                    offscreenGraphics.drawImage(fontImages[6], 35, 130, Graphics.TOP | Graphics.LEFT);
                }
            }

            // A held direction key swaps that lane's receptor to arrowSprites[1]; lanes sit 31
            // pixels apart at x 5, 36, 67 and 98.
            if ((keyState & 4) != 0) { // LEFT pressed
                drawArrow(arrowSprites[1], 1, 5, 18);
            } else {
                drawArrow(arrowSprites[0], 1, 5, 18);
            }
            if ((keyState & 2) != 0) { // DOWN pressed
                drawArrow(arrowSprites[1], 2, 36, 18);
            } else {
                drawArrow(arrowSprites[0], 2, 36, 18);
            }
            if ((keyState & 1) != 0) { // UP pressed
                drawArrow(arrowSprites[1], 3, 67, 18);
            } else {
                drawArrow(arrowSprites[0], 3, 67, 18);
            }
            if ((keyState & 8) != 0) { // RIGHT pressed
                drawArrow(arrowSprites[1], 4, 98, 18);
            } else {
                drawArrow(arrowSprites[0], 4, 98, 18);
            }

            // Grade and combo drawing need health above 20 while checkHits runs from 20, so at
            // exactly 20 a hit still scores but shows no grade.
            if (lastHitGrade > 0 && health > 20) {
                offscreenGraphics.drawImage(fontImages[lastHitGrade - 1], 18, 130, Graphics.TOP | Graphics.LEFT);
            }

            if (lastLane > 0 && health > 20) {
                // The flash sits 22 pixels left of its lane's receptor. flashFrame advances here,
                // in drawing, so the flash lasts three drawn frames.
                offscreenGraphics.drawImage(shineImages[flashFrame],
                        -17 + (lastLane - 1) * 31, -4 + yOffset, Graphics.TOP | Graphics.LEFT);
                if (flashFrame < 2) {
                    ++flashFrame;
                } else {
                    lastLane = 0;
                    flashFrame = 0;
                }
            }

            drawNotes();
            drawHealthBar();
            if (health > 20) {
                drawComboCount();
            }
            drawScore();
            // Paused: the pause menu with the OK soft key; otherwise menuBg takes the left
            // soft-key spot.
            if (paused) {
                drawSubMenu();
                offscreenGraphics.drawImage(okButton, 4, 306, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(backButton, 214, 306, Graphics.TOP | Graphics.LEFT);
            } else {
                offscreenGraphics.drawImage(menuBg, 4, 306, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(backButton, 214, 306, Graphics.TOP | Graphics.LEFT);
            }
            break;

        case 3: // Options
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(optionBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            if (menuCursor == 0) {
                offscreenGraphics.drawImage(optionMenuImages[0], 29, 238, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(star1, 70, 241, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(star2, 205, 241, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 1) {
                offscreenGraphics.drawImage(optionMenuImages[1], 29, 264, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(star1, 70, 267, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.drawImage(star2, 143, 267, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 2) {
                offscreenGraphics.drawImage(optionMenuImages[2], 163, 266, Graphics.TOP | Graphics.LEFT);
            }
            offscreenGraphics.drawImage(songImages[0], 106, 238, Graphics.TOP | Graphics.LEFT);
            // optionMenuImages[3] marks the notes1 chart and [4] the notes0 chart.
            if (!firstChartSelected) {
                offscreenGraphics.drawImage(optionMenuImages[3], 94, 264, Graphics.TOP | Graphics.LEFT);
            } else {
                offscreenGraphics.drawImage(optionMenuImages[4], 94, 264, Graphics.TOP | Graphics.LEFT);
            }
            offscreenGraphics.drawImage(okButton, 4, 306, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(backButton, 214, 306, Graphics.TOP | Graphics.LEFT);
            break;

        case 6: // Game Over
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            // The stats use num1.png, which loadOverImages puts in numberImages.
            offscreenGraphics.drawImage(overImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawStats();
            offscreenGraphics.drawImage(okButton, 4, 306, Graphics.TOP | Graphics.LEFT);
            break;

        // Scenes 0 and 10 draw nothing; each leaves for the next scene within its own update.
        case 0: // GAME_BEGIN
        default:
            break;

        case 2: // Title screen
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(titleBg, 0, 0, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(star1, 74, 247, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(star2, 158, 247, Graphics.TOP | Graphics.LEFT);
            if (menuCursor == 0) {
                offscreenGraphics.drawImage(startButton, 102, 245, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 1) {
                offscreenGraphics.drawImage(helpButton, 102, 245, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 2) {
                offscreenGraphics.drawImage(aboutButton, 102, 245, Graphics.TOP | Graphics.LEFT);
            } else if (menuCursor == 3) {
                offscreenGraphics.drawImage(exitButton, 102, 245, Graphics.TOP | Graphics.LEFT);
            }
            offscreenGraphics.drawImage(okButton, 4, 306, Graphics.TOP | Graphics.LEFT);
            break;

        case 7: // Help
            offscreenGraphics.setColor(255, 255, 255);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(helpScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(backButton, 214, 306, Graphics.TOP | Graphics.LEFT);
            break;

        case 8: // About
            // The about page is drawn over black rather than white.
            offscreenGraphics.setColor(0, 0, 0);
            offscreenGraphics.fillRect(0, 0, 240, 320);
            offscreenGraphics.drawImage(aboutScreen, 0, 0, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.drawImage(backButton, 214, 306, Graphics.TOP | Graphics.LEFT);
            break;
        }
    }

    // --- Image loading/releasing ---

    final void loadLogoImages() {
        try {
            logoTop = Image.createImage("/logo3.png");
            logoBottom = Image.createImage("/logo4.png");
        } catch (Exception e) {
            System.out.println("Task_Begin Error!" + e);
        }
    }

    final void releaseLogoImages() {
        logoTop = null;
        logoBottom = null;
    }

    /**
     * Also reloads star1 and star2, replacing the ones releaseTitleImages left.
     */
    final void loadTitleImages() {
        try {
            titleBg = Image.createImage("/title.png");
            startButton = Image.createImage("/start.png");
            helpButton = Image.createImage("/help.png");
            aboutButton = Image.createImage("/about.png");
            exitButton = Image.createImage("/exit.png");
            star1 = Image.createImage("/star1.png");
            star2 = Image.createImage("/star2.png");
        } catch (Exception e) {
            System.out.println("Task_Logo Error!" + e);
        }
    }

    final void releaseTitleImages() {
        titleBg = null;
        startButton = null;
        helpButton = null;
        aboutButton = null;
        exitButton = null;
    }

    final void loadOptionImages() {
        try {
            optionBg = Image.createImage("/option.png");
            for (int i = 0; i < 5; ++i) {
                optionMenuImages[i] = Image.createImage(
                        "/oMenu" + i + ".png");
            }
            songImages[0] = Image.createImage("/song0.png");
        } catch (Exception e) {
            System.out.println("Task_Title Error!" + e);
        }
    }

    final void releaseOptionImages() {
        optionBg = null;
        for (int i = 0; i < 5; ++i) {
            optionMenuImages[i] = null;
        }
        songImages[0] = null;
    }

    final void loadGameImages() {
        // One try covers the whole set, so a missing file leaves every later image in the list
        // unloaded.
        try {
            for (int i = 0; i < 3; ++i) {
                shineImages[i] = Image.createImage("/shine" + i + ".png");
            }
            for (int i = 0; i < 4; ++i) {
                barImages[i] = Image.createImage("/bar" + i + ".png");
            }
            // The Sprite keeps its image, so the temporary slot is cleared at once.
            for (int i = 0; i < 2; ++i) {
                arrowTemp[i] = Image.createImage("/arrow0" + i + ".png");
                arrowSprites[i] = new Sprite(arrowTemp[i]);
                arrowTemp[i] = null;
            }
            // noteSprites groups: arrow1x fill 0..2, arrow2x 3..5 and arrow3x 6..8.
            for (int i = 0; i < 3; ++i) {
                arrowTemp[i] = Image.createImage("/arrow1" + i + ".png");
                noteSprites[i] = new Sprite(arrowTemp[i]);
                arrowTemp[i] = null;
            }
            for (int i = 0; i < 3; ++i) {
                arrowTemp[i] = Image.createImage("/arrow2" + i + ".png");
                noteSprites[i + 3] = new Sprite(arrowTemp[i]);
                arrowTemp[i] = null;
            }
            for (int i = 0; i < 3; ++i) {
                arrowTemp[i] = Image.createImage("/arrow3" + i + ".png");
                noteSprites[i + 6] = new Sprite(arrowTemp[i]);
                arrowTemp[i] = null;
            }
            for (int i = 0; i < 7; ++i) {
                fontImages[i] = Image.createImage("/font" + i + ".png");
            }
            // Intro frames p100..p104 and the first dance set p000..p004.
            for (int i = 0; i < 5; ++i) {
                people10Images[i] = Image.createImage("/p10" + i + ".png");
                people00Images[i] = Image.createImage("/p00" + i + ".png");
            }
            gameBg = Image.createImage("/bg.png");
            numberImages = Image.createImage("/num.png");
        } catch (Exception e) {
            System.out.println("Task_GameLoad Error!" + e);
        }
    }

    /**
     * Leaves the soft-key and pause-menu images, which other scenes still draw.
     */
    final void releaseGameImages() {
        for (int i = 0; i < 3; ++i) {
            shineImages[i] = null;
        }
        for (int i = 0; i < 4; ++i) {
            barImages[i] = null;
        }
        for (int i = 0; i < 2; ++i) {
            arrowSprites[i] = null;
        }
        for (int i = 0; i < 9; ++i) {
            noteSprites[i] = null;
        }
        for (int i = 0; i < 7; ++i) {
            fontImages[i] = null;
        }
        for (int i = 0; i < 5; ++i) {
            people10Images[i] = null;
            people00Images[i] = null;
        }
        gameBg = null;
        numberImages = null;
    }

    /**
     * Clears stats and the note table for a new round, with health at 150. peopleIndex, peopleSet,
     * startTime and lastMoveTime keep their values; startTime is retaken when the music starts.
     */
    final void resetGame() {
        animFrame = 0;
        sceneTimer = 0;
        frameTimer = 0;
        perfectCount = 0;
        goodCount = 0;
        okCount = 0;
        missCount = 0;
        streak = 0;
        bestStreak = 0;
        lastHitGrade = 0;
        lastLane = 0;
        flashFrame = 0;
        score = 0;
        health = 150;
        paused = false;
        peopleReloadPending = false;
        // Zeroes all 30 three-int slots, the whole 90-int noteData.
        for (int i = 0; i < 30; ++i) {
            noteData[i * 3] = 0;
            noteData[i * 3 + 1] = 0;
            noteData[i * 3 + 2] = 0;
        }
        activeNoteCount = 0;
        nextNoteIndex = 0;
    }

    final void loadOverImages() {
        try {
            // num1.png replaces the in-game digit strip; drawStats cuts 7x11 digits from it.
            numberImages = Image.createImage("/num1.png");
            overImage = Image.createImage("/over.png");
        } catch (Exception e) {
            System.out.println("Load Over Error!" + e);
        }
    }

    final void releaseOverImages() {
        numberImages = null;
        overImage = null;
    }

    // --- Music loading ---

    final void loadMusic() {
        // A name without a leading slash resolves against this class's package; with songIndex 0
        // it is 0.mid.
        try {
            InputStream is = getClass()
                    .getResourceAsStream(songIndex + ".mid");
            // The previous round's player is closed, not only deallocated, before it is replaced.
            if (player != null) {
                player.close();
            }
            // Creates the MIDI player, registers this object for player events and prefetches, so
            // player.start in the play loop has its resources ready.
            player = Manager.createPlayer(is, "audio/midi");
            player.deallocate();
            player.addPlayerListener(this);
            player.prefetch();
            is.close();
        } catch (Exception e) {
            System.out.println("Sound Load Error!" + e);
        }
    }

    // --- Arrow / note rendering ---

    final void drawArrow(Sprite sprite, int lane, int x, int row) {
        // Lanes 1..4 are LEFT, DOWN, UP, RIGHT, drawn with no transform, ROT270, ROT90 and
        // ROT180. A Sprite rotates about its reference pixel, here its top-left, so the
        // +27 offsets bring the rotated image back over the same box. Sprites are shared between
        // lanes, which is why position and transform are set on every call. A lane outside 1..4
        // paints with whatever the last call left. yOffset is 0 throughout this class.
        switch (lane) {
        case 1:
            sprite.setRefPixelPosition(x, row + yOffset);
            sprite.setTransform(Sprite.TRANS_NONE);
            break;
        case 2:
            sprite.setRefPixelPosition(x, row + 27 + yOffset);
            sprite.setTransform(Sprite.TRANS_ROT270);
            break;
        case 3:
            sprite.setRefPixelPosition(x + 27, row + yOffset);
            sprite.setTransform(Sprite.TRANS_ROT90);
            break;
        case 4:
            sprite.setRefPixelPosition(x + 27, row + 27 + yOffset);
            sprite.setTransform(Sprite.TRANS_ROT180);
            break;
        }
        sprite.paint(offscreenGraphics);
    }

    final void spawnNotes() {
        // A note spawns at y = 320 once elapsed play time plus noteDelay (5400 ms) reaches its
        // chart time, that is, 5.4 s ahead of that time. At most one note spawns per frame, and
        // none while noteData's 30 slots are full: the next note waits until one is removed.
        long playTime = currentTime - startTime + noteDelay;
        // The time at index * 2 + 1 is compared and the lane at index * 2 is copied; the colour
        // group comes from random.
        if (nextNoteIndex < noteCount && activeNoteCount < 30 && playTime >= noteTimings[nextNoteIndex * 2 + 1]) {
            noteData[activeNoteCount * 3] = noteTimings[nextNoteIndex * 2];
            noteData[activeNoteCount * 3 + 1] = Math.abs(random.nextInt()) % 3;
            // New notes start at y 320, the bottom edge, and rise toward the receptor row at y 18.
            noteData[activeNoteCount * 3 + 2] = 320;
            ++nextNoteIndex;
            ++activeNoteCount;
        }
    }

    final void moveNotes() {
        // Normally each note rises noteSpeed, 4 pixels. If more than noteSpeed * 25 = 100 ms
        // passed since the last call, it rises 4 + gap / 25 instead: a 200 ms gap gives 4 + 8 = 12
        // pixels.
        if (currentTime - lastMoveTime > noteSpeed * 25) {
            for (int i = 0; i < activeNoteCount; ++i) {
                noteData[i * 3 + 2] -= noteSpeed + (int) (currentTime - lastMoveTime) / 25;
            }
        } else {
            for (int i = 0; i < activeNoteCount; ++i) {
                noteData[i * 3 + 2] -= noteSpeed;
            }
        }
        // Updated on every call, so each gap is measured from the previous frame.
        lastMoveTime = currentTime;
    }

    final void drawNotes() {
        // Each note uses its colour group's sprite at frame animFrame % 3, its lane's x of 5 +
        // (lane - 1) * 31, and its current y.
        for (int i = 0; i < activeNoteCount; ++i) {
            drawArrow(noteSprites[noteData[i * 3 + 1] * 3 + animFrame % 3],
                    noteData[i * 3], 5 + (noteData[i * 3] - 1) * 31, noteData[i * 3 + 2] + yOffset);
        }
    }

    /**
     * Shifts every entry after index down one slot, dropping index. The caller must have at least
     * one active note.
     */
    final void removeNote(int index) {
        for (int i = index + 1; i < activeNoteCount; ++i) {
            noteData[(i - 1) * 3] = noteData[i * 3];
            noteData[(i - 1) * 3 + 1] = noteData[i * 3 + 1];
            noteData[(i - 1) * 3 + 2] = noteData[i * 3 + 2];
        }
        --activeNoteCount;
    }

    // --- Hit detection ---

    final void checkHits() {
        // Judges each live note by y: (4, 36] perfect, (36, 48] good, (48, 60] ok, 4 or less a
        // miss, above 60 nothing. A note in a scoring band counts as hit when its lane's key bit
        // is set this frame.
        int hitZone = 0;
        boolean keyPressed = false;

        for (int i = 0; i < activeNoteCount; ++i) {
            if (noteData[i * 3 + 2] <= 36 && noteData[i * 3 + 2] > 4) {
                hitZone = 1; // PERFECT
            }
            if (noteData[i * 3 + 2] <= 48 && noteData[i * 3 + 2] > 36) {
                hitZone = 2; // GOOD
            }
            if (noteData[i * 3 + 2] <= 60 && noteData[i * 3 + 2] > 48) {
                hitZone = 3; // OK
            }
            if (noteData[i * 3 + 2] <= 4) {
                hitZone = 4; // MISS
            }

            // Only bands 1..3 read keys; a miss needs no key.
            if (hitZone > 0 && hitZone < 4) {
                switch (noteData[i * 3]) {
                case 1:
                    if ((keyState & 4) != 0) { // LEFT
                        keyPressed = true;
                        lastLane = 1;
                    }
                    break;
                case 2:
                    if ((keyState & 2) != 0) { // DOWN
                        keyPressed = true;
                        lastLane = 2;
                    }
                    break;
                case 3:
                    if ((keyState & 1) != 0) { // UP
                        keyPressed = true;
                        lastLane = 3;
                    }
                    break;
                case 4:
                    if ((keyState & 8) != 0) { // RIGHT
                        keyPressed = true;
                        lastLane = 4;
                    }
                    break;
                }

                if (keyPressed) {
                    // Perfect adds 50 score and 2 health, good 40 and 1, each only at health 140
                    // or below, so health peaks at 142; ok adds 20 but costs 2 health at 10 or
                    // above.
                    if (hitZone == 1) { // PERFECT
                        ++perfectCount;
                        ++streak;
                        lastHitGrade = 1;
                        score += 50;
                        if (health <= 140) {
                            health += 2;
                        }
                    }
                    if (hitZone == 2) { // GOOD
                        ++goodCount;
                        ++streak;
                        lastHitGrade = 2;
                        score += 40;
                        if (health <= 140) {
                            ++health;
                        }
                    }
                    if (hitZone == 3) { // OK
                        ++okCount;
                        ++streak;
                        lastHitGrade = 3;
                        score += 20;
                        if (health >= 10) {
                            health -= 2;
                        }
                    }
                    // bestStreak follows every hit, so it also counts a run that no miss ends.
                    if (streak > bestStreak) {
                        bestStreak = streak;
                    }
                    // A hit drops the note that was hit, note i.
                    removeNote(i);
                }
            }

            // A miss resets the streak, costs 20 score floored at 0, and 5 health when health is
            // at least 10.
            if (hitZone == 4) { // MISS
                ++missCount;
                streak = 0;
                lastHitGrade = 4;
                score -= 20;
                if (score < 0) {
                    score = 0;
                }
                if (health >= 10) {
                    health -= 5;
                }
                // The note past the zone is the oldest, index 0: all notes rise alike.
                removeNote(0);
            }

            // Reset for each note so one note's band or key result does not carry to the next.
            hitZone = 0;
            keyPressed = false;
        }
    }

    // --- HUD rendering ---

    final void drawHealthBar() {
        // Draws one barImages[1] segment per 10 points below 150, right to left from x 114: health
        // 100 gives 15 - 10 = 5 segments at 114, 106, 98, 90 and 82. Above 140 none are drawn;
        // under 20 all 13 are drawn plus the barImages[2] piece.
        int filled;
        if (health <= 140 && health >= 20) {
            filled = 15 - health / 10;
            for (int i = 0; i < filled; ++i) {
                offscreenGraphics.drawImage(barImages[1], 114 - 8 * i, 7, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (health < 20) {
            for (int i = 0; i < 13; ++i) {
                offscreenGraphics.drawImage(barImages[1], 114 - 8 * i, 7 + yOffset, Graphics.TOP | Graphics.LEFT);
            }
            offscreenGraphics.drawImage(barImages[2], 5, 7 + yOffset, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Nothing is shown for a streak of 0 or 1. A 17x19 clip shows one digit of the strip, chosen
     * by shifting the strip left digit * 17. The digits drawn are those of streak - 1: streak 11
     * draws 1 at x 46 and 0 at x 66, and streak 5 draws 4 at x 56.
     */
    final void drawComboCount() {
        if (streak > 1) {
            offscreenGraphics.drawImage(fontImages[4], 18, 190, Graphics.TOP | Graphics.LEFT);
            if (streak <= 10) {
                offscreenGraphics.setClip(56, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 56 - (streak - 1) * 17, 210, Graphics.TOP | Graphics.LEFT);
                // The clip is reset to the full screen after each digit so later drawing is not
                // cut off.
                offscreenGraphics.setClip(0, 0, 240, 320);
            } else if (streak <= 100) {
                offscreenGraphics.setClip(46, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 46 - (streak - 1) / 10 * 17, 210, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(66, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 66 - (streak - 1) % 10 * 17, 210, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
            } else {
                offscreenGraphics.setClip(36, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 36 - (streak - 1) / 100 * 17, 210, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(56, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 56 - (streak - 1) % 100 / 10 * 17, 210, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(76, 210, 17, 19);
                offscreenGraphics.drawImage(numberImages, 76 - (streak - 1) % 100 % 10 * 17, 210, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Right-aligned: the ones digit goes at x 220 and each higher digit 17 pixels further left.
     * Score 350 draws 0 at 220, 5 at 203 and 3 at 186.
     */
    final void drawScore() {
        int shift = 0;
        if (score >= 10) {
            int val = score;
            while (val >= 10) {
                offscreenGraphics.setClip(220 - shift * 17, 20 + yOffset, 17, 19);
                offscreenGraphics.drawImage(numberImages, 220 - shift * 17 - val % 10 * 17, 20 + yOffset, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++shift;
            }
            offscreenGraphics.setClip(220 - shift * 17, 20 + yOffset, 17, 19);
            offscreenGraphics.drawImage(numberImages, 220 - shift * 17 - val % 10 * 17, 20 + yOffset, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(220, 20 + yOffset, 17, 19);
            offscreenGraphics.drawImage(numberImages, 220 - score * 17, 20 + yOffset, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Same right-aligned layout as drawScore, with 7x11 digits stepping 8 pixels left from x 176,
     * one row per value: perfect y 37, good 81, ok 125, miss 169, best streak 233, score 257.
     * bestStreak 23 draws 3 at 176 and 2 at 168.
     */
    final void drawStats() {
        int val;
        int i;

        i = 0;
        val = perfectCount;
        if (perfectCount >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 37, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 37, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 37, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 37, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 37, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - perfectCount * 7, 37, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }

        i = 0;
        val = goodCount;
        if (goodCount >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 81, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 81, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 81, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 81, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 81, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - goodCount * 7, 81, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }

        i = 0;
        val = okCount;
        if (okCount >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 125, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 125, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 125, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 125, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 125, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - okCount * 7, 125, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }

        i = 0;
        val = missCount;
        if (missCount >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 169, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 169, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 169, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 169, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 169, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - missCount * 7, 169, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }

        i = 0;
        val = bestStreak;
        if (bestStreak >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 233, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 233, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 233, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 233, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 233, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - bestStreak * 7, 233, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }

        i = 0;
        val = score;
        if (score >= 10) {
            while (val >= 10) {
                offscreenGraphics.setClip(176 - i * 8, 257, 7, 11);
                offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 257, Graphics.TOP | Graphics.LEFT);
                offscreenGraphics.setClip(0, 0, 240, 320);
                val /= 10;
                ++i;
            }
            offscreenGraphics.setClip(176 - i * 8, 257, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - i * 8 - val % 10 * 7, 257, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        } else {
            offscreenGraphics.setClip(176, 257, 7, 11);
            offscreenGraphics.drawImage(numberImages, 176 - score * 7, 257, Graphics.TOP | Graphics.LEFT);
            offscreenGraphics.setClip(0, 0, 240, 320);
        }
    }

    // --- Sub-menu (pause overlay) ---

    final void loadMenuImages() {
        // menu0..menu5 are the pause menu's three rows, each in a normal and a highlighted form.
        try {
            menuBg = Image.createImage("/menu.png");
            okButton = Image.createImage("/ok.png");
            backButton = Image.createImage("/back.png");
            for (int i = 0; i < 6; ++i) {
                subMenuImages[i] = Image.createImage(
                        "/menu" + i + ".png");
            }
        } catch (Exception e) {
            System.out.println("load submenu error!" + e);
        }
    }

    /**
     * Runs instead of the play loop while paused. Back and OK on row 0 both restart the song; row
     * 1 goes to the title with paused still set, which resetGame clears before the next round, and
     * row 2 exits.
     */
    final void updateSubMenu() {
        if ((keyState & 1) != 0) { // UP
            if (subMenuIndex > 0) {
                --subMenuIndex;
            } else {
                subMenuIndex = 2;
            }
        }
        if ((keyState & 2) != 0) { // DOWN
            if (subMenuIndex < 2) {
                ++subMenuIndex;
            } else {
                subMenuIndex = 0;
            }
        }
        if ((keyState & 2048) != 0) { // Back key - restart song
            paused = false;
            subMenuIndex = 0;
            restartRound();
        }
        if ((keyState & 1024) != 0 || (keyState & 16) != 0) { // OK
            if (subMenuIndex == 0) { // Restart song
                paused = false;
                subMenuIndex = 0;
                restartRound();
            } else if (subMenuIndex == 1) { // Back to title
                subMenuIndex = 0;
                // The player was already stopped when the game paused.
                releaseGameImages();
                loadTitleImages();
                sceneState = 2;
            } else if (subMenuIndex == 2) { // Exit
                notifyDestroyed();
            }
        }
    }

    /**
     * Draws all three rows in normal form from the even images, then the highlighted odd image
     * over the selected row.
     */
    final void drawSubMenu() {
        offscreenGraphics.drawImage(subMenuImages[0], 85, 110, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawImage(subMenuImages[2], 77, 140, Graphics.TOP | Graphics.LEFT);
        offscreenGraphics.drawImage(subMenuImages[4], 102, 170, Graphics.TOP | Graphics.LEFT);
        if (subMenuIndex == 0) {
            offscreenGraphics.drawImage(subMenuImages[1], 85, 110, Graphics.TOP | Graphics.LEFT);
        } else if (subMenuIndex == 1) {
            offscreenGraphics.drawImage(subMenuImages[3], 77, 140, Graphics.TOP | Graphics.LEFT);
        } else if (subMenuIndex == 2) {
            offscreenGraphics.drawImage(subMenuImages[5], 102, 170, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Reloads the dancer images and music, then resets the round
    final void restartRound() {
        // The slots are refilled because the outro and the dance loop may have replaced them.
        // soundPlaying is still false from the pause, so the next play frame starts the new player
        // and retakes startTime.
        try {
            for (int i = 0; i < 5; ++i) {
                people10Images[i] = Image.createImage(
                        "/p10" + i + ".png");
                people00Images[i] = Image.createImage(
                        "/p00" + i + ".png");
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        loadMusic();
        resetGame();
    }

    // --- Note loading ---

    void loadNotes(int song) {
        // Reads a big-endian chart: a short note count, then per note a short lane and an int time
        // in ms from the song's start, 6 bytes each. noteCount is set before the entries are read,
        // so a file that ends early leaves the rest of noteTimings at 0; if the count cannot be
        // read, the previous chart stays.
        try {
            DataInputStream dis = new DataInputStream(
                    getClass().getResourceAsStream(
                            "/notes" + song + ".bin"));
            short numNotes = dis.readShort();
            noteTimings = new int[numNotes * 2];
            noteCount = numNotes;
            for (int i = 0; i < numNotes; ++i) {
                noteTimings[i * 2] = dis.readShort();
                noteTimings[i * 2 + 1] = dis.readInt();
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("Load Notes Data Error! " + e);
        }
    }
}
