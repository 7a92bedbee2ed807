import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JourneyToJungle extends MIDlet {

    private MainCanvas canvas;
    private Timer timer;
    public boolean gamestart;

    public void startApp() {
        try {
            // The timer first fires 4000 ms after start and then every 20000 ms; pauseApp cancels
            // it, and every startApp call, including each resume, schedules a new one.
            timer = new Timer();
            timer.schedule(new TickTask(this, Display.getDisplay(this)), 4000, 20000);
            // The gamestart guard means a resume after pauseApp keeps the existing canvas and
            // thread instead of building a second one.
            if (!gamestart) {
                canvas = new MainCanvas(this);
                Display.getDisplay(this).setCurrent(canvas);
                gamestart = true;
                canvas.thread.start();
            }
        } catch (Exception ex) {
        }
    }

    protected void pauseApp() {
        try {
            // State 11 is moved to 6 and music stops; state 16 keeps its state but marks the stage
            // paused.
            if (GameState.state == 11) {
                GameState.state = 6;
                canvas.stopMusic();
            }
            if (GameState.state == 16) {
                canvas.stage.paused = true;
                canvas.stopMusic();
            }
            timer.cancel();
        } catch (Exception ex) {
        }
    }

    protected void destroyApp(boolean arg0) {
        // Only the reference is cleared here; the canvas thread is not interrupted.
        canvas.thread = null;
    }
}
