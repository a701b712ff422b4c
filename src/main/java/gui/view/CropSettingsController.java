/*
 * Lets the user choose channels, an output scale and options for the selected regions before the
 * crop starts. setParams must run after FXML injection: it copies the shared ViewState into
 * fields, fills the channel list and the scale choices, and shows the output size for the default
 * Small scale. Changing the scale refreshes that size. OK gathers the checked channel positions
 * and the scale and hands everything to PmaClient.continueAfterScale, Back returns to the region
 * view with the same state, and Cancel returns to the root view.
 */
package gui.view;

import gui.FrameManager;
import gui.ViewState;

import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import org.controlsfx.control.CheckComboBox;
import org.controlsfx.control.IndexedCheckModel;

import plugin.Channel;
import plugin.ImageInfo;
import plugin.PmaClient;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

import wellatec.lib.gui.WellaTecGUI;

public class CropSettingsController implements Initializable, IPmaController
{
    @FXML
    private Button okButton;

    @FXML
    private Button cancelButton;

    @FXML
    private CheckComboBox<String> channelsBox;

    @FXML
    private ChoiceBox<String> scaleBox;

    @FXML
    private Label sizeLabel;

    @FXML
    private Label serverLabel;

    @FXML
    private Label slideLabel;

    @FXML
    private CheckBox scalebarCheckbox;

    @FXML
    private CheckBox windowsCheckbox;

    @FXML
    private ProgressIndicator loader;

    private String sessionId;
    private String path;
    private ImageInfo imageInfo;
    /**
     * Factors behind the Small, Medium and Full choices, set in setParams from maxDimension.
     */
    private double scaleSmall;
    private double scaleMedium;
    private double scaleLarge;
    /**
     * Largest width or height among the rectangles, accumulated in setParams.
     */
    private long maxDimension = 0;
    private RoiRectangle[] rectangles;
    private PmaServerTypes serverType;

    private ViewState state;

    private WellaTecGUI wellatec;

    private int layer;
    private int timeFrame;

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
        // The spinner stays hidden until OK starts the crop.
        loader.setVisible(false);
    }


    public void setParams(ViewState state, WellaTecGUI wellatec)
    {
        this.state = state;
        this.wellatec = wellatec;
        serverLabel.setText(DescHelper.getServerDesc(state.serverType));
        slideLabel.setText(state.imageInfo.getFilename());
        this.rectangles = state.rectangles;
        this.serverType = state.serverType;
        this.sessionId=state.sessionId;
        this.imageInfo = state.imageInfo;
        this.layer = state.activeLayer;
        this.timeFrame = state.activeTimeFrame;
        this.path = imageInfo.getFilename();



        List<String> channelsNames = new ArrayList<>();
        for (Channel ch : imageInfo.getChannels())
            channelsNames.add(ch.getName());
        channelsBox.getItems().addAll(FXCollections.observableList(channelsNames));

        IndexedCheckModel<String> checkModel = channelsBox.getCheckModel();
        // Checks the entries at the positions listed in state.activeChannels.
        for (int i : state.activeChannels)
            checkModel.check(i);

        // Example: one 4000x3000 rectangle gives maxDimension 4000, so Small is 1000/4000 = 0.25
        // and Medium is 2500/4000 = 0.625.
        for (RoiRectangle rect : rectangles)
            maxDimension = Math.max(maxDimension, Math.max(rect.height, rect.width));
        scaleSmall = 1000.0 / maxDimension;
        // Small is capped at full size: a largest side of 800 would give 1.25 and is cut to 1.0.
        // With no rectangles maxDimension stays 0, the division yields infinity, and the cap also
        // sets 1.0.
        if (scaleSmall > 1.0)
            scaleSmall = 1.0;
        scaleMedium = 2500.0 / maxDimension;
        scaleLarge = 1.0;

        ArrayList<String> scaleValues = new ArrayList<>();
        scaleValues.add("Small");
        // Medium is offered only when it shrinks the image; for a largest side of 800 it would be
        // 3.125, so it is left out.
        if (scaleMedium <= 1.0)
            scaleValues.add("Medium");
        scaleValues.add("Full");

        scaleBox.setItems(FXCollections.observableList(scaleValues));
        scaleBox.setValue("Small");
        // Fills sizeLabel for the initial value, because setValue runs before the listener below
        // is attached and so does not trigger it.
        onScaleSelected(null); // display size for small scale
        scaleBox.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) ->
                onScaleSelected(null));
    }

    @FXML
    private void onScaleSelected(ActionEvent event)
    {
        // Formats each rectangle's size at the chosen scale as whole numbers without grouping,
        // joined by ';'. For the 4000x3000 example at Medium this gives 2500x1875.
        double scale = getScale();
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(0);
        nf.setGroupingUsed(false);
        nf.setParseIntegerOnly(true);

        StringBuilder sb = new StringBuilder();
        for (RoiRectangle rect : rectangles) {
            if (sb.length() != 0)
                sb.append(";");
            sb.append(nf.format(rect.width * scale)).append("x").append(nf.format(rect.height * scale));
        }
        sizeLabel.setText(sb.toString());
    }

    /**
     * Maps the selected label to its factor; any other label gives 0.0.
     */
    private double getScale()
    {
        String selectedScale = scaleBox.getValue();
        switch (selectedScale)
        {
            case "Small":
                return scaleSmall;
            case "Medium":
                return scaleMedium;
            case "Full":
                return scaleLarge;
            default:
                return 0.0;
        }
    }

    @FXML
    private void onBackClick(ActionEvent event)
    {
        FrameManager.showRoiSelectorView(this.state);
    }

    @FXML
    private void onCancelClick(ActionEvent event)
    {
        FrameManager.showRootView();
    }


    @FXML
    private void onOkClick(ActionEvent event)
    {
        // The spinner and the disabled OK button are not reset in this controller.
        loader.setVisible(true);
        okButton.setDisable(true);
        IndexedCheckModel<String> checked = channelsBox.getCheckModel();
        ArrayList<Integer> channels = new ArrayList<>();
        // Collects checked positions in ascending order, for example 0 and 2 when the first and
        // third channels are ticked.
        for (int i = 0; i < checked.getItemCount(); i++)
            if (checked.isChecked(i))
                channels.add(i);

        PmaClient.continueAfterScale(wellatec,
                                     rectangles,
                                     channels.toArray(new Integer[0]),
                                     scalebarCheckbox.isSelected(),
                                     getScale(),
                                     serverType, path,
                                     sessionId,
                                     imageInfo,
                                     windowsCheckbox.isSelected(), layer, timeFrame);
    }
}
