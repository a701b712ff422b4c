/*
 * Serves a rectangular region of a remote slide, resized by a scale factor, as a tiled image. The
 * full constructor turns the region size and slide info into metadata once: image size, resolution
 * levels, pixel size and a 2500-pixel preferred tile. readTile maps each requested tile back to
 * slide coordinates and fetches it with a Region request on the stored server URL, using the
 * stored session and path. The URI and args are kept so the server can be recreated through
 * PmaCoreServerBuilder.
 */
package wellatec.lib.images.servers.pma;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;

import javax.imageio.ImageIO;

import wellatec.lib.images.servers.AbstractTileableImageServer;
import wellatec.lib.images.servers.ImageChannel;
import wellatec.lib.images.servers.ImageServerBuilder;
import wellatec.lib.images.servers.ImageServerMetadata;
import wellatec.lib.images.servers.PixelType;
import wellatec.lib.images.servers.TileRequest;

public class PmaCoreImageServer extends AbstractTileableImageServer {
    private final URI uri;
    private String channels;

    /**
     * Region origin (x, y) and size are in full-resolution slide pixels; scale converts them to
     * this image's pixels.
     */
    private PmaSlideInfo slideInfo;
    private int x;
    private int y;
    private int width;
    private int height;
    private double scale;
    private String layer;
    private String timeframe;
    private boolean isCloud;


    private final String[] args;
    private ImageServerMetadata originalMetadata;

    // If we should use pyramidal api of PMA
    private static final boolean shouldUsePyramidalImage = false;

    private String sessionId;
    private String path;
    private String baseUrl;


    /**
     * Keeps only the URI and args; slide info, region and originalMetadata stay unset with this
     * constructor.
     */
    public PmaCoreImageServer(URI uri, String... args) {
        this.uri = uri;
        this.args = args;
    }

    public PmaCoreImageServer(URI uri, String sessionId, String path, String baseUrl, PmaSlideInfo slideInfo, int x, int y, int width, int height, double scale, String channels, String layer, String timeframe, boolean isCloud,
                              String... args) {

        this.uri = uri;
        this.path = path;
        this.baseUrl = baseUrl;
        this.slideInfo = slideInfo;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.channels = channels;
        this.layer = layer;
        this.timeframe = timeframe;
        this.isCloud = isCloud;
        this.args = args;
        this.sessionId = sessionId;
        PixelType pixelType = PixelType.UINT8;
        boolean isRGB = true;
        double magnification = Double.NaN;
        ImageServerMetadata.ImageResolutionLevel.Builder levelBuilder = new ImageServerMetadata.ImageResolutionLevel.Builder(width, height);

        // With several zoom levels and a known pixel size, each level halves the previous one: a
        // 4000 x 3000 region with three zoom levels gives 4000 x 3000, 2000 x 1500 and 1000 x 750.
        if (slideInfo.getMaxZoomLevel() > 1 && slideInfo.getMicrometersPerPixelX() != 0) {
            for (int i = 0; i < slideInfo.getMaxZoomLevel(); i++) {
                levelBuilder.addLevel((int) (width / Math.pow(2, i)), (int) (height / Math.pow(2, i)));
            }
        } else {
            // just fullsize
            levelBuilder.addFullResolutionLevel();
            // Otherwise a second level with each side capped at 2500 is added, so 6000 x 1000 gets
            // a 2500 x 1000 level; a region no larger than 2500 either way keeps just the full
            // level.
            if (width > 2500) {
                levelBuilder.addLevel(2500, Math.min(2500, height));
            } else if (height > 2500){
                levelBuilder.addLevel(Math.min(2500, width), 2500);
            }
        }

        ImageServerMetadata.Builder builder =
                new ImageServerMetadata.Builder(
                        this.getClass(), uri.toString(), (int) (width * scale), (int) (height * scale))
                        .sizeT(1)
                        .channels(ImageChannel.getDefaultRGBChannels())
                        .sizeZ(1)
                        .name(slideInfo.getName())
                        .pixelType(pixelType)
                        .rgb(isRGB)
                        .magnification(magnification)
                        .levels(levelBuilder.build())
        ;
        // Pixel size shrinks with scale: 0.25 µm per slide pixel at scale 0.5 becomes 0.5 µm per
        // image pixel. It is set only when both values are positive and their sum is finite.
        if (slideInfo.getMicrometersPerPixelX() > 0 && slideInfo.getMicrometersPerPixelY() > 0) {
            if (Double.isFinite(slideInfo.getMicrometersPerPixelX() + slideInfo.getMicrometersPerPixelY())) {
                builder.pixelSizeMicrons(slideInfo.getMicrometersPerPixelX() / scale, slideInfo.getMicrometersPerPixelY() / scale);
            }
        }
        builder.preferredTileSize(2500, 2500);
        this.originalMetadata = builder.build();
    }

    private String trimTrailingSlash(String thePath) {
        String result = thePath;

        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    protected BufferedImage readTile(TileRequest tileRequest) throws IOException {
        // Combines the server scale with the tile's downsample: scale 0.5 and downsample 4 give
        // 0.125, so a tile at x 2500 with width 2500 starts 20000 slide pixels past the region's x
        // and spans 20000 slide pixels.
        double scale = this.scale / tileRequest.getDownsample();
        int x = (int) (tileRequest.getTileX() / scale) + this.x;
        int y = (int) (tileRequest.getTileY() / scale) + this.y;
        int width = (int) (tileRequest.getTileWidth() / scale);
        int height = (int) (tileRequest.getTileHeight() / scale);

        // Only the session ID and path are URL-encoded; timeframe, layer and channels are inserted
        // as given, and scale is written in Double's default text form.
        String query = String.format("/Region?sessionID=%s&PathOrUid=%s&timeframe=%s&layer=%s&channels=%s&x=%d&y=%d&width=%d&height=%d&scale=%s", URLEncoder.encode(this.sessionId, StandardCharsets.UTF_8), URLEncoder.encode(this.path, StandardCharsets.UTF_8), this.timeframe, this.layer, this.channels, x, y, width, height, scale);

        URL url = new URL(trimTrailingSlash(this.baseUrl) + query);

        BufferedImage img = ImageIO.read(url);

            // The response is cropped from its top-left corner to exactly the tile's width and
            // height.
            return img.getSubimage(0, 0, tileRequest.getTileWidth(), tileRequest.getTileHeight());
    }

    @Override
    protected ImageServerBuilder.ServerBuilder<BufferedImage> createServerBuilder() {
        return ImageServerBuilder.DefaultImageServerBuilder.createInstance(PmaCoreServerBuilder.class, getMetadata(), uri, args);
    }

    @Override
    protected String createID() {
        return getClass().getName() + ": " + uri.toString();
    }

    @Override
    public Collection<URI> getURIs() {
        return Collections.singletonList(uri);
    }

    @Override
    public String getServerType() {
        return "PMA.Core server";
    }

    @Override
    public ImageServerMetadata getOriginalMetadata() {
        return originalMetadata;
    }

    @Override
    public String toString() {
        return "PMA.Core image";
    }
}
