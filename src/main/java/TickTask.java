/*
 * Timer task the midlet schedules; its constructor keeps neither argument.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public final class TickTask extends TimerTask {

    public TickTask(JourneyToJungle midlet, Display display) {
    }

    public void run() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
