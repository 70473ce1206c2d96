/*
 * Drives SDO_4 frame by frame through MicroEmulator's headless host and checks its scenes, menus,
 * note charts, scoring and song playback by reading its fields through reflection. startGame loads
 * the MIDlet, stops GameBase's own loop and waits for it, so every later update comes from frame
 * on the test thread. frame feeds key codes to the host display, waits for the canvas to set
 * keyState, paints, calls update and clears the keys. toTitle, toRound and playUntil chain frame
 * calls to reach a scene or wait for a condition, and the tests assert on fields named in field
 * calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts SDO_4 in MicroEmulator's headless host, which loads it afresh each time, and presses keys
 * through its canvas as the phone does. Pausing the MIDlet stops GameBase's frame loop, so each
 * test runs the frames itself.
 */
public class SDO_4Test {
    /**
     * GameBase's canvas maps -6 and -7 straight to the OK and Back bits; the other codes count
     * only if the host's getGameAction turns them into the named actions.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;

    private MIDlet game;

    @Before
    public void startGame() throws Exception {
        Headless.main(new String[] {"SDO_4"});
        game = MIDletBridge.getCurrentMIDlet();
        // The thread must be read before pauseApp, which sets loop to null; joining it ensures no
        // frame of GameBase's loop still runs beside the test's frames.
        Thread loop = (Thread) field("loop").get(game);
        MIDletBridge.getMIDletAccess(game).pauseApp();
        loop.join();
    }

    /** Presses the keys, paints, then runs update and clears the keys as GameBase's loop does. */
    private void frame(int... keys) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
        for (int key : keys) {
            display.keyPressed(key);
            // The host hands key events to the canvas on its own thread.
            for (int i = 0; i < 2000 && value("keyState") == 0; ++i) {
                Thread.sleep(1);
            }
        }
        display.repaint();
        display.serviceRepaints();
        game.getClass().getMethod("update").invoke(game);
        // All bits are cleared, not only those seen, so the next frame's wait starts from zero.
        field("keyState").setInt(game, 0);
    }

    private Field field(String name) throws Exception {
        // keyState, loop, player and paused are declared in GameBase, so the search climbs from
        // SDO_4 through its superclasses; a name found in the subclass wins.
        for (Class<?> c = game.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    private int value(String name) throws Exception {
        return field(name).getInt(game);
    }

    private int[] notes() throws Exception {
        return (int[]) field("noteData").get(game);
    }

    private Player player() throws Exception {
        return (Player) field("player").get(game);
    }

    private void toTitle() throws Exception {
        // The logo lasts 20 frames and the next one opens the title, so 22 frames is enough even
        // counting frames GameBase ran before the pause.
        for (int i = 0; i < 22; ++i) {
            frame();
        }
    }

    /** From the start to the first frame of play; notes0 picks the first chart. */
    private void toRound(boolean notes0) throws Exception {
        toTitle();
        // OK on the title, whose cursor starts at 0, opens the options (scene 3); the tests expect
        // RIGHT there to pick the 32-note chart instead of the 36-note one, and DOWN then OK to
        // start loading (scene 10).
        frame(OK);
        if (notes0) {
            frame(RIGHT);
        }
        frame(DOWN);
        frame(OK);
        // Two empty frames take the load into play, scene 5.
        frame();
        frame();
    }

    /** Runs frames without keys, about 100 a second, until done. */
    private void playUntil(Callable<Boolean> done) throws Exception {
        // At most 5000 frames with 10 ms sleeps, so the wait lasts at least 50 s before assertTrue
        // fails the test.
        for (int i = 0; i < 5000 && !done.call(); ++i) {
            frame();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    @Test
    public void logoShowsForTwentyFramesThenTitle() throws Exception {
        frame();
        // The loop may have run a few frames before the pause stopped it.
        for (int shown = value("frameTimer"); shown < 20; ++shown) {
            assertEquals(1, value("sceneState"));
            frame();
        }
        assertEquals(1, value("sceneState"));
        frame();
        assertEquals(2, value("sceneState"));
    }

    @Test
    public void titleMenuWrapsAndPicks() throws Exception {
        toTitle();
        // The cursor wraps over 0 to 3: LEFT from 0 gives 3 and RIGHT from 3 gives 0; two more
        // RIGHTs give 2, which opens scene 8. FIRE picks like OK.
        frame(LEFT);
        assertEquals(3, value("menuCursor"));
        frame(RIGHT);
        assertEquals(0, value("menuCursor"));
        frame(RIGHT);
        frame(RIGHT);
        frame(FIRE);
        assertEquals(8, value("sceneState"));
    }

    @Test
    public void helpAndAboutReturnToTitle() throws Exception {
        toTitle();
        // The cursor keeps its value across scenes: 1 opens scene 7, and after BACK one RIGHT
        // reaches 2, scene 8.
        frame(RIGHT);
        frame(OK);
        assertEquals(7, value("sceneState"));
        frame(BACK);
        assertEquals(2, value("sceneState"));
        frame(RIGHT);
        frame(OK);
        assertEquals(8, value("sceneState"));
        frame(FIRE);
        assertEquals(2, value("sceneState"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        toTitle();
        // Cursor 3 exits, after which the host no longer reports this MIDlet as current.
        frame(LEFT);
        frame(OK);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void optionsMoveFlipReturnAndLoad() throws Exception {
        toTitle();
        frame(OK);
        assertEquals(3, value("sceneState"));
        assertEquals(1, value("menuCursor"));
        frame(UP);
        assertEquals(2, value("menuCursor"));
        frame(DOWN);
        frame(LEFT);
        assertTrue(field("firstChartSelected").getBoolean(game));
        frame(BACK);
        assertEquals(2, value("sceneState"));
        frame(OK);
        frame(DOWN);
        frame(OK);
        assertEquals(10, value("sceneState"));
    }

    @Test
    public void roundLoadsTheChosenChartAndPlaysTheSong() throws Exception {
        toRound(true);
        assertEquals(5, value("sceneState"));
        assertEquals(32, value("noteCount"));
        assertEquals(Player.STARTED, player().getState());
        playUntil(() -> value("activeNoteCount") > 0);
        // noteData takes three ints per note: index 0 is the lane and index 2 the height, starting
        // below 300 and falling as the note rises.
        assertEquals(1, notes()[0]);
        assertTrue(notes()[2] > 300);
        // The note spawns 2.6 s into the song, which has been playing through the speaker.
        assertTrue(player().getMediaTime() > 2000000L);
        // A chart with more notes due at once than noteData's 30 slots: the rest wait for a slot.
        int[] dense = new int[80];
        for (int i = 0; i < 80; i += 2) {
            // Two ints per note with the second left 0, so all 40 notes are due at once; lanes
            // cycle 1, 2, 3, 4, 1.
            dense[i] = 1 + i / 2 % 4;
        }
        field("noteTimings").set(game, dense);
        field("noteCount").setInt(game, 40);
        for (int i = 0; i < 40; ++i) {
            frame();
        }
        assertEquals(30, value("activeNoteCount"));
    }

    @Test
    public void keysGradeNotesByHeight() throws Exception {
        toRound(false);
        assertEquals(36, value("noteCount"));
        // The chart starts with lanes 1 (LEFT), 4, 2 (DOWN) and 3 (UP); notes rise 4 px a frame.
        playUntil(() -> value("activeNoteCount") > 0 && notes()[2] <= 64);
        // UP does not match the lane-1 note, so nothing is graded; LEFT with the note at height 64
        // or less grades OK, giving score 20 and health 148.
        frame(UP);
        assertEquals(0, value("okCount"));
        frame(LEFT);
        assertEquals(1, value("okCount"));
        assertEquals(20, value("score"));
        assertEquals(148, value("health"));
        // The missed note brings score from 20 back to 0, health from 148 to 143 and the streak to
        // 0.
        playUntil(() -> value("missCount") == 1);
        assertEquals(0, value("score"));
        assertEquals(143, value("health"));
        assertEquals(0, value("streak"));
        // Heights 52 or less grade good and 40 or less perfect; since notes move 4 px a frame,
        // playUntil stops within 4 px of each bound. Good plus perfect take score from 0 to 90 and
        // streak to 2.
        playUntil(() -> value("activeNoteCount") > 0 && notes()[2] <= 52);
        frame(DOWN);
        assertEquals(1, value("goodCount"));
        playUntil(() -> value("activeNoteCount") > 0 && notes()[2] <= 40);
        frame(UP);
        assertEquals(1, value("perfectCount"));
        assertEquals(90, value("score"));
        assertEquals(2, value("streak"));
    }

    @Test
    public void songEndShowsGameOverThenOptions() throws Exception {
        toRound(false);
        for (int i = 0; i < 25; ++i) {
            frame();
        }
        ((PlayerListener) game).playerUpdate(player(), PlayerListener.END_OF_MEDIA, null);
        frame();
        assertEquals(5, value("sceneState"));
        playUntil(() -> value("sceneState") == 6);
        frame(FIRE);
        assertEquals(3, value("sceneState"));
    }

    @Test
    public void missesBringHealthBelowTwentyAndEndTheRound() throws Exception {
        toRound(false);
        playUntil(() -> value("sceneState") == 6);
        assertTrue(value("health") < 20);
        // With no key pressed, 27 misses take health below 20 and end the round.
        assertEquals(27, value("missCount"));
    }

    @Test
    public void pauseMenuRestartsLeavesForTitleAndExits() throws Exception {
        toRound(false);
        Player song = player();
        frame(OK);
        assertTrue(field("paused").getBoolean(game));
        assertFalse(song.getState() == Player.STARTED);
        // The pause cursor starts at 1, so UP reaches 2 and DOWN returns to 1, restart: a new
        // Player and a reloaded 36-note chart, playing from the next frame.
        frame(UP);
        assertEquals(2, value("subMenuIndex"));
        frame(DOWN);
        frame(OK);
        assertFalse(field("paused").getBoolean(game));
        assertNotSame(song, player());
        assertEquals(36, value("noteCount"));
        frame();
        assertEquals(Player.STARTED, player().getState());

        frame(OK);
        // BACK closes the pause menu and play resumes.
        frame(BACK);
        assertFalse(field("paused").getBoolean(game));
        frame(OK);
        // DOWN from 1 picks item 2, which returns to the title, scene 2.
        frame(DOWN);
        frame(OK);
        assertEquals(2, value("sceneState"));

        // Same steps as toRound(false), then UP from 1 picks item 0, which exits.
        frame(OK);
        frame(DOWN);
        frame(OK);
        frame();
        frame();
        frame(OK);
        frame(UP);
        frame(OK);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void backDuringPlayStopsTheSongForOptions() throws Exception {
        toRound(false);
        frame(BACK);
        assertEquals(3, value("sceneState"));
        // BACK in play leaves for the options and the song is no longer started.
        assertFalse(player().getState() == Player.STARTED);
    }

    @Test
    public void hitRemovesTheNoteThatWasHit() throws Exception {
        toRound(false);
        playUntil(() -> value("activeNoteCount") > 0);
        // The second note (lane 4, RIGHT) is due 250 ms after the first (lane 1): after this wait
        // it spawns on the next frame, a few pixels behind, and both reach the zone together.
        Thread.sleep(300);
        playUntil(() -> value("activeNoteCount") > 1 && notes()[5] <= 64);
        // Only the lane-4 note is removed: lane 1 stays in slot 0 and slot 1 now holds the lane-2
        // note.
        frame(RIGHT);
        assertEquals(1, value("okCount"));
        assertEquals(1, notes()[0]);
        assertEquals(2, notes()[3]);
    }

    @Test
    public void bestStreakCountsARunThatNoMissEnded() throws Exception {
        toRound(false);
        playUntil(() -> value("activeNoteCount") > 0 && notes()[2] <= 40);
        // A perfect on the first note, before any miss, gives bestStreak 1.
        frame(LEFT);
        assertEquals(1, value("perfectCount"));
        assertEquals(1, value("bestStreak"));
    }
}
