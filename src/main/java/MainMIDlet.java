/*
 * The MIDlet: on its first start it makes the canvas and its Exit and Info commands, hands Game
 * the screen, fonts and rotate prompt, starts play or the prompt, and runs the tick thread until
 * the MIDlet is destroyed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMIDlet extends MIDlet
  implements Runnable
{
  MainCanvas canvas;
  /**
   * Set once the MIDlet is destroyed, by the host, Exit or a link; the tick thread then ends.
   */
  boolean destroyed;
  Thread ticker;

  public void startApp()
  {
    if (canvas != null)
      return;
    canvas = new MainCanvas();
    // Entries 0 to 2 of the string table: the rotate prompt and the labels of Exit and Info
    int[] strings = Game.loadIndex(624427701);
    canvas.addCommand(new Command(Game.loadString(strings[1]), Command.EXIT, 1));
    canvas.addCommand(new Command(Game.loadString(strings[2]), Command.SCREEN, 1));
    canvas.setCommandListener(canvas);
    Game.midlet = this;
    Game.canvas = canvas;
    Game.doubleBuffered = !canvas.isDoubleBuffered();
    Game.releaseOnPointer = canvas.hasPointerEvents();
    Game.resize(canvas.getWidth(), canvas.getHeight());
    // White text in play, yellow for the rotate prompt
    Game.font = new TextFont(0xFFFFFF);
    Game.rotateFont = new TextFont(0xFFFF00);
    Game.rotatePrompt = Game.loadString(strings[0]);
    Game.showMessage(Game.rotatePrompt, "", Game.rotateFont);
    if (MainCanvas.rotated)
      Game.state = 4;
    else
      Game.startPlay();
    Display.getDisplay(this).setCurrent(canvas);
    ticker = new Thread(this);
    ticker.start();
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
    destroyed = true;
  }

  public void run()
  {
    // One tick and one picture about every 50 ms
    while (!destroyed)
    {
      canvas.run();
      canvas.repaint();
      canvas.serviceRepaints();
      try
      {
        Thread.sleep(50);
      }
      catch (InterruptedException ex)
      {
      }
    }
  }
}
