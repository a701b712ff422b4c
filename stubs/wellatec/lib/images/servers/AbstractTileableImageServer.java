// Stands in for the WellaTec host program: an image server whose pixels are read tile by tile.
package wellatec.lib.images.servers;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

public abstract class AbstractTileableImageServer implements ImageServer<BufferedImage> {

    protected abstract BufferedImage readTile(TileRequest tileRequest) throws IOException;

    protected abstract ImageServerBuilder.ServerBuilder<BufferedImage> createServerBuilder();

    protected abstract String createID();

    @Override
    public ImageServerMetadata getMetadata() {
        return getOriginalMetadata();
    }

    @Override
    public ImageServerBuilder.ServerBuilder<BufferedImage> getBuilder() {
        return createServerBuilder();
    }

    /**
     * Reads the image from the full-resolution level when its longer side is at most 2500 px, else
     * from the coarsest level, in tiles of the preferred tile size. A level's downsample is the
     * image width over the level width.
     */
    public BufferedImage readImage() throws IOException {
        ImageServerMetadata metadata = getMetadata();
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        if (Math.max(width, height) > 2500) {
            List<ImageServerMetadata.ImageResolutionLevel> levels = metadata.getLevels();
            width = levels.get(levels.size() - 1).getWidth();
            height = levels.get(levels.size() - 1).getHeight();
        }
        double downsample = (double) metadata.getWidth() / width;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int y = 0; y < height; y += metadata.getPreferredTileHeight()) {
            for (int x = 0; x < width; x += metadata.getPreferredTileWidth()) {
                TileRequest request = new TileRequest(downsample, x, y,
                        Math.min(metadata.getPreferredTileWidth(), width - x), Math.min(metadata.getPreferredTileHeight(), height - y));
                g.drawImage(readTile(request), x, y, null);
            }
        }
        g.dispose();
        return image;
    }
}
