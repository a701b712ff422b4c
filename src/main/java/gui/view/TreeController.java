/*
 * Hosts a bundled HTML page in a WebView and bridges it to Java both ways. setParams stores the
 * ViewState and loads the page. Once loading succeeds, it exposes javaConnector to the page as
 * window.javaConnector, fetches the page's connector through getJsConnector() and sends it the
 * start parameters. OK asks the page for a path, and a non-null path passed back through passPath
 * opens the ROI selector with the stored state. Back and Cancel return to the root view.
 */
package gui.view;

import gui.FrameManager;
import gui.ViewState;

import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import plugin.PmaClient;

public class TreeController implements Initializable, IPmaController {
    @FXML
    private Button okButton;
    @FXML
    private Button cancelButton;
    @FXML
    public WebView webViewer;

    /**
     * Set only after the page finishes loading, so getPath and initUi depend on setParams having
     * run and the load having succeeded.
     */
    private JSObject javascriptConnector;
    private JavaConnector javaConnector = new JavaConnector();
    private ViewState state;

    public void initialize(URL location, ResourceBundle resources) {
    }

    @FXML
    private void onBackClick(ActionEvent actionEvent) {
        FrameManager.showRootView();
    }

    @FXML
    private void onCancelClick(ActionEvent actionEvent) {
        FrameManager.showRootView();
    }

    @FXML
    private void onOkClick(ActionEvent actionEvent) {
        javaConnector.getPath();
    }

    public void setParams(ViewState state) {
        this.state = state;
        String serverName = DescHelper.getServerDesc(state.serverType);
        try {
            WebEngine webEngine = webViewer.getEngine();
            URL url = TreeController.class.getResource("/gui/view/pmaUiTree.html");
            String webUrl = url.toURI().toString();
            // The listener is attached before load is called so the SUCCEEDED transition is not
            // missed; page functions such as getJsConnector exist only from that point on.
            webEngine.getLoadWorker().stateProperty().addListener(
                            (observable, oldValue, newValue) -> {
                                if (Worker.State.SUCCEEDED == newValue) {
                                    JSObject window = (JSObject) webEngine.executeScript("window");
                                    window.setMember("javaConnector", javaConnector);
                                    javascriptConnector = (JSObject) webEngine.executeScript("getJsConnector()");
                                    javaConnector.initUi(state.serverUrl, state.sessionId, state.startDir, serverName);
                                }
                            }
            );
            webEngine.load(webUrl);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public class JavaConnector {
        public void getPath() {
            javascriptConnector.call("getPath");
        }

        /**
         * Public so page script can reach it through window.javaConnector; a null path is ignored.
         */
        public void passPath(String path) {
            if (path != null) {
                PmaClient.openRoiSelector(state, path);
            }
        }

        public void initUi(String serverUrl, String sessionId, String startDir, String serverName) {
            javascriptConnector.call("initUi", serverUrl, sessionId, startDir, serverName);
        }
    }
}
