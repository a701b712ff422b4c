/*
 * Keeps one shared JavaFX stage and a WellaTecGUI reference in static fields, and swaps the
 * stage's scene for each step of the slide-opening dialog. Each show method names an FXML layout
 * and, where the view needs input, a lambda that passes parameters to the loaded controller.
 * loadController does the loading and the scene change on the FX application thread. setData must
 * run before any call that touches the stage. Loading code writes per-tile progress through
 * updateLoadingState, and the loader view reads that list by polling getLoadingState.
 */
package gui;

import gui.view.CropSettingsController;
import gui.view.IPmaController;
import gui.view.LoaderController;
import gui.view.LoginRenewController;
import gui.view.RoiSelectorController;
import gui.view.TreeController;

import java.awt.Dimension;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import plugin.LoadingStateModel;
import plugin.PmaServerTypes;
import plugin.RoiRectangle;

import wellatec.lib.gui.WellaTecGUI;

public class FrameManager
{
    private static WellaTecGUI wellatec;
    private static Stage stage;

    /**
     * Progress per tile, keyed by each model's index; null until resetLoadingState or the first
     * updateLoadingState call.
     */
    private static ArrayList<LoadingStateModel> loadingStateModels;

    public static Stage getStage()
    {
        return stage;
    }

    public static void setData(WellaTecGUI wellatec, Stage stage)
    {
        FrameManager.wellatec = wellatec;
        FrameManager.stage = stage;
    }

    /**
     * The loader is built on the caller's thread, but load and the scene change are deferred to
     * the FX thread, so show methods can be called from worker threads. The controller's
     * initialize runs inside load, so configFunction, and with it setParams, runs after initialize
     * and before the scene is shown. When load throws IOException the runnable returns and the
     * stage keeps its previous scene.
     */
    private static <ControllerType extends IPmaController, PaneType extends Parent>
    void loadController(String layoutPath, Function<ControllerType, Void> configFunction, Dimension minSize)
    {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(FrameManager.class.getResource(layoutPath));
        Platform.runLater(() -> {
            PaneType layout;
            try {
                layout = loader.load();
            } catch (IOException e) {
                return;
            }
            ControllerType controller = loader.getController();
            if (configFunction != null) {
                configFunction.apply(controller);
            }
            Scene scene = new Scene(layout);
            stage.setScene(scene);
            stage.show();
        });
    }

    public static void showLoginCloudViewRenew(RoiRectangle[] rectangles,
                                               double scale,
                                               boolean isCloud,
                                               String slide,
                                               String serverUrl,
                                               Integer[] channelsValue,
                                               boolean openInDifferentWindows, int layer, int timeFrame)
    {
        // setParams takes these values in another order than this method: channels before isCloud,
        // serverUrl before slide, and scale after them.
        loadController("/gui/view/LoginRenewLayout.fxml", (LoginRenewController controller) -> {
            controller.setParams(rectangles, channelsValue, isCloud, serverUrl, slide, scale, openInDifferentWindows, layer, timeFrame);
            return null;
        }, null);

    }
    public static void showLoginCloudView()
    {
        loadController("/gui/view/LoginCloudLayout.fxml", null, null);
    }


    public static void showLoginCoreView()
    {
        loadController("/gui/view/LoginCoreLayout.fxml", null, null);
    }

    public static void setVisible(boolean visible)
    {
        // Runs on the FX thread, so worker threads such as the login and loader tasks can call it.
        Platform.runLater(() -> {
            if (visible)
                stage.show();
        });
    }

    public static void hide()
    {
        Platform.runLater(() -> stage.hide());
    }

    public static void showError(String title, String error)
    {
        // showAndWait blocks inside this runnable until the user closes the alert; the null header
        // leaves only the title and the message text.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(error);
            alert.showAndWait();
        });
    }

    public static void showRootView()
    {
        loadController("/gui/view/RootLayout.fxml", null, null);
    }

    public static void showTreeView(ViewState state)
    {
        loadController("/gui/view/TreeLayout.fxml", (TreeController controller) -> {
            controller.setParams(state);
            return null;
        }, null);
    }

    public static void showRoiSelectorView(ViewState state)
    {
        loadController("/gui/view/RoiSelectorLayout.fxml", (RoiSelectorController controller) -> {
            controller.setParams(state);
            return null;
        }, new Dimension(700, 535));
    }

    public static void showCropSettingsView(ViewState state)
    {
        loadController("/gui/view/CropSettingsLayout.fxml", (CropSettingsController controller) -> {
            controller.setParams(state, wellatec);
            return null;
        }, null);
    }

    public static void showLoadingProgressView(PmaServerTypes serverType, String slide)
    {
        loadController("/gui/view/LoaderLayout.fxml", (LoaderController controller) -> {
            controller.setParams(serverType, slide);
            return null;
        }, null);
    }

    public static void resetLoadingState()
    {
        // Replaces the list rather than clearing it; a loader view polling getLoadingState picks
        // up the new list on its next pass.
        FrameManager.loadingStateModels = new ArrayList<>();
    }

    /**
     * Creates or updates the model for one tile index. For example, calls (0, 5, 10) then (0, 7,
     * 10) leave one model at 7 of 10, and a later (1, 0, 10) appends a second model, so indexes
     * stay unique in the order first seen.
     */
    public static void updateLoadingState(int index, int current, int total)
    {
        // First call without a reset creates the list holding just this model.
        if (FrameManager.loadingStateModels == null) {
            FrameManager.loadingStateModels = new ArrayList<>();
            FrameManager.loadingStateModels.add(new LoadingStateModel(current, total, index));
            return;
        }

        LoadingStateModel existingModel = FrameManager.loadingStateModels.stream().filter(t -> t.getIndex() == index).findFirst().orElse(null);
        if (existingModel != null) {
            existingModel.setTotal(total);
            existingModel.setCurrentValue(current);
        } else {
            FrameManager.loadingStateModels.add(new LoadingStateModel(current, total, index));
        }
    }

    /**
     * Returns the live list, not a copy, or null if neither reset nor update has run yet.
     */
    public static ArrayList<LoadingStateModel> getLoadingState()
    {
        return loadingStateModels;
    }

    public static WellaTecGUI getWellatec() {
        return wellatec;
    }
}
