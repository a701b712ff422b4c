/*
 * Shows the selected slide's thumbnail and, on OK, fills the shared ViewState for the crop
 * settings step before handing it to PmaClient.continueAfterRoi. setParams must run first, since
 * OK and Back read the state it stores. Back returns to the tree view with the same state, and
 * Cancel goes to the root view.
 */
package gui.view;

import gui.FrameManager;
import gui.ViewState;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import plugin.Channel;
import plugin.ImageInfo;
import plugin.PmaClient;
import plugin.RoiRectangle;

public class RoiSelectorController implements Initializable, IPmaController
{
    @FXML
    private Button okButton;

    @FXML
    private Button backButton;

    @FXML
    private Button cancelButton;

    @FXML
    private Label slideLabel;

    @FXML
    private ImageView thumbnailImage;

    private ImageInfo imageInfo;
    private String sessionId;

    private ViewState state;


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
    }

    @FXML
    private void onCancelClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }

    @FXML
    private void onBackClick(ActionEvent event)
    {
        FrameManager.showTreeView(this.state);
    }

    @FXML
    private void onOkClick(ActionEvent event)
    {
        // OK selects the whole slide: layer 0, time frame 0, every channel and one rectangle the
        // size of the image.
        state.activeLayer = 0;
        state.activeTimeFrame = 0;

        Channel[] imageChannels = imageInfo.getChannels();
        int[] activeChannels = new int[imageChannels.length];
        // Stores each channel's ID, not its position in the array.
        for (int i = 0; i < imageChannels.length; i++)
            activeChannels[i] = imageChannels[i].getChannelID();
        state.activeChannels = activeChannels;

        RoiRectangle[] rectangles = new RoiRectangle[1];
        // Replaces any earlier rectangles in the state with this single full-image one.
        rectangles[0] = new RoiRectangle(0, 0, imageInfo.getWidth(), imageInfo.getHeight());
        state.rectangles = rectangles;

        PmaClient.continueAfterRoi(state);
    }

    @FXML
    private void onClearClick(ActionEvent event)
    {
    }

    @FXML
    private void onDrawClick(ActionEvent event)
    {
    }

    public void setParams(ViewState state)
    {
        this.imageInfo = state.imageInfo;
        slideLabel.setText(DescHelper.getServerDesc(state.serverType) + "/" + state.imageInfo.getFilename());
        this.sessionId = state.sessionId;
        this.state = state;
        // Both query values are URL-encoded as UTF-8, so a filename such as a b/c.svs is sent as
        // a+b%2Fc.svs. The base URL is used as given and is followed directly by 'thumbnail'.
        String thumbnailUrl = state.imageInfo.getBaseUrl()
                + "thumbnail?"
                + "sessionID="
                + URLEncoder.encode(state.sessionId, StandardCharsets.UTF_8)
                + "&"
                + "pathOrUid="
                + URLEncoder.encode(state.imageInfo.getFilename(), StandardCharsets.UTF_8);
        // JavaFX fetches the image from that URL.
        thumbnailImage.setImage(new Image(thumbnailUrl));

    }
}
