/*
 * Collects a fresh login so the regions saved in an imported file can be reopened in the host.
 * setParams must run after the FXML controls are injected, because it writes both labels and
 * pre-fills the login fields. It also stores the regions and options that onOkClick later passes
 * through unchanged. onOkClick logs in and reads the slide on a worker thread, then calls
 * continueAfterScale. Any failure goes through showError, which reports it and puts the form back
 * in its ready state on the FX thread.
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
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

import network.CloudServerData;

import plugin.ImageInfo;
import plugin.PmaClient;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

/**
 * Login again for the regions of an imported file. The fields are pre-filled from the saved cloud
 * or core values.
 */
public class LoginRenewController implements Initializable, IPmaController
{
    @FXML
    private Button okButton;

    @FXML
    private Label serverLabel;

    @FXML
    private Label slideLabel;

    @FXML
    private TextField usernameField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private ProgressIndicator loader;

    /**
     * Set once by setParams and afterwards only read, by the worker thread that onOkClick starts.
     */
    private RoiRectangle[] rectangles;
    private Integer[] channelsValue;
    private boolean isCloud;
    private String serverUrl;
    private String slide;
    private double scale;
    private boolean openInDifferentWindows;
    private int layer;
    private int timeFrame;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle)
    {
        loader.setVisible(false);
    }

    public void setParams(RoiRectangle[] rectangles, Integer[] channelsValue, boolean isCloud, String serverUrl, String slide, double scale,
                          boolean openInDifferentWindows, int layer, int timeFrame)
    {
        this.rectangles = rectangles;
        this.channelsValue = channelsValue;
        this.isCloud = isCloud;
        this.serverUrl = serverUrl;
        this.slide = slide;
        this.scale = scale;
        this.openInDifferentWindows = openInDifferentWindows;
        this.layer = layer;
        this.timeFrame = timeFrame;
        // A cloud login answers with its own server, so only a core login can show the URL it will
        // use.
        serverLabel.setText(isCloud ? DescHelper.getServerDesc(PmaServerTypes.CLOUD) : serverUrl);
        slideLabel.setText(slide);
        // Any failure to load or decode saved values leaves the fields empty.
        try {
            Properties prop = PmaClient.loadProps();
            // The key pair follows the kind of login. PmaClient.saveProps stores the values
            // Base64-encoded, so they are decoded before being shown; bad Base64 throws and is
            // swallowed below.
            final String username = prop.getProperty(isCloud ? "com.pathomation.cloudUsername" : "com.pathomation.username");
            final String password = prop.getProperty(isCloud ? "com.pathomation.cloudPassword" : "com.pathomation.password");
            if (username != null) usernameField.setText(PmaClient.decode(username));
            if (password != null) passwordField.setText(PmaClient.decode(password));
        } catch (Exception ignored) {}
    }

    @FXML
    private void onOkClick(ActionEvent event)
    {
        // OK stays disabled until the worker either succeeds or calls showError, so a second click
        // can't start another login meanwhile.
        loader.setVisible(true);
        okButton.setDisable(true);
        // The login and image calls block on the network, so they run on a new thread. Every exit
        // path ends in continueAfterScale or in showError restoring the form.
        Thread thread = new Thread(() -> {
            CloudServerData login = PmaClient.login(isCloud, serverUrl, usernameField.getText(), passwordField.getText());
            // Null means the server couldn't be reached or answered badly, and false means it
            // refused the login; both get the same message.
            if (login == null || !login.isSuccess()) {
                showError("Failed to log in to " + serverLabel.getText() + "!");
                return;
            }
            // Uses the URL the login answered with. For the cloud this is the server holding the
            // session; for core, Core.authenticate sets it to serverUrl itself.
            ImageInfo imageInfo = PmaClient.getImageInfo(login.getServerUrl(), login.getSessionId(), slide);
            if (imageInfo == null) {
                showError("Failed to read the slide " + slide + "!");
                return;
            }
            // The scale bar is always off here, and the server type is rebuilt from isCloud, so an
            // imported file can only mean CLOUD or CORE.
            PmaClient.continueAfterScale(FrameManager.getWellatec(), rectangles, channelsValue, false, scale,
                                         isCloud ? PmaServerTypes.CLOUD : PmaServerTypes.CORE, slide,
                                         login.getSessionId(), imageInfo, openInDifferentWindows, layer, timeFrame);
        });
        thread.start();
    }

    /**
     * Reports the failure and re-enables the form so the user can try again.
     */
    private void showError(String error)
    {
        FrameManager.showError("HistoQu Connection error", error);
        // Called from the worker thread, so the spinner and button are changed on the FX thread
        // through runLater.
        Platform.runLater(() -> {
            loader.setVisible(false);
            okButton.setDisable(false);
        });
    }

    /**
     * Back and Cancel behave the same: both return to the root view, and nothing here is saved or
     * opened.
     */
    @FXML
    private void onBackClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }

    @FXML
    private void onCancelClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }
}
