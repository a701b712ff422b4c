// Stands in for the WellaTec host program: one tile of one resolution level, in that level's pixels.
package wellatec.lib.images.servers;

public class TileRequest {
    private final double downsample;
    private final int tileX;
    private final int tileY;
    private final int tileWidth;
    private final int tileHeight;

    public TileRequest(double downsample, int tileX, int tileY, int tileWidth, int tileHeight) {
        this.downsample = downsample;
        this.tileX = tileX;
        this.tileY = tileY;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public double getDownsample() { return downsample; }

    public int getTileX() { return tileX; }

    public int getTileY() { return tileY; }

    public int getTileWidth() { return tileWidth; }

    public int getTileHeight() { return tileHeight; }
}
