/*
 * A plain mutable rectangle. PmaClient sends x, y, width and height unchanged as URI parameters
 * for each region.
 */
package plugin;

/**
 * A region of the slide, in the slide's full-resolution pixels.
 */
public class RoiRectangle
{
    public int x;
    public int y;
    public int width;
    public int height;

    public RoiRectangle(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
