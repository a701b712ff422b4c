// Stands in for the WellaTec host program: its main window, extension loading, menus and a plain image
// viewer. main() is the example that starts the host with the extensions on the class path.
package wellatec.lib.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.List;
import java.util.ServiceLoader;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToolBar;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionUtils;

import wellatec.lib.gui.extensions.WellaTecExtension;
import wellatec.lib.images.servers.AbstractTileableImageServer;
import wellatec.lib.images.servers.ImageServerBuilder;
import wellatec.lib.images.servers.ImageServerMetadata;

public class WellaTecGUI {
    private final Stage stage;
    private final MenuBar menuBar = new MenuBar();
    private final ToolBar toolBar = new ToolBar();
    private Stage viewer;

    /**
     * Lays out the main window on the stage and installs every extension that ServiceLoader finds.
     */
    public WellaTecGUI(Stage stage) {
        this.stage = stage;
        stage.setTitle("WellaTec");
        stage.setScene(new Scene(new BorderPane(null, new VBox(menuBar, toolBar), null, null, null), 640, 400));
        for (WellaTecExtension extension : ServiceLoader.load(WellaTecExtension.class, WellaTecGUI.class.getClassLoader()))
            extension.installExtension(this);
    }

    public static void main(String[] args) {
        Platform.startup(() -> {
            Stage stage = new Stage();
            stage.setOnHidden(e -> Platform.exit());
            new WellaTecGUI(stage);
            stage.show();
        });
    }

    public Stage getStage() {
        return stage;
    }

    public ToolBar getToolBar() {
        return toolBar;
    }

    /**
     * Puts each action under the menu path of its ActionMenu: "Extensions>HistoQu>" gives the menu
     * Extensions and its submenu HistoQu.
     */
    public void installActions(List<Action> actions) {
        for (Action action : actions) {
            Menu menu = null;
            for (String name : ((String) action.getProperties().get(ActionTools.MENU)).split(">")) {
                List<? extends MenuItem> items = menu == null ? menuBar.getMenus() : menu.getItems();
                Menu next = (Menu) items.stream().filter(item -> item instanceof Menu && name.equals(item.getText())).findFirst().orElse(null);
                if (next == null) {
                    next = new Menu(name);
                    if (menu == null)
                        menuBar.getMenus().add(next);
                    else
                        menu.getItems().add(next);
                }
                menu = next;
            }
            menu.getItems().add(ActionUtils.createMenuItem(action));
        }
    }

    /**
     * Opens the image through the registered ImageServerBuilder that supports the URI best, reads
     * its pixels on the calling thread and shows them in the viewer window, or in a window of its
     * own.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void openImage(String uri, boolean showScalebar, boolean newWindow) throws Exception {
        ImageServerBuilder.UriImageSupport<BufferedImage> best = null;
        for (ImageServerBuilder builder : ServiceLoader.load(ImageServerBuilder.class, WellaTecGUI.class.getClassLoader())) {
            ImageServerBuilder.UriImageSupport<BufferedImage> support = builder.checkImageSupport(new URI(uri));
            if (!support.getBuilders().isEmpty() && (best == null || support.getSupportLevel() > best.getSupportLevel()))
                best = support;
        }
        if (best == null)
            throw new IOException("No image server opens " + uri);
        AbstractTileableImageServer server = (AbstractTileableImageServer) best.getBuilders().iterator().next().build();
        BufferedImage image = server.readImage();
        Platform.runLater(() -> show(server.getMetadata(), image, showScalebar, newWindow));
    }

    private void show(ImageServerMetadata metadata, BufferedImage image, boolean showScalebar, boolean newWindow) {
        BorderPane pane = new BorderPane(new ScrollPane(new ImageView(SwingFXUtils.toFXImage(image, null))));
        double micronsPerPixel = metadata.getPixelWidthMicrons() * metadata.getWidth() / image.getWidth();
        if (showScalebar && micronsPerPixel > 0)
            pane.setBottom(scalebar(micronsPerPixel, image.getWidth()));
        Stage window = newWindow || viewer == null ? new Stage() : viewer;
        if (!newWindow)
            viewer = window;
        window.setTitle(metadata.getName());
        window.setScene(new Scene(pane));
        window.show();
    }

    /**
     * A bar of about a fifth of the image width, its length 1, 2 or 5 times a power of ten µm.
     */
    private static Node scalebar(double micronsPerPixel, int imageWidth) {
        double target = imageWidth * micronsPerPixel / 5;
        double power = Math.pow(10, Math.floor(Math.log10(target)));
        double length = target >= 5 * power ? 5 * power : target >= 2 * power ? 2 * power : power;
        HBox bar = new HBox(8, new Rectangle(length / micronsPerPixel, 6),
                new Label(BigDecimal.valueOf(length).stripTrailingZeros().toPlainString() + " µm"));
        bar.setAlignment(Pos.CENTER_LEFT);
        bar.setPadding(new Insets(6));
        return bar;
    }
}
