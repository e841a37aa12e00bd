/*
 * The game's font in one colour, drawn with the platform font since no glyph art ships.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextFont
{
  private final Font font = Font.getDefaultFont();
  /**
   * RGB colour of the text, as 0xRRGGBB.
   */
  private final int color;

  public TextFont(int color)
  {
    this.color = color;
  }

  public int getLineHeight()
  {
    return font.getHeight();
  }

  public int charsWidth(char[] text, int start, int length)
  {
    return font.charsWidth(text, start, length);
  }

  public void drawChars(Graphics g, char[] text, int start, int length, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor)
  {
    g.setClip(clipX, clipY, clipW, clipH);
    g.setFont(font);
    g.setColor(color);
    g.drawChars(text, start, length, x, y, anchor);
  }
}
