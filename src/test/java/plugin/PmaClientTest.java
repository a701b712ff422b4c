package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;

import network.CloudServerData;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import slideserver.SlideServer;

import support.Fx;
import support.Slides;

class PmaClientTest
{
    private static SlideServer server;

    @BeforeAll
    static void startServer() throws Exception
    {
        server = Slides.start(Slides.USER, "2.0.0");
    }

    @AfterAll
    static void stopServer()
    {
        server.stop();
    }

    /**
     * The pixel at (x, y) in the image as RGB.
     */
    static int rgb(Image image, int x, int y)
    {
        return image.getPixelReader().getArgb(x, y) & 0xFFFFFF;
    }

    @Test
    void continueAfterScaleShowsTheLoaderAndOpensTheRegionInTheHostWithTheCheckedChannels()
    {
        Fx.runHistoQu();
        CloudServerData login = PmaClient.login(false, server.getUrl(), Slides.USER, Slides.PASSWORD);
        ImageInfo info = PmaClient.getImageInfo(server.getUrl(), login.getSessionId(), "Slides/quad.png");
        PmaClient.continueAfterScale(Fx.host(), new RoiRectangle[] {new RoiRectangle(1000, 500, 2000, 1000)}, new Integer[] {0, 2}, false, 0.5,
                                     PmaServerTypes.CORE, "Slides/quad.png", login.getSessionId(), info, false, 0, 0);

        GridPane grid = (GridPane) Fx.find("#gridPane");
        Fx.waitFor(() -> grid.getChildren().stream().filter(ProgressBar.class::isInstance)
                .allMatch(bar -> ((ProgressBar) bar).getProgress() == 1) && grid.getChildren().size() == 6);
        Image image = Fx.shown("quad.png", 1).get(0);
        assertEquals(List.of(1000.0, 500.0), List.of(image.getWidth(), image.getHeight()));
        assertEquals(List.of(0xFF0000, 0x000000, 0x0000FF, 0xFF00FF),
                     List.of(rgb(image, 250, 125), rgb(image, 750, 125), rgb(image, 250, 375), rgb(image, 750, 375)));
    }
}
