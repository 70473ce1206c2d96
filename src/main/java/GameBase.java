import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. startApp shows one full-screen Canvas and starts the frame
 * loop: update, then paint through drawFrame, about every 70 ms. Key presses set keyState bits
 * that count for one frame.
 */
public abstract class GameBase extends MIDlet implements Runnable, PlayerListener {
    // --- keyState bits: 1 UP, 2 DOWN, 4 LEFT, 8 RIGHT, 16 FIRE, 1024 left soft key (OK), 2048
    // right soft key (Back) ---
    protected int keyState;
    protected boolean paused;
    protected boolean soundPlaying;
    protected boolean restartRequested;
    protected Player player;

    private Canvas canvas;
    // The running frame loop; clearing it ends that loop after its current frame.
    Thread loop;

    public abstract void update();

    public abstract void drawFrame(Graphics g);

    public void startApp() {
        if (canvas == null) {
            canvas = new Canvas() {
                protected void paint(Graphics g) {
                    drawFrame(g);
                }

                protected void keyPressed(int keyCode) {
                    if (keyCode == -6) { // left soft key
                        keyState |= 1024;
                        return;
                    }
                    if (keyCode == -7) { // right soft key
                        keyState |= 2048;
                        return;
                    }
                    switch (getGameAction(keyCode)) {
                    case UP:
                        keyState |= 1;
                        break;
                    case DOWN:
                        keyState |= 2;
                        break;
                    case LEFT:
                        keyState |= 4;
                        break;
                    case RIGHT:
                        keyState |= 8;
                        break;
                    case FIRE:
                        keyState |= 16;
                        break;
                    }
                }
            };
            canvas.setFullScreenMode(true);
        }
        Display.getDisplay(this).setCurrent(canvas);
        loop = new Thread(this);
        loop.start();
    }

    public void pauseApp() {
        loop = null;
    }

    public void destroyApp(boolean unconditional) {
        loop = null;
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (loop == self) {
            long frameStart = System.currentTimeMillis();
            // Only the keys this frame saw are cleared, so a press during the frame counts next.
            int seen = keyState;
            update();
            canvas.repaint();
            canvas.serviceRepaints();
            keyState &= ~seen;
            long rest = 70 - (System.currentTimeMillis() - frameStart);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    public void playerUpdate(Player p, String event, Object eventData) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            restartRequested = true;
        }
    }
}
