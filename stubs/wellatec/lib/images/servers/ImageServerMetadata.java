// Stands in for the WellaTec host program: what an image server says of its image. The stand-in keeps
// only what its viewer reads.
package wellatec.lib.images.servers;

import java.util.ArrayList;
import java.util.List;

public class ImageServerMetadata {
    private String name;
    private int width;
    private int height;
    private List<ImageResolutionLevel> levels;
    private int preferredTileWidth;
    private int preferredTileHeight;
    private double pixelWidthMicrons = Double.NaN;

    public String getName() { return name; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public List<ImageResolutionLevel> getLevels() { return levels; }

    public int getPreferredTileWidth() { return preferredTileWidth; }

    public int getPreferredTileHeight() { return preferredTileHeight; }

    public double getPixelWidthMicrons() { return pixelWidthMicrons; }

    public static class ImageResolutionLevel {
        private final int width;
        private final int height;

        private ImageResolutionLevel(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() { return width; }

        public int getHeight() { return height; }

        public static class Builder {
            private final int fullWidth;
            private final int fullHeight;
            private final List<ImageResolutionLevel> levels = new ArrayList<>();

            public Builder(int fullWidth, int fullHeight) {
                this.fullWidth = fullWidth;
                this.fullHeight = fullHeight;
            }

            public Builder addFullResolutionLevel() {
                return addLevel(fullWidth, fullHeight);
            }

            public Builder addLevel(int width, int height) {
                levels.add(new ImageResolutionLevel(width, height));
                return this;
            }

            public List<ImageResolutionLevel> build() {
                return levels;
            }
        }
    }

    public static class Builder {
        private final ImageServerMetadata metadata = new ImageServerMetadata();

        public Builder(Class<?> serverClass, String path, int width, int height) {
            metadata.width = width;
            metadata.height = height;
        }

        public Builder sizeT(int sizeT) { return this; }

        public Builder sizeZ(int sizeZ) { return this; }

        public Builder channels(List<ImageChannel> channels) { return this; }

        public Builder pixelType(PixelType pixelType) { return this; }

        public Builder rgb(boolean rgb) { return this; }

        public Builder magnification(double magnification) { return this; }

        public Builder name(String name) {
            metadata.name = name;
            return this;
        }

        public Builder levels(List<ImageResolutionLevel> levels) {
            metadata.levels = levels;
            return this;
        }

        public Builder pixelSizeMicrons(double pixelWidth, double pixelHeight) {
            metadata.pixelWidthMicrons = pixelWidth;
            return this;
        }

        public Builder preferredTileSize(int tileWidth, int tileHeight) {
            metadata.preferredTileWidth = tileWidth;
            metadata.preferredTileHeight = tileHeight;
            return this;
        }

        public ImageServerMetadata build() {
            return metadata;
        }
    }
}
