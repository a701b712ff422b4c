/*
 * Login form for the cloud server: it prefills stored credentials and, on OK, connects and selects
 * a file on a background thread. A failure shows an error and re-enables the form; on success this
 * controller changes nothing further. Cancel and Back both return to the root view.
 */
package gui.view;

import gui.FrameManager;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import network.CloudServerData;

import plugin.PmaClient;

public class LoginCloudController implements Initializable, IPmaController
{
    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button backButton;

    @FXML
    private TextField usernameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private ProgressIndicator loader;



    /**
     * Called to initialize a controller after its root element has been
     * completely processed.
     *
     * @param url            The location used to resolve relative paths for the root object, or
     *                       {@code null} if the location is not known.
     * @param resourceBundle The resources used to localize the root object, or {@code null} if not localized.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        loader.setVisible(false);
        // Stored values pass through PmaClient.decode; a missing key leaves its field empty, and
        // any exception is ignored, even after one field has been filled.
        try { //if cannot load props, use defaults
            Properties prop = PmaClient.loadProps();
            final String username = prop.getProperty("com.pathomation.cloudUsername");
            final String password = prop.getProperty("com.pathomation.cloudPassword");
            if (username != null) usernameField.setText(PmaClient.decode(username));
            if (password != null) passwordField.setText(PmaClient.decode(password));
        } catch (Exception ignored) {}
    }

    @FXML
    private void onCancelClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }

    @FXML
    private void onOkClick(ActionEvent event)
    {
        loader.setVisible(true);
        okButton.setDisable(true);
        // The network call runs off the FX thread so the window stays responsive; UI changes go
        // back through FrameManager.showError and Platform.runLater.
        Thread thread = new Thread(() -> {
            CloudServerData result = PmaClient.selectFileFromCloud(usernameField.getText(), passwordField.getText());
            // A null result and an unsuccessful one both count as failures; the reason is added to
            // the message only when one is present.
            if (result == null || !result.isSuccess()) {
                String error;
                if (result != null && result.getReason() != null)
                    error = "Failed to connect to My Pathomation!" + "\n" + "Reason: " + result.getReason();
                else
                    error = "Failed to connect to My Pathomation!";
                FrameManager.showError("HistoQu Connection error", error);
                // Restores the form so the user can try again.
                Platform.runLater(() -> {
                    loader.setVisible(false);
                    okButton.setDisable(false);
                });
            }
        });
        thread.start();
    }

    @FXML
    private void onBackClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }

    @FXML
    private void onJoinClick(ActionEvent event)
    {
        try {
            // Opens the cloud service's web page in the default browser; any error is ignored.
            Desktop.getDesktop().browse(new URI("https://my.pathomation.com/"));
        } catch (IOException | URISyntaxException ignored) {}
    }
}
