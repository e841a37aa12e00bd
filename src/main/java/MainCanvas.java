/*
 * Full-screen canvas that passes visibility, key, pointer, command, size and tick callbacks to the
 * static Game class. When orientation is locked, rotated records whether the screen has the wrong
 * shape. It is computed at construction and again on every size change. While rotated and
 * Game.state is not 4, key presses are dropped, ticks stop from state 5 up, and paint shows only
 * the centred message.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends Canvas
  implements Runnable, CommandListener
{
  public static boolean orientationLocked;
  public static boolean invertOrientation;
  /**
   * Shared by all instances. With invertOrientation false, a 320 by 240 screen sets it and a 240
   * by 320 screen clears it; equal sides never set it in either mode.
   */
  public static boolean rotated;

  public MainCanvas()
  {
    setFullScreenMode(true);
    if (orientationLocked)
      if (invertOrientation)
      {
        if (getWidth() < getHeight())
          rotated = true;
        else
          rotated = false;
      }
      else if (getWidth() > getHeight())
        rotated = true;
      else
        rotated = false;
  }

  public final void hideNotify()
  {
    if (!Game.ignoreVisibility)
      Game.pause(true);
  }

  public final void showNotify()
  {
    if (!Game.ignoreVisibility)
      Game.resume();
  }

  public final void keyPressed(int key)
  {
    // Only presses are filtered here; releases always reach Game, so a key held while the screen
    // turns still gets its release.
    if ((orientationLocked) && (rotated) && (Game.state != 4))
      return;
    Game.handleKey(key, true);
  }

  public final void keyReleased(int key)
  {
    Game.handleKey(key, false);
  }

  public static void launchUrl(MIDlet app, String url)
  {
    try
    {
      app.platformRequest(url);
      // Any exception from platformRequest also closes the MIDlet; otherwise keepAfterRequest
      // chooses between requesting state 10 and exiting.
      if (Game.keepAfterRequest)
      {
        Game.requestState = 10;
      }
      else
        app.notifyDestroyed();
    }
    catch (Exception ex)
    {
      app.notifyDestroyed();
    }
  }

  public final void run()
  {
    if ((!orientationLocked) || (!rotated) || ((rotated) && (Game.state < 5)))
      Game.tick();
  }

  public final void paint(Graphics g)
  {
    // While the screen has the wrong orientation only the centred message is drawn
    if ((orientationLocked) && (rotated) && (Game.state != 4))
    {
      int width = getWidth();
      int height = getHeight();
      // With double buffering the message is drawn into Game's buffer and paint still falls
      // through to Game.draw(g); without it the message goes straight to g and paint returns.
      Graphics gGame = Game.doubleBuffered ? Game.bufferGraphics : g;

      gGame.setColor(0);
      gGame.setClip(0, 0, width, height);
      gGame.fillRect(0, 0, width, height);
      if (Game.messageLines != null)
      {
        int middle = height >> 1;
        int lh = Game.font.getLineHeight();
        // Starts the block half its line count above the centre: height 320 and four lines of 16
        // pixels give yDraw = 160 - 32 = 128.
        int yDraw = middle - (Game.messageLines[1].length >> 1) * lh;

        for (int i = 0; i < Game.messageLines[1].length; i++)
        {
          // Each line is centred on width >> 1.
          Game.font.drawChars(gGame, Game.messageLines[0], Game.messageLines[1][i], Game.messageLines[2][i], width >> 1, yDraw, 0, 0, width, height, Graphics.HCENTER | Graphics.TOP);
          yDraw += lh;
        }
      }

      if (!Game.doubleBuffered)
        return;
    }
    Game.draw(g);
  }

  public final void commandAction(Command cmd, Displayable d)
  {
    Game.handleCommand(cmd);
  }

  public final void sizeChanged(int w, int h)
  {
    if (orientationLocked)
    {
      if (invertOrientation)
      {
        if (w < h)
          rotated = true;
        else
          rotated = false;
      }
      else if (w > h)
        rotated = true;
      else {
        rotated = false;
      }
      // In state 4 every size change re-shows the rotate prompt, whatever the new shape, and the
      // game is not paused.
      if (Game.state == 4)
      {
        Game.resize(w, h);
        Game.showMessage(Game.rotatePrompt, "", Game.rotateFont);
      }
      else
      {
        Game.resize(w, h);
        // Entering the wrong shape pauses and leaving it resumes; both calls still honour
        // Game.ignoreVisibility.
        if (rotated)
          hideNotify();
        else
          showNotify();
      }
    }
    else
    {
      Game.resize(w, h);
    }
  }

  public final void pointerDragged(int x, int y)
  {
    if ((orientationLocked) && (rotated))
    {
      if (Game.state != 4)
        return;
    }
  }
  public final void pointerPressed(int x, int y) {
    if ((orientationLocked) && (rotated))
    {
      if (Game.state != 4)
        return;
    }
  }
  public final void pointerReleased(int x, int y) {
    // Lifting the pointer reports a release of key 0, whatever the orientation.
    if (Game.releaseOnPointer)
      Game.handleKey(0, false);
  }

  static
  {
    orientationLocked = true;
    invertOrientation = false;
    rotated = false;
  }
}
