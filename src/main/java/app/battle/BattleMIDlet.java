package app.battle;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: creates the canvas and makes it current. */
public class BattleMIDlet extends MIDlet {
  private Painter painter;

  protected void startApp() {
    // startApp runs again after every resume; the canvas and its loop thread are made only once.
    if (painter == null) {
      painter = new Painter(this);
    }
    Display.getDisplay(this).setCurrent(painter);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
