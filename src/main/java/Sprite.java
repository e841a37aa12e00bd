/*
 * One actor on the stage: its place in pixels, where it walks to, and the flags the script sets.
 */
public final class Sprite
{
  public int id;
  public int type;
  public int posX;
  public int posY;
  /**
   * Layer 0 is drawn under the rest; sprites start on layer 1.
   */
  public int layer = 1;
  public int aiMode;
  public int targetIndex;
  /**
   * 0 up, 1 right, 2 down, 3 left.
   */
  public byte direction;
  public boolean scripted;
  public boolean visible;
  public boolean locked;
  public boolean halted;
  public boolean cameraWait;
  /**
   * Pixel position the sprite walks to; it stands when that is its position.
   */
  int targetX;
  int targetY;
  /**
   * Pixels walked each tick.
   */
  int speed = 4;
  /**
   * 0 stands, 1 the player walks, 12 another sprite walks.
   */
  int action;
  /**
   * Animation the script asked for and whether it loops; with no art nothing more shows of it.
   */
  int animation;
  boolean loop;

  public void setPosition(int x, int y)
  {
    posX = targetX = x;
    posY = targetY = y;
  }

  public void setAction(int action)
  {
    this.action = action;
  }

  public void playAnimation(int animation, boolean restart, boolean loop)
  {
    this.animation = animation;
    this.loop = loop;
  }

  public void startMove(int dx, int dy)
  {
    targetX = posX + dx * 24;
    targetY = posY + dy * 24;
  }

  boolean moving()
  {
    return posX != targetX || posY != targetY;
  }

  void update()
  {
    if (halted || !moving())
      return;
    posX += step(targetX - posX);
    posY += step(targetY - posY);
    if (!moving())
      action = 0;
  }

  private int step(int distance)
  {
    return distance > speed ? speed : distance < -speed ? -speed : distance;
  }
}
