/*
 * The level in play: its map, sprites, camera, screen effects and dialog flag, and the runner
 * that applies the level's script one ScriptReader at a time. A tile is 24 pixels.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class Stage
{
  /**
   * The level's actors; the first is the player.
   */
  public static Sprite[] sprites;
  public static Sprite player;
  public static Sprite leader;
  /**
   * Sprites spawned by the script, in the order they were made.
   */
  public static Vector scriptSprites;
  /**
   * One row per level index: actor id to index in sprites.
   */
  public static int[][] spriteSlots;
  /**
   * Map size in tiles.
   */
  public static int mapWidth;
  public static int mapHeight;
  /**
   * Top left of the view in map pixels, and where a timed move takes it in cameraFrames ticks.
   */
  public static int cameraX;
  public static int cameraY;
  public static int cameraTargetX;
  public static int cameraTargetY;
  public static int cameraFrames;
  public static boolean cameraLock;
  public static boolean boundsEnabled;
  public static int boundLeft;
  public static int boundTop;
  public static int boundRight;
  public static int boundBottom;
  public static boolean shaking;
  public static boolean effectsDisabled;
  public static boolean dialogActive;
  public static int offsetX;
  public static int offsetY;
  /**
   * Transition 0 closes black bands from top and bottom, 1 opens them. transitionSize is each
   * band's height and transitionTotal the closed height, both in 8-bit fixed point pixels.
   */
  public static int transitionMode;
  public static int transitionSize;
  public static int transitionTotal;
  public static int transitionStep;
  public static boolean transitionActive;
  /**
   * The level's commands, the next one to run, and the one that runs now.
   */
  static byte[][] script;
  static int scriptIndex;
  static ScriptReader command;
  private static final Random random = new Random();

  public static void load(int level)
  {
    try
    {
      DataInputStream in = new DataInputStream(Stage.class.getResourceAsStream("/level" + level));
      mapWidth = in.readShort();
      mapHeight = in.readShort();
      Game.animationCounts = new int[in.read()];
      for (int i = 0; i < Game.animationCounts.length; i++)
        Game.animationCounts[i] = in.read();
      sprites = new Sprite[in.read()];
      spriteSlots = new int[1][sprites.length];
      for (int i = 0; i < sprites.length; i++)
      {
        sprites[i] = createSprite(in.read(), in.readShort() * 24, in.readShort() * 24, i);
        sprites[i].visible = true;
        spriteSlots[0][i] = i;
      }
      player = sprites[0];
      script = new byte[in.readShort()][];
      for (int i = 0; i < script.length; i++)
      {
        script[i] = new byte[in.read()];
        in.readFully(script[i]);
      }
    }
    catch (IOException ex)
    {
      throw new RuntimeException(ex.toString());
    }
    scriptSprites = null;
    scriptIndex = cameraX = cameraY = cameraFrames = offsetX = offsetY = 0;
    command = null;
    boundsEnabled = cameraLock = shaking = effectsDisabled = transitionActive = dialogActive = false;
  }

  public static Sprite createSprite(int type, int x, int y, int id)
  {
    Sprite sprite = new Sprite();
    sprite.type = type;
    sprite.id = id;
    sprite.setPosition(x, y);
    return sprite;
  }

  public static void scrollBy(int dx, int dy)
  {
    cameraX = clamp(cameraX + dx, boundsEnabled ? boundLeft : 0, (boundsEnabled ? boundRight : mapWidth * 24) - Game.screenWidth);
    cameraY = clamp(cameraY + dy, boundsEnabled ? boundTop : 0, (boundsEnabled ? boundBottom : mapHeight * 24) - Game.screenHeight);
  }

  private static int clamp(int value, int min, int max)
  {
    value = value > max ? max : value;
    return value < min ? min : value;
  }

  public static void centerOn(Sprite sprite)
  {
    scrollBy(sprite.posX - Game.centerX - cameraX, sprite.posY - Game.centerY - cameraY);
  }

  public static void startTransition(int mode)
  {
    transitionMode = mode;
    transitionSize = mode == 0 ? 0 : transitionTotal;
  }

  public static void resetEffects()
  {
    shaking = false;
    offsetX = offsetY = 0;
    transitionActive = false;
  }

  // Level actors first, then the script's sprites
  private static int spriteCount()
  {
    return sprites.length + (scriptSprites == null ? 0 : scriptSprites.size());
  }

  private static Sprite sprite(int i)
  {
    return i < sprites.length ? sprites[i] : (Sprite) scriptSprites.elementAt(i - sprites.length);
  }

  public static void update()
  {
    for (int i = 0; i < spriteCount(); i++)
      sprite(i).update();
    if (cameraFrames > 0)
    {
      scrollBy((cameraTargetX - cameraX) / cameraFrames, (cameraTargetY - cameraY) / cameraFrames);
      if (--cameraFrames == 0)
        player.cameraWait = false;
    }
    else if ((Game.mode == 24) && (!cameraLock))
      centerOn(player);
    if (transitionActive)
    {
      if (transitionMode == 0)
        transitionSize = Math.min(transitionSize + transitionStep, transitionTotal);
      else if ((transitionSize -= transitionStep) <= 0)
      {
        transitionSize = 0;
        transitionActive = false;
      }
    }
  }

  // Makes the level's commands in turn, as many in one tick as finish at once
  static void runScript()
  {
    while ((command == null) || (finished(command)))
    {
      command = null;
      if (scriptIndex == script.length)
        return;
      Game.scriptTimer = 0;
      command = new ScriptReader(script[scriptIndex++], -1, 0);
    }
  }

  private static boolean finished(ScriptReader c)
  {
    switch (c.opcode)
    {
      case 2:
        // A walk holds until its sprite has arrived, then stands it on the target tile
        if (c.args == null)
          return true;
        if (c.current.moving())
          return false;
        c.current.setPosition(c.args[0] * 24, c.args[1] * 24);
        break;
      case 4:
        return (c.args == null) || (!player.cameraWait);
      case 16:
        return transitionMode == 0 ? transitionSize >= transitionTotal : !transitionActive;
      case 17:
      case 21:
      case 24:
        return (c.args == null) || (Game.scriptTimer >= c.args[0]);
      case 18:
        return !dialogActive;
      case 20:
        if ((c.args != null) && (c.current != null))
          c.current.speed = c.args[0];
        break;
    }
    return true;
  }

  public static void draw(Graphics g)
  {
    int w = Game.screenWidth;
    int h = Game.screenHeight;
    int x = -cameraX;
    int y = -cameraY;
    if (!effectsDisabled)
    {
      // A shake moves the picture up to 3 pixels each way
      x += offsetX + (shaking ? random.nextInt(7) - 3 : 0);
      y += offsetY + (shaking ? random.nextInt(7) - 3 : 0);
    }
    g.setClip(0, 0, w, h);
    g.setColor(0);
    g.fillRect(0, 0, w, h);
    g.setColor(0x3C7830);
    g.fillRect(x, y, mapWidth * 24, mapHeight * 24);
    g.setColor(0x2E5C25);
    for (int i = 0; i <= mapWidth; i++)
      g.drawLine(x + i * 24, y, x + i * 24, y + mapHeight * 24);
    for (int i = 0; i <= mapHeight; i++)
      g.drawLine(x, y + i * 24, x + mapWidth * 24, y + i * 24);
    // Layer 0 first, then the rest
    for (int pass = 0; pass < 2; pass++)
      for (int i = 0; i < spriteCount(); i++)
      {
        Sprite s = sprite(i);
        if ((s.visible) && ((s.layer == 0) == (pass == 0)))
        {
          g.setColor(s == player ? 0xF0D040 : 0xC04040);
          g.fillRect(x + s.posX, y + s.posY, 24, 24);
        }
      }
    if ((transitionActive) && (!effectsDisabled))
    {
      int band = transitionSize >> 8;
      g.setColor(0);
      g.fillRect(0, 0, w, band);
      g.fillRect(0, h - band, w, band);
    }
  }
}
