/*
 * Starts MainMIDlet in MicroEmulator's headless host, ends its tick thread, then drives the canvas
 * as the phone does and checks Game, Stage and Sprite.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests share one started MIDlet through these static fields; start() runs once before all tests
 * and play() resets the game before each one, so every test begins at level 0 with an empty script
 * and an unpaused portrait screen.
 */
public class GameTest
{
  static MainMIDlet midlet;
  static MainCanvas canvas;
  static int startState;
  static int[] startPicture;

  @BeforeClass
  public static void start() throws Exception
  {
    System.setProperty("java.awt.headless", "true");
    String manifest = "target/classes/META-INF/MANIFEST.MF";
    org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", manifest, "--resizableDevice", "240", "320", "MainMIDlet" });
    midlet = Game.midlet;
    canvas = Game.canvas;
    // destroyApp only sets destroyed, and the run loop ends at its next check; join waits for
    // that, so from here on only the tests call canvas.run and no thread ticks beside them.
    midlet.destroyApp(true);
    midlet.ticker.join();
    // Read after the join, so these hold what startApp and the thread's ticks left behind.
    startState = Game.state;
    startPicture = paint();
  }

  @Before
  public void play()
  {
    // Clears the flags that some tests turn on, and restores the portrait size that others change.
    Game.ignoreVisibility = Game.keepAfterRequest = Game.doubleBuffered = false;
    canvas.sizeChanged(240, 320);
    Game.startPlay();
    Game.resume();
    // startPlay loads the level's own script; replacing it with an empty one makes runScript
    // return at once, because scriptIndex 0 equals the length 0.
    Stage.script = new byte[0][];
    midlet.destroyed = false;
  }

  static int[] paint()
  {
    // Paints through the canvas into an offscreen image of the current screen size and returns its
    // ARGB pixels, so an opaque black pixel reads 0xFF000000.
    Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
    canvas.paint(image.getGraphics());
    int[] rgb = new int[Game.screenWidth * Game.screenHeight];
    image.getRGB(rgb, 0, Game.screenWidth, 0, 0, Game.screenWidth, Game.screenHeight);
    return rgb;
  }

  static int colours(int[] picture)
  {
    // Counts the pixels that differ from the first, plus one; it is not a count of distinct
    // colours: [a, b, b] gives 3. A result of 1 means every pixel matches the first.
    int n = 1;
    for (int i = 1; i < picture.length; i++)
      if (picture[i] != picture[0])
        n++;
    return n;
  }

  static void ticks(int n)
  {
    // Runs the canvas's tick directly, in place of the stopped thread; nothing is repainted.
    for (int i = 0; i < n; i++)
      canvas.run();
  }

  static int key(int gameAction)
  {
    // Maps a game action to a key code, so that getGameAction in Game.handleKey maps it back.
    return canvas.getKeyCode(gameAction);
  }

