/*
 * Decodes one binary script command per instance and applies it at once to the static Stage and
 * Game state. The constructor reads an opcode byte and then that opcode's operands. Some commands
 * change the stage directly: bounds, camera, sprite flags, transitions and dialogs. Others record
 * the target sprite in current and their parameters in args, so they can finish over later ticks.
 * redrawNeeded marks commands that changed the picture. Sprite ids go through findSprite, which
 * needs levelIndex for ids below 100.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptReader
{
  /**
   * Holds -1 when the data is empty, since read() returns -1 at the end of the stream.
   */
  public int opcode;
  public int stageId = -1;
  /**
   * Row of Stage.spriteSlots used to resolve level actor ids; a negative constructor argument
   * leaves it at -1.
   */
  public int levelIndex = -1;
  public byte[][] frames;
  public int spriteId;
  /**
   * Set to 1 only by commands that changed what is on screen; otherwise it stays 0.
   */
  public int redrawNeeded;
  /**
   * Operands for commands that finish later. For 2 it holds the target tile x and y, for 4 the
   * target kind, for 17, 20, 21 and 24 one value, and for 26 the screen offsets.
   */
  public int[] args;
  /**
   * Sprite the last command acted on; it stays null for commands that take none.
   */
  Sprite current;
  /**
   * String index table, loaded on the first dialog command and shared by every reader.
   */
  private static int[] strings;

  public ScriptReader(byte[] data, int spriteId, int levelIndex)
  {
    this.spriteId = spriteId;
    DataInputStream dis;

    if (levelIndex >= 0)
    {
      this.levelIndex = levelIndex;
    }
    // Every failure inside, including running out of data or a null sprite, is swallowed by the
    // empty catch, so a command just stops partway with the fields set so far.
    try
    {

      dis = new DataInputStream(new ByteArrayInputStream(data));
      // One opcode byte followed by its operands; positions are in hundredths of a tile
      opcode = dis.read();
      switch (opcode)
      {
        case 0:
          int xStart = dis.readShort();
          int yStart = dis.readShort();
          int xEnd = dis.readShort();
          int yEnd = dis.readShort();
          // Operands are left, top, right and bottom in hundredths of a tile. *24/100 turns them
          // into pixels, so 250 becomes 60.
          Stage.boundsEnabled = true;


          Stage.boundLeft = xStart * 24 / 100;
          Stage.boundTop = yStart * 24 / 100;
          Stage.boundRight = xEnd * 24 / 100;
          Stage.boundBottom = yEnd * 24 / 100;

          // Left and top are floored at 0; right and bottom are capped at the map size in pixels,
          // 24 per tile.
          Stage.boundTop = Stage.boundTop < 0 ? 0 : Stage.boundTop;
          Stage.boundLeft = Stage.boundLeft < 0 ? 0 : Stage.boundLeft;
          Stage.boundRight = Stage.boundRight > Stage.mapWidth * 24 ? Stage.mapWidth * 24 : Stage.boundRight;
          Stage.boundBottom = Stage.boundBottom > Stage.mapHeight * 24 ? Stage.mapHeight * 24 : Stage.boundBottom;

          redrawNeeded = 1;
          break;
        case 1:
          Stage.boundsEnabled = false;
          Stage.cameraLock = false;
          redrawNeeded = 1;
          break;
        case 2:
        {
          // Operands are a teleport flag, a sprite id, and a target x and y in hundredths of a
          // tile.
          boolean teleport = dis.readBoolean();
          int id = dis.readShort();
          xStart = dis.readShort();
          yStart = dis.readShort();
          current = findSprite(id);
          current.scripted = true;
          Game.scriptTimer = 0;
          if (teleport)
          {
            current.setPosition(xStart * 24 / 100, yStart * 24 / 100);
            redrawNeeded = 1;
          }
          else
          {
            this.args = new int[2];
            // A walk keeps its target in whole tiles: 350 becomes 3.
            args[0] = xStart / 100;
            args[1] = yStart / 100;

            // The absolute values are taken so the sign comes only from which side of the target
            // the sprite stands on.
            int dx = Math.abs(dis.readShort());
            int dy = Math.abs(dis.readShort());
            int direction = 0;
            // Sprite's current tile, from its pixel position divided by 24.
            int tileX = current.posX / 24;
            int tileY = current.posY / 24;

            // The axis with the larger amount picks the facing, and ties go to horizontal.
            direction = dx >= dy ? 0 : 1;
            dx = tileX > args[0] ? -dx : dx;
            dy = tileY > args[1] ? -dy : dy;

            // Horizontal gives 1 for a positive x amount and 3 otherwise; vertical gives 2 for a
            // positive y amount and 0 otherwise. Example: sprite at tile x 5, target 2, amounts 3
            // and 1 gives dx -3, horizontal wins, direction 3.
            direction = direction == 0 ? dx > 0 ? 1 : 3 : direction == 1 ? dy > 0 ? 2 : 0 : direction;

            current.direction = ((byte) direction);
            // The player gets action 1 and other sprites action 12 before startMove begins the
            // walk.
            if (current == Stage.player)
              current.setAction(1);
            else {
              current.setAction(12);
            }
            current.startMove(dx, dy);
          }
          current.scripted = true;
          Game.scriptTimer = 0;
          break;
        }
        case 3:
          // The short is read and discarded, so the shake has no length set here; the dialog
          // command stops it.
          dis.readShort();
          Stage.shaking = true;
          redrawNeeded = 1;
          break;
        case 4:
        {
          // An absolute move jumps at once. Otherwise a frame count is read first, stored in
          // Stage.cameraFrames, and player.cameraWait is set for the timed move.
          boolean isAbsolute = dis.readBoolean();

          short frames = 0;
          if (!isAbsolute)
          {
            frames = dis.readShort();
          }
          byte target = dis.readByte();
          if (target == 0)
          {
            // Target 0 is a map point in hundredths of a tile, offset by Game.centerX/Y and
            // clamped to the map. Example: a map 40 tiles wide on a 240 pixel screen gives maxX =
            // 960 - 240 = 720.
            int x = dis.readShort() * 24 / 100 - Game.centerX;
            int y = dis.readShort() * 24 / 100 - Game.centerY;
            int maxX = Stage.mapWidth * 24 - Game.screenWidth;
            int maxY = Stage.mapHeight * 24 - Game.screenHeight;
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            x = x > maxX ? maxX : x;
            y = y > maxY ? maxY : y;
            Stage.cameraTargetX = x;
            Stage.cameraTargetY = y;
            if (isAbsolute)
            {
              Stage.scrollBy(Stage.cameraTargetX - Stage.cameraX, Stage.cameraTargetY - Stage.cameraY);
              redrawNeeded = 1;
            }
            else
            {
              this.args = new int[1];
              args[0] = target;
              Stage.cameraFrames = frames;
              Stage.player.cameraWait = true;
            }
          }
          else if (target == 2)
          {
            // Target 2 follows a sprite's pixel position with the same clamping. Any other target
            // value reads nothing more.
            current = findSprite(dis.readShort());

            int x = current.posX - Game.centerX;
            int y = current.posY - Game.centerY;
            int maxX = Stage.mapWidth * 24 - Game.screenWidth;
            int maxY = Stage.mapHeight * 24 - Game.screenHeight;
            x = x < 0 ? 0 : x;
            y = y < 0 ? 0 : y;
            x = x > maxX ? maxX : x;
            y = y > maxY ? maxY : y;
            Stage.cameraTargetX = x;
            Stage.cameraTargetY = y;
            if (isAbsolute)
            {
              Stage.centerOn(current);
              redrawNeeded = 1;
            }
            else
            {
              this.args = new int[1];
              args[0] = target;
              Stage.cameraFrames = frames;
              Stage.player.cameraWait = true;
            }
          }
          // Every camera command switches Game to mode 8 and restarts the script timer, whichever
          // target was read.
          Game.setMode(8);
          Game.scriptTimer = 0;
          break;
        }
        case 5:
          // Spawn operands are a type byte and an id short passed to Stage.createSprite, then a
          // placement byte. Placement 1 reads a map point in hundredths of a tile, 2 reads an edge
          // and an offset, and any other value leaves both coordinates at -1.
          int type = dis.read();
          short spawnId = dis.readShort();
          int placement = dis.read();
          xStart = yStart = -1;
          if (placement == 1)
          {
            xStart = dis.readShort() * 24 / 100;
            yStart = dis.readShort() * 24 / 100;
          }
          else if (placement == 2)
          {
            int ref = dis.readShort();
            int loc = dis.readShort();

            // Edges are 0 top, 1 right, 2 bottom and 3 left of the visible area. Example: ref 1,
            // loc 40, camera at (100, 0) and screen width 240 give (340, 40).
            switch (ref)
            {
              case 0:
                xStart = Stage.cameraX + loc;
                yStart = Stage.cameraY;
                break;
              case 1:
                xStart = Stage.cameraX + Game.screenWidth;
                yStart = Stage.cameraY + loc;
                break;
              case 2:
                xStart = Stage.cameraX + loc;
                yStart = Stage.cameraY + Game.screenHeight;

                break;
              case 3:
                xStart = Stage.cameraX;
                yStart = Stage.cameraY + loc;
                break;
            }
          }
          Sprite sprite = Stage.createSprite(type, xStart, yStart, spawnId);
          sprite.visible = true;
          sprite.aiMode = -1;
          if (Stage.leader != null)
          {
            // When the leader is halted with a target, the new sprite is put on layer 0.
            if ((Stage.leader.targetIndex >= 0) && (Stage.leader.halted))
            {
              sprite.layer = 0;
            }
          }
          // The list is created on the first spawn; findSprite searches it for ids of 100 and up.
          if (Stage.scriptSprites == null)
          {
            Stage.scriptSprites = new Vector();
          }
          Stage.scriptSprites.addElement(sprite);
          redrawNeeded = 1;
          break;
        case 6:
        {
          int id = dis.readShort();
          // Uses the same direction codes that the walk command computes.
          byte direction = dis.readByte();
          current = findSprite(id);
          current.direction = direction;
          redrawNeeded = 1;
          break;
        }
        case 7:
          current = findSprite(dis.readShort());
          current.visible = true;
          redrawNeeded = 1;
          break;
        case 8:
          current = findSprite(dis.readShort());
          current.visible = false;
          redrawNeeded = 1;
          break;
        case 9:
          current = findSprite(dis.readShort());
          current.locked = true;
          redrawNeeded = 1;

          break;
        case 10:
          current = findSprite(dis.readShort());
          current.locked = false;
          redrawNeeded = 1;
          // Unlocking the player also switches Game to mode 24.
          if (current == Stage.player)
          {
            Game.setMode(24);
          }
          break;
        case 11:
          // Opcodes 11, 12 and 22 only request a redraw.
          redrawNeeded = 1;
          break;
        case 12:
          redrawNeeded = 1;
          break;
        case 13:
        {
          int id = dis.readShort();
          byte action = dis.readByte();
          current = findSprite(id);
          current.setAction(action);
          redrawNeeded = 1;
          break;
        }
        case 14:
          current = findSprite(dis.readShort());
          current.halted = true;
          redrawNeeded = 1;
          break;
        case 15:

          current = findSprite(dis.readShort());
          current.halted = false;
          redrawNeeded = 1;
          break;
        case 16:
        {
          // Mode 0 reads a step count, an amount and a scale. The total is amount times the screen
          // height rounded up to even, shifted left by 8, divided by scale. Example: height 320,
          // amount 1, scale 2 and 16 steps give a total of 40960 and a step of 2560.
          byte mode = dis.readByte();
          Stage.startTransition(mode);
          if (mode == 0)
          {
            int stepCount = dis.readShort();

            int amount = dis.readShort();
            int scale = dis.readShort();
            Stage.transitionStep = (Stage.transitionTotal = (amount * (Game.screenHeight + Game.screenHeight % 2) << 8) / scale) / stepCount;
            Stage.transitionActive = true;
          }
          else if (mode == 1)
          {
            // Mode 1 keeps the transitionTotal already held by Stage and only sets the step from
            // it.
            int speed = dis.readShort();

            Stage.transitionStep = Stage.transitionTotal / speed;
          }
          break;
        }
        case 17:
          // Opcodes 17 and 24 only store one short for the caller.
          args = new int[1];
          args[0] = dis.readShort();
          break;
        case 18:
          Stage.dialogActive = true;
          if (strings == null)
          {
            strings = Game.loadIndex(624427701);
          }
          String dialogue;
          int line = dis.readShort();
          // The short operand indexes the shared table, and the entry found there is passed to
          // Game.loadString.
          dialogue = Game.loadString(strings[line]);

          // Any shake started by opcode 3 stops when a dialog opens.
          Stage.shaking = false;
          int boxHeight = Game.font.getLineHeight() * 3;
          // The box is three lines tall and starts a quarter of the screen height above the
          // bottom. Example: height 320 with 16 pixel lines gives y 240 and height 48.
          Game.showDialog(dialogue, null, Game.font, 0, Game.screenHeight - (Game.screenHeight >>> 2), Game.screenWidth, boxHeight, 1);
          Game.setMode(1);
          Game.scriptTimer = 0;
          break;
        case 19:
        {
          current = findSprite(dis.readShort());
          byte animation = dis.readByte();
          boolean loop = dis.readBoolean();
          // A null sprite, or an animation index outside the count for its type, is skipped
          // without error.
          if ((current != null) && (animation >= 0) && (animation < Game.animationCounts[current.type]))
          {
            current.playAnimation(animation, true, loop);
          }
          break;

        }
        case 20:
        {
          int id = dis.readShort();
          // The sprite and speed are only recorded here; nothing is applied until the caller uses
          // them.
          int speed = dis.readByte();
          this.args = new int[1];
          args[0] = speed;
          current = findSprite(id);
          break;
        }
        case 21:
          current = findSprite(dis.readShort());
          args = new int[1];
          args[0] = dis.readShort();
          break;
        case 22:
          redrawNeeded = 1;
          break;
        case 23:
          // The flag is stored inverted, so true turns effects on.
          Stage.effectsDisabled = (!dis.readBoolean());
          redrawNeeded = 1;
          break;
        case 24:
          args = new int[1];
          args[0] = dis.readShort();
          break;
        case 25:
          Stage.resetEffects();
          redrawNeeded = 1;
          break;
        case 26:
          boolean applyChanges = dis.readBoolean();

          xStart = dis.readByte();
          yStart = dis.readByte();
          args = new int[4];
          // The offsets are percentages of the screen, so 50 on a 240 pixel wide screen gives 120.
          args[0] = (xStart * Game.screenWidth / 100);
          args[1] = (yStart * Game.screenHeight / 100);

          if (!applyChanges)
          {
            args[0] = dis.readByte();
            args[1] = dis.readByte();
          }

          // Negative offsets are made positive before they reach Stage.
          args[0] = (args[0] < 0 ? -args[0] : args[0]);
          args[1] = (args[1] < 0 ? -args[1] : args[1]);

          // Only when applyChanges is true are the offsets written to Stage.offsetX and offsetY.
          if (applyChanges)
          {
            Stage.offsetX = args[0];
            Stage.offsetY = args[1];
            redrawNeeded = 1;
          }
          break;
      }
      dis.close();
    }
    catch (Exception ex)
    {
    }
  }

  // Ids below 100 are level actors, higher ids are sprites created by scripts
  private Sprite findSprite(int id)
  {
    Sprite sprite = null;
    if (id < 100)
    {
      // Level actors map through this level's row of spriteSlots into Stage.sprites.
      sprite = Stage.sprites[Stage.spriteSlots[levelIndex][id]];
    }
    else
    {
      // Script sprites are searched in the order they were added, and no match yields null.
      int count = Stage.scriptSprites.size();

      for (int i = 0; i < count; i++)
      {
        if (((Sprite)Stage.scriptSprites.elementAt(i)).id == id)
        {
          // Stops at the first match, so a duplicate id resolves to the earliest spawned sprite.
          sprite = (Sprite)Stage.scriptSprites.elementAt(i);
          break;
        }
      }
    }
    return sprite;
  }
}
