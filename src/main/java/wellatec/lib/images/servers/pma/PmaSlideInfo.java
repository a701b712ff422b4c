/*
 * Immutable holder for the slide details its image server reads: the deepest zoom level, the pixel
 * size in micrometres along each axis, and the filename. getName derives the display name from
 * that filename.
 */
package wellatec.lib.images.servers.pma;

import java.util.List;

import wellatec.lib.images.servers.ImageChannel;

/**
 * The details of a slide, from the server's GetImageInfo, that its image server uses.
 */
public class PmaSlideInfo {
    private final int maxZoomLevel;
    private final double micrometersPerPixelX;
    private final double micrometersPerPixelY;
    private final String filename;

    public PmaSlideInfo(int width, int height, int maxZoomLevel, int tileSize, long physicalSize, double micrometersPerPixelX, double micrometersPerPixelY,
                        int timeframesCount, int layersCount, List<ImageChannel> channels, String filename) {
        this.maxZoomLevel = maxZoomLevel;
        this.micrometersPerPixelX = micrometersPerPixelX;
        this.micrometersPerPixelY = micrometersPerPixelY;
        this.filename = filename;
    }

    public int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public double getMicrometersPerPixelX() {
        return micrometersPerPixelX;
    }

    public double getMicrometersPerPixelY() {
        return micrometersPerPixelY;
    }

    /**
     * The last part of the slide's path.
     */
    public String getName() {
        // Takes the text after the last '/', so "Slides/quad.png" gives "quad.png". With no '/',
        // lastIndexOf returns -1 and the whole filename is kept.
        return filename.substring(filename.lastIndexOf('/') + 1);
    }
}
