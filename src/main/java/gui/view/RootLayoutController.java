/*
 * Start screen: the user picks a slide source and either selects a file directly, moves to the
 * matching login view, or opens an import file on a worker thread.
 */
package gui.view;

import gui.FrameManager;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.json.JSONException;

import plugin.PmaClient;

public class RootLayoutController implements Initializable, IPmaController
{
    @FXML
    private Button startButton;

    @FXML
    private Button coreButton;

    @FXML
    private Button cloudButton;

    @FXML
    private void onStartSelected(ActionEvent event)
    {
        // Runs on the FX thread and calls setVisible(false) only when the selection reports
        // success.
        boolean result = PmaClient.selectFileFromStart();
        if (result) FrameManager.setVisible(false);
    }

    @FXML
    private void onCoreSelected(ActionEvent event)
    {
        FrameManager.showLoginCoreView();
    }

    @FXML
    private void onCloudSelected(ActionEvent event)
    {
        FrameManager.showLoginCloudView();
    }

    @FXML
    private void onImportSelected(ActionEvent event) throws JSONException
    {
        FileChooser fileChooser = new FileChooser();
        fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("ObdaNia import files", "*.obdania"));

        // The dialog is owned by the window that holds the clicked button.
        Window window = ((Node) event.getSource()).getScene().getWindow();

        //This method waits for the user to close the dialog and returns the selected file
        File file = fileChooser.showOpenDialog(window);
        // A cancelled dialog returns null and nothing happens; otherwise the import runs off the
        // FX thread.
        if (file != null) {
            Thread t = new Thread(() -> PmaClient.openImportedFile(file));
            t.start();
        }
   }

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
    }
}