  // A command's bytes from hex digits, spaces ignored
  static byte[] hex(String digits)
  {
    digits = digits.replaceAll(" ", "");
    // "0064" gives the bytes 0x00 and 0x64, and "FF" becomes -1 through the byte cast; an odd
    // trailing digit is dropped.
    byte[] b = new byte[digits.length() / 2];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  // Hands the runner a script of its own and runs its first tick
  static void script(String... commands)
  {
    Stage.script = new byte[commands.length][];
    for (int i = 0; i < commands.length; i++)
      Stage.script[i] = hex(commands[i]);
    // Resetting the index and the running command makes runScript begin at the first command; the
    // one tick then runs every leading command that finishes at once.
    Stage.scriptIndex = 0;
    Stage.command = null;
    ticks(1);
  }

  @Test
  public void startLoadsAndPaintsTheStage()
  {
    assertEquals(5, startState);
    assertSame(Stage.sprites[0], Stage.player);
    assertTrue(colours(startPicture) > 1);
  }

  @Test
  public void levelScenePlaysThenHandsOverControl()
  {
    // Reloads level 0 with its own script, in place of the empty one that play() set.
    Game.startPlay();
    ticks(100);
    assertEquals(1, Game.mode);
    assertEquals(7 * 24, Stage.sprites[1].posX);
    canvas.keyPressed(key(Canvas.FIRE));
    ticks(1);
    canvas.keyPressed(key(Canvas.FIRE));
    ticks(1);
    assertEquals(24, Game.mode);
    // DOWN is never released, so the player keeps walking: 24 pixels at speed 4 take 6 ticks a
    // tile. The camera then sits centred, posY minus centerY (160).
    canvas.keyPressed(key(Canvas.DOWN));
    ticks(20);
    assertTrue(Stage.player.posY > 200);
    assertEquals(Stage.player.posY - Game.centerY, Stage.cameraY);
  }

  @Test
  public void orientationShowsThePromptAndHoldsPlay()
  {
    canvas.sizeChanged(320, 240);
    // The FIRE press that follows leaves the dialog open, and after resume a tick still does not
    // advance scriptTimer while the screen is landscape.
    assertTrue(MainCanvas.rotated && Game.paused);
    Stage.dialogActive = true;
    Game.setMode(1);
    canvas.keyPressed(key(Canvas.FIRE));
    assertTrue(Stage.dialogActive);
    Game.resume();
    int timer = Game.scriptTimer;
    ticks(1);
    assertEquals(timer, Game.scriptTimer);
    int[] picture = paint();
    assertEquals(0xFF000000, picture[0]);
    assertTrue(colours(picture) > 1);
    canvas.sizeChanged(240, 320);
    assertFalse(Game.paused);
    ticks(1);
    assertEquals(timer + 1, Game.scriptTimer);
    // In state 4 a landscape size rebuilds messageLines from rotatePrompt without pausing, and any
    // pressed key calls startPlay, which sets state 5.
    Game.state = 4;
    Game.messageLines = null;
    canvas.sizeChanged(320, 240);
    assertEquals(Game.rotatePrompt, new String(Game.messageLines[0]));
    assertFalse(Game.paused);
    canvas.keyPressed(key(Canvas.FIRE));
    assertEquals(5, Game.state);
  }

  @Test
  public void visibilityPausesUnlessIgnored()
  {
    canvas.hideNotify();
    int timer = Game.scriptTimer;
    ticks(1);
    assertEquals(timer, Game.scriptTimer);
    canvas.showNotify();
    assertFalse(Game.paused);
    // With ignoreVisibility set, hiding does not pause, and showing does not clear a pause that
    // Game.pause set.
    Game.ignoreVisibility = true;
    canvas.hideNotify();
    assertFalse(Game.paused);
    Game.pause(true);
    canvas.showNotify();
    assertTrue(Game.paused);
  }

  @Test
  public void arrowsWalkTheUnlockedPlayerAndFireClosesDialogs()
  {
    Sprite p = Stage.player;
    Game.setMode(24);
    // The first tick starts a one-tile move and moves 4 pixels, the second moves 4 more; the
    // release clears walkDirection, so the remaining 16 pixels finish that tile and no further
    // tile follows.
    canvas.keyPressed(key(Canvas.RIGHT));
    ticks(2);
    canvas.keyReleased(key(Canvas.RIGHT));
    ticks(10);
    assertEquals(5 * 24 + 24, p.posX);
    assertEquals(1, p.direction);
    Game.releaseOnPointer = true;
    canvas.keyPressed(key(Canvas.UP));
    ticks(2);
    canvas.pointerReleased(0, 0);
    ticks(10);
    assertEquals(6 * 24 - 24, p.posY);
    // The map's edge stops a walk, and a locked player does not answer
    p.setPosition(0, 0);
    canvas.keyPressed(key(Canvas.LEFT));
    ticks(10);
    assertEquals(0, p.posX);
    // Key code 0 as a release still clears walkDirection, because handleKey returns on every
    // release before it reads the key.
    canvas.keyReleased(0);
    p.locked = true;
    canvas.keyPressed(key(Canvas.DOWN));
    ticks(10);
    assertEquals(0, p.posY);
    Stage.dialogActive = true;
    Game.setMode(1);
    canvas.keyPressed(key(Canvas.FIRE));
    assertFalse(Stage.dialogActive);
    assertEquals(8, Game.mode);
  }

  @Test
  public void infoOpensTheLinkAndExitEnds() throws Exception
  {
    // With keepAfterRequest set, the link request sets requestState to 10, which the next tick
    // applies; without it the MIDlet is destroyed.
    Game.keepAfterRequest = true;
    canvas.commandAction(new Command("Info", Command.SCREEN, 1), canvas);
    ticks(1);
    assertEquals(10, Game.state);
    assertFalse(midlet.destroyed);
    Game.keepAfterRequest = false;
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    canvas.commandAction(new Command("Info", Command.SCREEN, 1), canvas);
    // The printed link is read only after this wait; the manifest's MIDlet-Info-URL is expected to
    // name localhost.
    Thread.sleep(500);
    System.setOut(out);
    assertTrue(printed.toString().contains("http://localhost/"));
    assertTrue(midlet.destroyed);
    midlet.destroyed = false;
    canvas.commandAction(new Command("Exit", Command.EXIT, 1), canvas);
    assertTrue(midlet.destroyed);
  }

  @Test
  public void doubleBufferedPaintMatchesDirectPaint()
  {
    int[] direct = paint();
    Game.doubleBuffered = true;
    // The size change builds the buffer that double buffering draws into; the picture must come
    // out the same in portrait and in landscape.
    canvas.sizeChanged(240, 320);
    assertArrayEquals(direct, paint());
    Game.doubleBuffered = false;
    canvas.sizeChanged(320, 240);
    direct = paint();
    Game.doubleBuffered = true;
    canvas.sizeChanged(320, 240);
    assertArrayEquals(direct, paint());
  }

  @Test
  public void boundsClampTheCameraToTheMap()
  {
    // Left 100, top -100, right and bottom 10000, in hundredths of a tile
    script("00 0064 FF9C 2710 2710");
    assertEquals(24, Stage.boundLeft);
    assertEquals(0, Stage.boundTop);
    assertEquals(20 * 24, Stage.boundRight);
    assertEquals(24 * 24, Stage.boundBottom);
    Stage.scrollBy(-1000, 1000);
    assertEquals(24, Stage.cameraX);
    assertEquals(24 * 24 - 320, Stage.cameraY);
    script("01");
    assertFalse(Stage.boundsEnabled);
    Stage.scrollBy(-1000, -1000);
    assertEquals(0, Stage.cameraX);
  }

  @Test
  public void teleportAndWalkHoldTheScriptUntilArrived()
  {
    Sprite s = Stage.sprites[1];
    // Teleport actor 1 to tile (3, 4), then walk it 2 tiles right to tile 5
    script("02 01 0001 012C 0190", "02 00 0001 01F4 0190 0002 0000", "0B");
    assertEquals(72, s.posX);
    assertEquals(1, s.direction);
    assertEquals(12, s.action);
    // The walk covers 48 pixels at 4 a tick, and the tick that began it moved nothing, because
    // Stage.update runs before runScript. After 11 ticks it is 4 pixels short; the twelfth
    // arrives, finishes the walk and the 0B, and the script ends.
    ticks(11);
    assertEquals(2, Stage.command.opcode);
    ticks(1);
    assertEquals(120, s.posX);
    assertEquals(96, s.posY);
    assertEquals(0, s.action);
    assertNull(Stage.command);
  }

  @Test
  public void dialogShowsTableTextStopsShakeAndHolds()
  {
    // Building a ScriptReader applies its command at once, with no runner involved.
    new ScriptReader(hex("03 0000"), -1, 0);
    assertTrue(Stage.shaking);
    script("12 0004", "0B");
    assertFalse(Stage.shaking);
    assertEquals(1, Game.mode);
    assertEquals(Game.loadString(Game.loadIndex(624427701)[4]), new String(Game.dialogLines[0]));
    // Wrapped between words to two lines, in the box a quarter of the screen above the bottom
    assertEquals(2, Game.dialogLines[1].length);
    assertEquals(0xFF000060, paint()[245 * 240 + 230]);
    ticks(3);
    assertEquals(18, Stage.command.opcode);
    canvas.keyPressed(key(Canvas.FIRE));
    ticks(1);
    assertNull(Stage.command);
  }

  @Test
  public void cameraJumpsAndMovesToPointsAndSprites()
  {
    Game.setMode(24);
    // Jump to map point (12, 12) tiles
    script("04 01 00 04B0 04B0");
    assertEquals(12 * 24 - 120, Stage.cameraX);
    assertEquals(12 * 24 - 160, Stage.cameraY);
    assertEquals(8, Game.mode);
    // Four ticks to the player at (120, 144), whose view starts at (0, 0)
    script("04 00 0004 02 0000");
    ticks(3);
    assertTrue(Stage.player.cameraWait);
    ticks(1);
    assertFalse(Stage.player.cameraWait);
    assertEquals(0, Stage.cameraX);
    assertNull(Stage.command);
    script("04 01 02 0001");
    assertEquals(12 * 24 - 120, Stage.cameraX);
    script("04 00 0001 00 0000 0000");
    ticks(1);
    assertEquals(0, Stage.cameraX);
  }

  @Test
  public void spawnPlacesSpritesAtPointsAndEdges()
  {
    // Camera x becomes 100, so the right edge sits at 100 + 240 = 340, and the second sprite
    // spawns there.
    Stage.scrollBy(100, 0);
    // At map point (2, 3) tiles, 40 pixels down the right edge, and unplaced
    script("05 01 0064 01 00C8 012C", "05 01 0065 02 0001 0028", "05 01 0066 00");
    Sprite a = (Sprite) Stage.scriptSprites.elementAt(0);
    Sprite b = (Sprite) Stage.scriptSprites.elementAt(1);
    Sprite c = (Sprite) Stage.scriptSprites.elementAt(2);
    assertTrue(a.visible && a.id == 100 && a.type == 1);
    assertEquals(48, a.posX);
    assertEquals(72, a.posY);
    assertEquals(340, b.posX);
    assertEquals(40, b.posY);
    assertEquals(-1, c.posX);
    // 0x65 is id 101, so sprites made by the script are found by their id.
    script("06 0065 02");
    assertEquals(2, b.direction);
  }

  @Test
  public void spriteCommandsSetFlagsActionAndAnimation()
  {
    Sprite s = Stage.sprites[1];
    Stage.scrollBy(100, 0);
    assertEquals(0xFFC04040, paint()[200 * 240 + 200]);
    script("06 0001 03", "08 0001", "09 0001", "0E 0001", "0D 0001 05", "13 0001 01 01");
    assertEquals(3, s.direction);
    assertFalse(s.visible);
    assertEquals(0xFF3C7830, paint()[200 * 240 + 200]);
    assertTrue(s.locked && s.halted && s.loop);
    assertEquals(5, s.action);
    assertEquals(1, s.animation);
    // The halted sprite ignores the move until it is released below; then one tick moves it speed
    // 4 pixels.
    s.startMove(1, 0);
    ticks(1);
    assertEquals(12 * 24, s.posX);
    // Animation 2 is past the count of type 1, so it is skipped
    script("07 0001", "0F 0001", "0A 0001", "0A 0000", "13 0001 02 00");
    assertTrue(s.visible);
    assertFalse(s.locked || s.halted);
    assertEquals(24, Game.mode);
    assertEquals(1, s.animation);
    ticks(1);
    assertEquals(12 * 24 + 4, s.posX);
  }

  @Test
  public void transitionClosesAndOpensBands()
  {
    // 4 steps, amount 1, scale 2: each band grows to half the screen
    script("10 00 0004 0001 0002", "0B");
    assertEquals(40960, Stage.transitionTotal);
    ticks(3);
    assertEquals(16, Stage.command.opcode);
    ticks(1);
    assertNull(Stage.command);
    assertEquals(1, colours(paint()));
    script("10 01 0002");
    ticks(1);
    assertTrue(Stage.transitionActive);
    ticks(1);
    assertFalse(Stage.transitionActive);
    assertNull(Stage.command);
    assertTrue(colours(paint()) > 1);
  }

  @Test
  public void effectsTurnOffOffsetAndReset()
  {
    int[] plain = paint();
    // Offsets of 50 and 25 percent
    script("1A 01 32 19");
    assertEquals(120, Stage.offsetX);
    assertEquals(80, Stage.offsetY);
    assertFalse(Arrays.equals(plain, paint()));
    script("17 00");
    assertArrayEquals(plain, paint());
    // 19 clears shake and offsets through resetEffects, after 17 01 has turned effects back on.
    script("17 01", "03 0000", "19");
    assertFalse(Stage.effectsDisabled || Stage.shaking);
    assertEquals(0, Stage.offsetX);
    script("1A 00 32 19 05 05");
    assertEquals(0, Stage.offsetX);
    // Not applied: the last two bytes are the offsets, made positive
    ScriptReader r = new ScriptReader(hex("1A 00 32 19 05 F9"), -1, 0);
    assertEquals(5, r.args[0]);
    assertEquals(7, r.args[1]);
  }

  @Test
  public void waitsHoldUntilTheTimerAndSpeedIsGiven()
  {
    // Each wait finishes on the tick where scriptTimer, zeroed when it began, reaches its count:
    // 0x11 waits 3 ticks, 0x15 and 0x18 wait 2 each.
    script("14 0000 08", "11 0003", "15 0000 0002", "18 0002", "0B");
    assertEquals(8, Stage.player.speed);
    ticks(2);
    assertEquals(17, Stage.command.opcode);
    ticks(1);
    assertEquals(21, Stage.command.opcode);
    ticks(2);
    assertEquals(24, Stage.command.opcode);
    ticks(2);
    assertNull(Stage.command);
  }

  @Test
  public void redrawOnlyCommandsChangeNothingElse()
  {
    String[] ops = { "0B", "0C", "16" };
    for (int i = 0; i < ops.length; i++)
    {
      ScriptReader r = new ScriptReader(hex(ops[i]), -1, 0);
      assertEquals(1, r.redrawNeeded);
      assertNull(r.current);
      assertNull(r.args);
    }
  }

  @Test
  public void shortAndEmptyCommandsAreSkipped()
  {
    assertEquals(-1, new ScriptReader(new byte[0], -1, 0).opcode);
    // The walk is too short to carry arguments, so it finishes at once and its sprite keeps x 288;
    // the empty command is passed over.
    script("02 00 0001", "", "0B");
    assertNull(Stage.command);
    assertEquals(12 * 24, Stage.sprites[1].posX);
  }
}
