/*
 * Login form for a core server: it prefills URL, user name and password from stored properties. On
 * OK it checks the server version before trying to select a file, all on a background thread. Any
 * failure shows an error and re-enables the form, either through showConnectionError or with the
 * same steps inline; success calls FrameManager.setVisible(false).
 */
package gui.view;

import gui.FrameManager;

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

import network.Core;

import plugin.PmaClient;

public class LoginCoreController implements Initializable, IPmaController
{
    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Button backButton;

    @FXML
    private TextField urlField;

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
        // Each stored value is decoded before use; missing keys leave their fields empty and any
        // exception is ignored.
        try {
            Properties prop = PmaClient.loadProps();
            final String serverUrl = prop.getProperty("com.pathomation.url");
            final String username = prop.getProperty("com.pathomation.username");
            final String password = prop.getProperty("com.pathomation.password");
            if (serverUrl != null) urlField.setText(PmaClient.decode(serverUrl));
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
        // Only exceptions raised while creating or starting the thread are dropped here; failures
        // inside the thread are handled by its own checks.
        try {
            Thread thread = new Thread(() -> {
                // A null version is treated as a failed connection.
                String version = Core.getVersionInfo(urlField.getText());
                if (version == null) {
                    showConnectionError();
                    return;
                }
                // Rejects 1.x servers by prefix: "1.9" is refused, while "2.0" and "10.1" pass
                // because the check includes the dot.
                if (version.startsWith("1.")) {
                    FrameManager.showError("HistoQu Connection error", "PMA.Core 1.X version is no longer supported. PMA.Core 2 version required.");
                    Platform.runLater(() -> {
                        loader.setVisible(false);
                        okButton.setDisable(false);
                    });
                    return;
                }

                // Reads the same URL field as the version check, on this worker thread.
                boolean result = PmaClient.selectFileFromCore(urlField.getText(), usernameField.getText(), passwordField.getText());
                if (result) {
                    FrameManager.setVisible(false);
                } else {
                    showConnectionError();
                }
            });
            thread.start();
        } catch (Exception ignored) {}
    }

    /**
     * Shared failure path: shows the alert and, on the FX thread, hides the spinner and re-enables
     * OK.
     */
    private void showConnectionError() {
        FrameManager.showError("HistoQu Connection error", "Failed to connect to PMA.Core!");
        Platform.runLater(() -> {
            loader.setVisible(false);
            okButton.setDisable(false);
        });
    }

    @FXML
    private void onBackClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }
}
