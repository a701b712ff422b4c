/*
 * Uses a core login to slide test data. The first test picks a slide in the tree and checks the
 * region view's label and thumbnail. It then checks that Back reopens the slide's folder and that
 * OK shows the crop view with all channels and scales for the whole slide. The second test builds
 * the ViewState directly with two regions and checks which scales the crop view offers and the
 * size it lists for each region.
 */
package gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.FrameManager;
import gui.ViewState;

import java.util.List;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.web.WebView;

import org.controlsfx.control.CheckComboBox;
import org.junit.jupiter.api.Test;

import plugin.PmaClient;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

import support.Fx;
import support.Slides;

class TreeControllerTest
{
    private static String label(String selector)
    {
        // The cast assumes the selector matches a Label.
        Label label = (Label) Fx.find(selector);
        return Fx.get(label::getText);
    }

    /**
     * Clicks each name in the tree page, then OK.
     */
    private static void open(String... names)
    {
        // Each name is clicked in turn, so later names must appear inside what the earlier clicks
        // opened.
        WebView tree = (WebView) Fx.find("#webViewer");
        for (String name : names)
            Fx.waitFor(() -> tree.getEngine().executeScript("Array.prototype.some.call(document.querySelectorAll('span'),"
                    + " function (s) { return s.textContent.endsWith('" + name + "') && (s.click(), true); })"));
        Fx.fire("#okButton");
    }

    @Test
    void selectedSlideOpensTheRoiViewWhoseBackReopensItsFolderAndWhoseOkHandsOnTheWholeSlide() throws Exception
    {
        String url = Slides.server().getUrl();
        Fx.runHistoQu();
        assertTrue(PmaClient.selectFileFromCore(url, Slides.USER, Slides.PASSWORD));
        open("Slides", "quad.png");
        ImageView thumbnail = (ImageView) Fx.find("#thumbnailImage");
        // The label joins the server's short label with the slide's path.
        assertEquals("PMA.Core/Slides/quad.png", label("#slideLabel"));
        Fx.waitFor(() -> thumbnail.getImage().getWidth() == 200);

        // openRoiSelector set startDir to "Slides", so the tree reopens there and the slide can be
        // picked by its name alone.
        Fx.fire("#backButton");
        open("quad.png");
        Fx.find("#thumbnailImage");
        Fx.fire("#okButton");
        ChoiceBox<?> scaleBox = (ChoiceBox<?>) Fx.find("#scaleBox");
        CheckComboBox<?> channels = (CheckComboBox<?>) Fx.find("#channelsBox");
        // All three channels of the slide start checked, in Red, Green, Blue order.
        assertEquals(List.of("Red", "Green", "Blue"), Fx.get(() -> List.copyOf(channels.getCheckModel().getCheckedItems())));
        assertEquals(List.of("Small", "Medium", "Full"), Fx.get(() -> List.copyOf(scaleBox.getItems())));
        assertEquals("1000x500", label("#sizeLabel"));
        Fx.run(() -> scaleBox.getSelectionModel().select(2));
        // With Full selected the whole slide is listed at 4000x2000; before that it was listed at
        // 1000x500.
        assertEquals("4000x2000", label("#sizeLabel"));
    }

    @Test
    void cropViewOffersMediumOnlyWhenItShrinksAndSizesEveryRegion() throws Exception
    {
        String url = Slides.server().getUrl();
        Fx.runHistoQu();
        // The state's session id is empty, and the slide details are fetched with the session from
        // a fresh login.
        ViewState state = new ViewState(PmaServerTypes.CORE, url, "", "");
        state.imageInfo = PmaClient.getImageInfo(url, PmaClient.login(false, url, Slides.USER, Slides.PASSWORD).getSessionId(), "Slides/quad.png");
        state.rectangles = new RoiRectangle[] {new RoiRectangle(0, 0, 2000, 1000), new RoiRectangle(0, 0, 800, 1200)};
        state.activeChannels = new int[] {0, 1, 2};
        FrameManager.showCropSettingsView(state);
        ChoiceBox<?> scaleBox = (ChoiceBox<?>) Fx.find("#scaleBox");
        // For these two regions only Small and Full are offered.
        assertEquals(List.of("Small", "Full"), Fx.get(() -> List.copyOf(scaleBox.getItems())));
        // One size per region, in region order, separated by ';'.
        assertEquals("1000x500;400x600", label("#sizeLabel"));
    }
}
