/*
 * The game's static state and its answers to the canvas: pause, keys, ticks, drawing, commands,
 * the rotate message, the dialog box, and the shipped index tables and strings.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
{
  static MainMIDlet midlet;
  static MainCanvas canvas;
  static TextFont font;
  static TextFont rotateFont;
  static String rotatePrompt;
  /**
   * The wrapped message: [0] its characters, [1] each line's start, [2] each line's length.
   */
  static char[][] messageLines;
  /**
   * 4 the rotate prompt, 5 and up play, 10 play after a link was opened; requestState is the
   * state the next tick applies, -1 for none.
   */
  static int state;
  static int requestState = -1;
  /**
   * In play: 1 a dialog is open, 24 the player has control, 8 or anything else a scripted scene.
   */
  static int mode = 8;
  static boolean paused;
  static boolean ignoreVisibility;
  static boolean keepAfterRequest;
  static boolean doubleBuffered;
  static boolean releaseOnPointer;
  static int screenWidth;
  static int screenHeight;
  static int centerX;
  static int centerY;
  static Image buffer;
  static Graphics bufferGraphics;
  /**
   * Ticks since the running script command began.
   */
  static int scriptTimer;
  /**
   * Animation count of each sprite type.
   */
  static int[] animationCounts;
  /**
   * Direction of the held arrow, -1 when none is held.
   */
  static int walkDirection = -1;
  /**
   * The open dialog's wrapped text, font, box and frame width.
   */
  static char[][] dialogLines;
  static TextFont dialogFont;
  static int dialogX;
  static int dialogY;
  static int dialogWidth;
  static int dialogHeight;
  static int dialogBorder;

  static void startPlay()
  {
    Stage.load(0);
    state = 5;
    setMode(8);
  }

  static void setMode(int newMode)
  {
    mode = newMode;
  }

  static void pause(boolean pause)
  {
    paused = pause;
  }

  static void resume()
  {
    paused = false;
  }

  static void resize(int w, int h)
  {
    screenWidth = w;
    screenHeight = h;
    centerX = w >> 1;
    centerY = h >> 1;
    if (doubleBuffered)
    {
      buffer = Image.createImage(w, h);
      bufferGraphics = buffer.getGraphics();
    }
  }

  static void handleKey(int key, boolean pressed)
  {
    if (!pressed)
    {
      walkDirection = -1;
      return;
    }
    if (state == 4)
    {
      startPlay();
      return;
    }
    int action = key == 0 ? 0 : canvas.getGameAction(key);
    if ((mode == 1) && (action == Canvas.FIRE))
    {
      Stage.dialogActive = false;
      setMode(8);
    }
    else if ((mode == 24) && (!Stage.player.locked))
    {
      int direction = action == Canvas.UP ? 0 : action == Canvas.RIGHT ? 1 : action == Canvas.DOWN ? 2 : action == Canvas.LEFT ? 3 : -1;
      if (direction >= 0)
        Stage.player.direction = (byte) (walkDirection = direction);
    }
  }

  static void tick()
  {
    if (paused)
      return;
    if (requestState >= 0)
    {
      state = requestState;
      requestState = -1;
    }
    scriptTimer++;
    if (state < 5)
      return;
    Sprite p = Stage.player;
    if ((walkDirection >= 0) && (mode == 24) && (!p.locked) && (!p.moving()))
    {
      // One tile toward the held arrow, if it stays on the map
      int dx = walkDirection == 1 ? 1 : walkDirection == 3 ? -1 : 0;
      int dy = walkDirection == 2 ? 1 : walkDirection == 0 ? -1 : 0;
      int x = p.posX / 24 + dx;
      int y = p.posY / 24 + dy;
      if ((x >= 0) && (y >= 0) && (x < Stage.mapWidth) && (y < Stage.mapHeight))
      {
        p.setAction(1);
        p.startMove(dx, dy);
      }
    }
    Stage.update();
    Stage.runScript();
  }

  static void draw(Graphics g)
  {
    Graphics d = doubleBuffered ? bufferGraphics : g;
    // Rotated in play with double buffering, the canvas has already drawn the message
    if ((!doubleBuffered) || (!MainCanvas.orientationLocked) || (!MainCanvas.rotated) || (state == 4))
    {
      if (state == 4)
      {
        d.setClip(0, 0, screenWidth, screenHeight);
        d.setColor(0);
        d.fillRect(0, 0, screenWidth, screenHeight);
        drawLines(d, messageLines, rotateFont, screenWidth >> 1, (screenHeight >> 1) - (messageLines[1].length >> 1) * rotateFont.getLineHeight(), 0, 0, screenWidth, screenHeight, Graphics.HCENTER | Graphics.TOP);
      }
      else if (state >= 5)
      {
        Stage.draw(d);
        if (Stage.dialogActive)
        {
          d.setColor(0xFFFFFF);
          d.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
          int b = dialogBorder;
          d.setColor(0x000060);
          d.fillRect(dialogX + b, dialogY + b, dialogWidth - 2 * b, dialogHeight - 2 * b);
          drawLines(d, dialogLines, dialogFont, dialogX + b + 2, dialogY + b, dialogX + b, dialogY + b, dialogWidth - 2 * b, dialogHeight - 2 * b, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    if (doubleBuffered)
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  private static void drawLines(Graphics g, char[][] lines, TextFont f, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor)
  {
    for (int i = 0; i < lines[1].length; i++)
      f.drawChars(g, lines[0], lines[1][i], lines[2][i], x, y + i * f.getLineHeight(), clipX, clipY, clipW, clipH, anchor);
  }

  static void handleCommand(Command cmd)
  {
    if (cmd.getCommandType() == Command.EXIT)
    {
      midlet.destroyApp(true);
      midlet.notifyDestroyed();
      return;
    }
    MainCanvas.launchUrl(midlet, midlet.getAppProperty("MIDlet-Info-URL"));
    // launchUrl either requested state 10 or destroyed the MIDlet
    if (requestState != 10)
      midlet.destroyApp(true);
  }

  static void showMessage(String text, String more, TextFont f)
  {
    messageLines = wrap(text + more, f, screenWidth);
  }

  static void showDialog(String text, String title, TextFont f, int x, int y, int w, int h, int border)
  {
    dialogLines = wrap(title == null ? text : title + "\n" + text, f, w - 2 * border - 4);
    dialogFont = f;
    dialogX = x;
    dialogY = y;
    dialogWidth = w;
    dialogHeight = h;
    dialogBorder = border;
  }

  // Breaks text at '\n' and, where a line grows wider than width, at its last space
  static char[][] wrap(String text, TextFont f, int width)
  {
    char[] c = text.toCharArray();
    StringBuffer starts = new StringBuffer();
    StringBuffer lengths = new StringBuffer();
    for (int start = 0, end; start < c.length; start = end + 1)
    {
      int space = -1;
      for (end = start; (end < c.length) && (c[end] != '\n'); end++)
      {
        if (c[end] == ' ')
          space = end;
        if ((f.charsWidth(c, start, end + 1 - start) > width) && (space > start))
        {
          end = space;
          break;
        }
      }
      starts.append((char) start);
      lengths.append((char) (end - start));
    }
    return new char[][] { c, starts.toString().toCharArray(), lengths.toString().toCharArray() };
  }

  static int[] loadIndex(int id)
  {
    try
    {
      DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/" + id));
      int[] table = new int[in.readShort()];
      for (int i = 0; i < table.length; i++)
        table[i] = in.readInt();
      return table;
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex.toString());
    }
  }

  // The string at byte offset entry of the string data
  static String loadString(int entry)
  {
    try
    {
      DataInputStream in = new DataInputStream(Game.class.getResourceAsStream("/text"));
      in.skipBytes(entry);
      return in.readUTF();
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex.toString());
    }
  }
}
