package gui.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.Node;

import org.junit.jupiter.api.Test;

import slideserver.SlideServer;

import support.Fx;
import support.Slides;

class LoginCloudControllerTest
{
    private static void signIn(String password)
    {
        Fx.type("#usernameField", Slides.USER);
        Fx.type("#passwordField", password);
        Fx.fire("#okButton");
    }

    @Test
    void signInShowsTheReasonItWasRefusedOrTheTreeAndIsSavedForTheNextVisit() throws Exception
    {
        SlideServer cloud = Slides.start(Slides.USER, "2.0.0");
        Fx.setting("com.pathomation.cloudUrl", cloud.getUrl());
        Fx.runHistoQu();
        Fx.fire("#cloudButton");
        signIn("wrong");
        assertEquals("Failed to connect to My Pathomation!\nReason: Wrong user name or password", Fx.error());
        Node ok = Fx.find("#okButton");
        Fx.waitFor(() -> !ok.isDisabled());

        signIn(Slides.PASSWORD);
        Fx.waitForTree("Slides");
        Fx.fire("#cancelButton");
        Fx.fire("#cloudButton");
        assertEquals(Slides.USER, Fx.text("#usernameField"));
        assertEquals(Slides.PASSWORD, Fx.text("#passwordField"));
        cloud.stop();
    }
}
