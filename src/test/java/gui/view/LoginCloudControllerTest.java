/*
 * Points the cloud address at a local test server through the com.pathomation.cloudUrl setting,
 * which PmaClient.address reads. It checks that a refused sign-in shows the reason and leaves OK
 * enabled. It then checks that a good sign-in opens the tree and that both fields are pre-filled
 * on the next visit.
 */
package gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.atomic.AtomicBoolean;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import slideserver.SlideServer;

import support.Fx;
import support.Slides;

class LoginCloudControllerTest
{
    /**
     * Returns the flag taken on OK's disable property just before firing, so the caller can assert
     * on it.
     */
    private static AtomicBoolean signIn(String password)
    {
        Fx.type("#usernameField", Slides.USER);
        Fx.type("#passwordField", password);
        AtomicBoolean offFxThread = Fx.changedOffFxThread(Fx.find("#okButton").disableProperty());
        Fx.fire("#okButton");
        return offFxThread;
    }

    @Test
    void signInShowsTheReasonItWasRefusedOrTheTreeAndIsSavedForTheNextVisit() throws Exception
    {
        SlideServer cloud = Slides.start(Slides.USER, "2.0.0");
        Fx.setting("com.pathomation.cloudUrl", cloud.getUrl());
        Fx.runHistoQu();
        Fx.fire("#cloudButton");
        AtomicBoolean offFxThread = signIn("wrong");
        // The expected text puts the refusal's reason on a second line after the connection
        // message.
        assertEquals("Failed to connect to My Pathomation!\nReason: Wrong user name or password", Fx.error());
        Node ok = Fx.find("#okButton");
        Fx.waitFor(() -> !ok.isDisabled());
        // OK must be enabled again, and the flag taken before firing must still be false.
        assertFalse(offFxThread.get());

        signIn(Slides.PASSWORD);
        Fx.waitForTree("Slides");
        Fx.fire("#cancelButton");
        Fx.fire("#cloudButton");
        // Both fields are refilled because PmaClient.selectFileFromCloud saves them after a
        // successful sign-in.
        assertEquals(Slides.USER, Fx.text("#usernameField"));
        assertEquals(Slides.PASSWORD, Fx.text("#passwordField"));
        cloud.stop();
    }
}
