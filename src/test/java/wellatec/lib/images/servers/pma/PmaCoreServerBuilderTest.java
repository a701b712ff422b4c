package wellatec.lib.images.servers.pma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import plugin.PmaClient;

import slideserver.SlideServer;

import support.Slides;

import wellatec.lib.images.servers.ImageServerBuilder;
import wellatec.lib.images.servers.ImageServerMetadata;

class PmaCoreServerBuilderTest
{
    @Test
    void supportsRegionUrisWithServerAndSessionAndBuildsNoServerWhenAParameterLacks() throws Exception
    {
        SlideServer server = Slides.start(null, "2.0.0");
        String session = PmaClient.login(false, server.getUrl(), "", "").getSessionId();
        // serverUrl is encoded because it holds ':' and '/'. The path encodes its slash as %2F.
        // The region covers the whole 4000 x 2000 slide at a quarter scale.
        String uri = "histoqu://histoqu.slide/?serverUrl=" + URLEncoder.encode(server.getUrl(), StandardCharsets.UTF_8) + "&sessionId=" + session
                + "&path=Slides%2Fquad.png&x=0&y=0&width=4000&height=2000&scale=0.25&type=core&channels=0,1,2&timeframe=0&layer=0";
        PmaCoreServerBuilder builder = new PmaCoreServerBuilder();

        ImageServerBuilder.UriImageSupport<BufferedImage> support = builder.checkImageSupport(new URI(uri));
        // The full URI gives support level 4 with exactly one builder.
        assertEquals(4f, support.getSupportLevel());
        assertEquals(1, support.getBuilders().size());
        // Without scale, the URI is still recognised at level 4, but no builder is offered.
        ImageServerBuilder.UriImageSupport<BufferedImage> lacking = builder.checkImageSupport(new URI(uri.replace("&scale=0.25", "")));
        assertEquals(4f, lacking.getSupportLevel());
        assertTrue(lacking.getBuilders().isEmpty());
        // A misnamed sessionId parameter, or a host other than histoqu.slide, drops the level to
        // 0.
        assertEquals(0f, builder.checkImageSupport(new URI(uri.replace("&sessionId=", "&session="))).getSupportLevel());
        assertEquals(0f, builder.checkImageSupport(new URI(uri.replace("histoqu.slide", "other.slide"))).getSupportLevel());
        server.stop();
    }

    @Test
    void slideWhoseNameHoldsQueryCharactersIsFound() throws Exception
    {
        File folder = Files.createTempDirectory("slides").toFile();
        new File(folder, "Slides").mkdir();
        // The name holds '&', '+' and '='. Left raw, these would split or change the query.
        // Encoded, they become %26, %2B and %3D.
        ImageIO.write(new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "Slides/a&b+c=d.png"));
        SlideServer server = new SlideServer(folder, 0, null, null, "2.0.0", 0.5);
        String session = PmaClient.login(false, server.getUrl(), "", "").getSessionId();
        String uri = "histoqu://histoqu.slide/?serverUrl=" + URLEncoder.encode(server.getUrl(), StandardCharsets.UTF_8) + "&sessionId=" + session
                + "&path=" + URLEncoder.encode("Slides/a&b+c=d.png", StandardCharsets.UTF_8)
                + "&x=0&y=0&width=8&height=4&scale=1&type=core&channels=0,1,2&timeframe=0&layer=0";

        ImageServerBuilder.UriImageSupport<BufferedImage> support = new PmaCoreServerBuilder().checkImageSupport(new URI(uri));
        // A single builder shows that the path came through as one parameter and the slide was
        // accepted.
        assertEquals(1, support.getBuilders().size());
        server.stop();
    }

    private static ImageServerMetadata metadata(int maxZoomLevel, double micronsPerPixel, int width, int height, double scale)
    {
        // Only the width, height, maximum zoom level and microns per pixel vary here. The other
        // constructor arguments stay fixed.
        PmaSlideInfo slide = new PmaSlideInfo(width, height, maxZoomLevel, 512, 0, micronsPerPixel, micronsPerPixel, 1, 1, List.of(), "Slides/a.png");
        // The region always starts at 0,0 and covers the whole slide at the given scale.
        return new PmaCoreImageServer(URI.create("histoqu://histoqu.slide/"), "session", "Slides/a.png", "http://127.0.0.1/", slide,
                                      0, 0, width, height, scale, "0", "0", "0", false).getMetadata();
    }

    private static List<String> levels(ImageServerMetadata metadata)
    {
        return metadata.getLevels().stream().map(level -> level.getWidth() + "x" + level.getHeight()).collect(Collectors.toList());
    }

    @Test
    void levelsHalveOnPyramidSlidesElseOneLevelOfAtMost2500IsAddedAndPixelsGrowAsScaleShrinks()
    {
        ImageServerMetadata pyramid = metadata(3, 0.25, 40000, 20000, 0.5);
        // With 3 zoom levels, each level halves: 40000 to 20000 to 10000 wide.
        assertEquals(List.of("40000x20000", "20000x10000", "10000x5000"), levels(pyramid));
        // At scale 0.5, the size is 40000 x 0.5 = 20000 wide, and the pixel size is 0.25 / 0.5 =
        // 0.5 µm.
        assertEquals(List.of(20000, 10000, 0.5), List.of(pyramid.getWidth(), pyramid.getHeight(), pyramid.getPixelWidthMicrons()));
        // The name is the last segment of "Slides/a.png".
        assertEquals("a.png", pyramid.getName());

        // With one zoom level, a second level is added with the longer side cut to 2500. The
        // shorter side of 1000 is kept, giving 2500x1000.
        assertEquals(List.of("6000x1000", "2500x1000"), levels(metadata(1, 0.25, 6000, 1000, 1)));
        // A zoom level count of 3 with zero microns per pixel still gives the capped extra level
        // rather than halving, here on the taller side.
        assertEquals(List.of("1000x6000", "1000x2500"), levels(metadata(3, 0, 1000, 6000, 1)));
        // No level is added when the longer side, 2000, is already within 2500.
        assertEquals(List.of("2000x1000"), levels(metadata(1, 0.25, 2000, 1000, 1)));
        // Infinite microns per pixel yields NaN as the pixel width.
        assertTrue(Double.isNaN(metadata(3, Double.POSITIVE_INFINITY, 2000, 1000, 1).getPixelWidthMicrons()));
    }
}
