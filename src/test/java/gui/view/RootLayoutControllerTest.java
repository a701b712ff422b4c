/*
 * Checks the start button both ways. With com.pathomation.startUrl pointing at a running test
 * server, the tree opens without a login. Once that server stops, an error appears and the button
 * stays enabled.
 */
package gui.view;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import slideserver.SlideServer;

import support.Fx;
import support.Slides;

class RootLayoutControllerTest
{
    @Test
    void startOpensTheLocalServersTreeWithNoLoginOrShowsAnErrorWhenNothingAnswers() throws Exception
    {
        SlideServer local = Slides.start(null, "2.0.0");
        Fx.setting("com.pathomation.startUrl", local.getUrl());
        Fx.runHistoQu();
        Fx.fire("#startButton");
        Fx.waitForTree("Slides");

        local.stop();
        Fx.runHistoQu();
        Fx.fire("#startButton");
        assertTrue(Fx.error().startsWith("Failed to connect to PMA.Start"));
        Node start = Fx.find("#startButton");
        // The start path never disables the button, so it must still be enabled after the failure.
        assertFalse(Fx.get(start::isDisabled));
    }
}
