/*
 * Tests PmaClient against a core test server. One test checks that continueAfterScale fills the
 * loader and that the host shows the region at the scaled size with only the chosen channels.
 * Another checks that an imported .obdania file asks for a login, survives a wrong password, and
 * then opens both regions. The last checks that a file that isn't JSON only gives an error.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.layout.GridPane;

import network.CloudServerData;

import org.junit.jupiter.api.Test;

import support.Fx;
import support.Slides;

class PmaClientTest
{
    /**
     * The pixel at (x, y) in the image as RGB.
     */
    static int rgb(Image image, int x, int y)
    {
        // Masking off the alpha byte means an opaque red pixel, 0xFFFF0000, reads as 0xFF0000.
        return image.getPixelReader().getArgb(x, y) & 0xFFFFFF;
    }

    @Test
    void continueAfterScaleShowsTheLoaderAndOpensTheRegionInTheHostWithTheCheckedChannels() throws Exception
    {
        String url = Slides.server().getUrl();
        Fx.runHistoQu();
        CloudServerData login = PmaClient.login(false, url, Slides.USER, Slides.PASSWORD);
        ImageInfo info = PmaClient.getImageInfo(url, login.getSessionId(), "Slides/quad.png");
        // A 2000x1000 region at (1000, 500) with scale 0.5. Channels 0 and 2 reach the URI as
        // "0,2".
        PmaClient.continueAfterScale(Fx.host(), new RoiRectangle[] {new RoiRectangle(1000, 500, 2000, 1000)}, new Integer[] {0, 2}, false, 0.5,
                                     PmaServerTypes.CORE, "Slides/quad.png", login.getSessionId(), info, false, 0, 0);

        GridPane grid = (GridPane) Fx.find("#gridPane");
        // The flag is taken on the first progress bar found, before any region finishes.
        AtomicBoolean offFxThread = Fx.changedOffFxThread(((ProgressBar) Fx.find(".progress-bar")).progressProperty());
        // Waits until every progress bar reads 1 and the grid holds exactly six children.
        Fx.waitFor(() -> grid.getChildren().stream().filter(ProgressBar.class::isInstance)
                .allMatch(bar -> ((ProgressBar) bar).getProgress() == 1) && grid.getChildren().size() == 6);
        // continueAfterScale updates the loader from its worker thread, and this progress property
        // must still not have changed off the FX thread.
        assertFalse(offFxThread.get());
        Image image = Fx.shown("quad.png", 1).get(0);
        // 2000x1000 at scale 0.5 gives 1000x500.
        assertEquals(List.of(1000.0, 500.0), List.of(image.getWidth(), image.getHeight()));
        // Samples the centre of each quarter of the 1000x500 image: (250,125), (750,125),
        // (250,375) and (750,375).
        assertEquals(List.of(0xFF0000, 0x000000, 0x0000FF, 0xFF00FF),
                     List.of(rgb(image, 250, 125), rgb(image, 750, 125), rgb(image, 250, 375), rgb(image, 750, 375)));
    }

    @Test
    void importedFileOpensItsRegionsInTheirOwnWindowsAfterTheRenewedLogin() throws Exception
    {
        String url = Slides.server().getUrl();
        File file = Files.createTempFile("regions", ".obdania").toFile();
        // A minimal .obdania file using the keys openImportedFile reads. It holds two regions, the
        // whole 4000x2000 slide and its lower-right quarter, with channel 1 only and separate
        // windows.
        Files.writeString(file.toPath(), "{\"serverUrl\": \"" + url + "\", \"isCloud\": false, \"slide\": \"Slides/quad.png\","
                + " \"scale\": 1, \"rectangles\": [{\"x\": 0, \"y\": 0, \"width\": 4000, \"height\": 2000},"
                + " {\"x\": 2000, \"y\": 1000, \"width\": 2000, \"height\": 1000}], \"channels\": [1],"
                + " \"openInDifferentWindows\": true, \"layer\": 0, \"timeFrame\": 0}");
        Fx.runHistoQu();
        PmaClient.openImportedFile(file);
        Fx.type("#usernameField", Slides.USER);
        Fx.type("#passwordField", "wrong");
        Node ok = Fx.find("#okButton");
        AtomicBoolean offFxThread = Fx.changedOffFxThread(ok.disableProperty());
        Fx.fire("#okButton");
        // For a core login the server label shows the URL, so the failure message names it.
        assertEquals("Failed to log in to " + url + "!", Fx.error());
        Fx.waitFor(() -> !ok.isDisabled());
        assertFalse(offFxThread.get());

        Fx.type("#passwordField", Slides.PASSWORD);
        Fx.fire("#okButton");
        List<Image> images = Fx.shown("quad.png", 2);
        // Sorted by width so the asserts don't depend on the order the images are listed in.
        images.sort(Comparator.comparing(Image::getWidth));
        assertEquals(List.of(1000.0, 500.0, 2000.0, 1000.0),
                     List.of(images.get(0).getWidth(), images.get(0).getHeight(), images.get(1).getWidth(), images.get(1).getHeight()));
        // One pixel is sampled in the smaller image's left and right halves, and one at the centre
        // of the larger image.
        assertEquals(List.of(0x000000, 0x00FF00, 0x00FF00),
                     List.of(rgb(images.get(0), 250, 125), rgb(images.get(0), 750, 125), rgb(images.get(1), 1000, 500)));
    }

    @Test
    void fileThatIsNotJsonShowsAnErrorOnly() throws Exception
    {
        File file = Files.createTempFile("broken", ".obdania").toFile();
        Files.writeString(file.toPath(), "not json");
        Fx.runHistoQu();
        PmaClient.openImportedFile(file);
        assertTrue(Fx.error().startsWith("Failed to read " + file.getName()));
        // The start screen's core button must still be there, since a failed import only shows an
        // error.
        Fx.find("#coreButton");
    }
}
