/*
 * Shows one progress bar per tile from FrameManager's loading list and updates the bars from a
 * background daemon thread until every tile is finished, then calls
 * FrameManager.setVisible(false). The bars are built in initialize, which FrameManager's loader
 * runs before setParams fills the server and slide labels.
 */
package gui.view;

import gui.FrameManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import plugin.LoadingStateModel;
import plugin.PmaServerTypes;

public class LoaderController implements Initializable, IPmaController
{
    @FXML
    private GridPane gridPane;

    @FXML
    private Label serverLabel;

    @FXML
    private Label slideLabel;

    /**
     * Counts rows from 1; it sets both the grid row and the number in the 'Tile' label.
     */
    private int rowNumber = 1;

    private ArrayList<ProgressBar> progressBars;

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
        // FrameManager.getLoadingState must already hold a list here, so a reset or an update has
        // to run before this view is shown.
        LoadingStateModel[] models = FrameManager.getLoadingState().toArray(new LoadingStateModel[0]);
        progressBars = new ArrayList<>();

        for (LoadingStateModel model : models)
            addNewRow(model);

        Task<Void> task = new Task<Void>() {
            @Override
            public Void call() throws InterruptedException {
                AtomicBoolean inProgress = new AtomicBoolean(false);

                do  {
                    inProgress.set(false);
                    ArrayList<LoadingStateModel> models = FrameManager.getLoadingState();
                    models.forEach(model -> {
                        final double progress = model.getProgress();
                        // Bars are looked up by model index, so indexes must match the order in
                        // which the bars were added (0, 1, 2 and so on), with no model added after
                        // initialize.
                        ProgressBar progressBar = progressBars.get(model.getIndex());
                        // progress is captured first, so the FX thread sets the value read on this
                        // pass.
                        Platform.runLater(() -> progressBar.setProgress(progress));
                        // A tile counts as unfinished while current differs from total or total is
                        // still 0: 3 of 10 and 0 of 0 keep the loop going, 10 of 10 does not.
                        if (model.getCurrentValue() != model.getTotal() || model.getTotal() == 0)
                            inProgress.set(true);
                    });
                    Thread.sleep(300);
                } while (inProgress.get());

                FrameManager.setVisible(false);
                return null;
            }
        };

        Thread thread = new Thread(task);
        // As a daemon, this polling thread does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();

    }

    @FXML
    private void onCancelClick(ActionEvent actionEvent)
    {
        FrameManager.showRootView();
    }

    private void addNewRow(LoadingStateModel model)
    {
        int startFromRow = 2;

        // Rows start at startFromRow + 1, so the first tile goes to grid row 3.
        gridPane.addRow(startFromRow + rowNumber);

        ProgressBar progressBar = new ProgressBar();
        progressBar.setPadding(new Insets(10, 0, 10, 0));
        progressBar.setProgress(model.getProgress());
        progressBar.setPrefWidth(150);

        progressBars.add(progressBar);

        gridPane.add(progressBar, 1, startFromRow + rowNumber);
        Label label = new Label("Tile " + rowNumber);

        label.setPadding(new Insets(0, 0, 0, 10));
        gridPane.add(label, 0, startFromRow + rowNumber);

        rowNumber++;

        Stage stage = FrameManager.getStage();
        stage.setWidth(stage.getWidth());
        // Each added row makes the window 40 pixels taller so the new bar fits.
        stage.setHeight(stage.getHeight() + 40);
    }

    public void setParams(PmaServerTypes serverType, String slide)
    {
        serverLabel.setText(DescHelper.getServerDesc(serverType));
        slideLabel.setText(slide);
    }
}
