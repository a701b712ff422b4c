// Stands in for the WellaTec host program: a channel of an image, with its name and colour.
package wellatec.lib.images.servers;

import java.util.List;

import wellatec.lib.common.ColorTools;

public class ImageChannel {
    private final String name;
    private final Integer color;

    private ImageChannel(String name, Integer color) {
        this.name = name;
        this.color = color;
    }

    public static ImageChannel getInstance(String name, Integer color) {
        return new ImageChannel(name, color);
    }

    public static List<ImageChannel> getDefaultRGBChannels() {
        return List.of(getInstance("Red", ColorTools.makeRGBA(255, 0, 0, 255)),
                getInstance("Green", ColorTools.makeRGBA(0, 255, 0, 255)),
                getInstance("Blue", ColorTools.makeRGBA(0, 0, 255, 255)));
    }
}
