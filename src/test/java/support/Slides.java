package support;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import slideserver.SlideServer;

/**
 * Slide-server stand-ins over a folder with one slide, Slides/quad.png: 4000 x 2000, its quarters
 * red, green (top) and blue, white (bottom).
 */
public final class Slides
{
    public static final String USER = "ana";
    public static final String PASSWORD = "secret";
    /**
     * Shared by every server started here, and written only on the first start().
     */
    private static File folder;
    private static SlideServer server;

    /**
     * The stand-in that knows USER, started once.
     */
    public static SlideServer server() throws Exception
    {
        if (server == null)
            server = start(USER, "2.0.0");
        return server;
    }

    /**
     * A stand-in that knows USER, or with a null user one that lets anyone in.
     */
    public static SlideServer start(String user, String version) throws Exception
    {
        if (folder == null) {
            folder = Files.createTempDirectory("slides").toFile();
            new File(folder, "Slides").mkdir();
            BufferedImage image = new BufferedImage(4000, 2000, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF};
            for (int i = 0; i < colors.length; i++) {
                g.setColor(new Color(colors[i]));
                // Trace: i=0 fills (0,0) red, i=1 fills (2000,0) green, i=2 fills (0,1000) blue
                // and i=3 fills (2000,1000) white. Each quarter is 2000 x 1000.
                g.fillRect(i % 2 * 2000, i / 2 * 1000, 2000, 1000);
            }
            ImageIO.write(image, "png", new File(folder, "Slides/quad.png"));
        }
        // Port 0 takes a free port. A password is passed only with a user. 0.5 is the microns per
        // pixel reported for every slide.
        return new SlideServer(folder, 0, user, user == null ? null : PASSWORD, version, 0.5);
    }
}
