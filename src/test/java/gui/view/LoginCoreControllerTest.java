/*
 * Tests the core login form against test slide servers. One test checks that a good login reaches
 * the tree and that URL, user and password are offered again. The other checks that a wrong
 * password, a stopped server and an older server each give an error and leave the form usable.
 */
package gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import slideserver.SlideServer;

import support.Fx;
import support.Slides;

class LoginCoreControllerTest
{
    /**
     * Set by each login call and read by assertUsable, so assertUsable always checks the most
     * recent attempt.
     */
    private static AtomicBoolean offFxThread;

    private static void login(String url, String password)
    {
        Fx.runHistoQu();
        Fx.fire("#coreButton");
        Fx.type("#urlField", url);
        Fx.type("#usernameField", Slides.USER);
        Fx.type("#passwordField", password);
        offFxThread = Fx.changedOffFxThread(Fx.find("#okButton").disableProperty());
        Fx.fire("#okButton");
    }

    @Test
    void loginShowsTheServersFoldersAndIsSavedForTheNextVisit() throws Exception
    {
        String url = Slides.server().getUrl();
        login(url, Slides.PASSWORD);
        Fx.waitForTree("Slides");

        Fx.fire("#cancelButton");
        Fx.fire("#coreButton");
        // The URL comes back too, because a successful core login saves it next to the username
        // and password.
        assertEquals(url, Fx.text("#urlField"));
        assertEquals(Slides.USER, Fx.text("#usernameField"));
        assertEquals(Slides.PASSWORD, Fx.text("#passwordField"));
    }

    @Test
    void refusedUnreachableAndOldServersShowAnErrorAndLeaveTheFormUsable() throws Exception
    {
        String url = Slides.server().getUrl();
        login(url, "wrong");
        // The refused password and the unreachable server expect exactly the same text.
        assertEquals("Failed to connect to PMA.Core!", Fx.error());
        assertUsable();

        // Started and then stopped at once, so its URL is known but nothing answers there.
        SlideServer gone = Slides.start(null, "2.0.0");
        gone.stop();
        login(gone.getUrl(), Slides.PASSWORD);
        assertEquals("Failed to connect to PMA.Core!", Fx.error());
        assertUsable();

        SlideServer old = Slides.start(null, "1.2.0");
        login(old.getUrl(), Slides.PASSWORD);
        // The older server is turned away with its own message, not the generic connection error.
        assertTrue(Fx.error().contains("no longer supported"));
        old.stop();
        assertUsable();
    }

    private static void assertUsable()
    {
        Node ok = Fx.find("#okButton");
        Fx.waitFor(() -> !ok.isDisabled());
        assertFalse(offFxThread.get());
    }
}
