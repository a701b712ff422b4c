/*
 * A test helper that drives the host and the extension's window from a test thread, acting as a
 * user would. The static block points user.home at a new temporary folder and starts the FX
 * toolkit once. get and run hand work to the FX thread and block for its result. waitFor repeats
 * such calls until an answer appears, and find, fire, type, text, shown and error are built on it,
 * so each one waits for its node or window before acting. The host is created lazily and shared by
 * all tests, and runHistoQu depends on it.
 */
package support;

import gui.FrameManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import plugin.PmaClient;

import wellatec.lib.gui.WellaTecGUI;

/**
 * Drives the host and the extension's window on the FX thread, as a user would. The settings file
 * lives in a temporary user.home.
 */
public final class Fx
{
    /**
     * Cached by host(), so every test shares one main window and the extension menus installed in
     * it.
     */
    private static WellaTecGUI host;

    static {
        try {
            // This runs before any test touches the settings, so the file that setting() writes
            // lands in a throwaway folder and not in the real home.
            System.setProperty("user.home", Files.createTempDirectory("histoqu-home").toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The FX toolkit is started once, when this class loads. Turning off implicit exit keeps
        // the toolkit running after the last window closes, which shown() and error() do
        // routinely.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    /**
     * Sets a plain value in the settings file.
     */
    public static void setting(String key, String value) throws Exception
    {
        // The rewrite starts from what PmaClient.loadProps returns and stores the whole set back,
        // so the other keys survive.
        Properties prop = PmaClient.loadProps();
        prop.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(new File(System.getProperty("user.home"), ".histoqu.properties"))) {
            prop.store(out, null);
        }
    }

    public static <T> T get(Callable<T> callable)
    {
        // Must not be called on the FX thread. The queued task would wait behind the blocked
        // caller until the 20 s timeout. A timeout, an interrupt or an exception thrown by the
        // callable all surface as IllegalStateException.
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void run(Runnable runnable)
    {
        get(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Watches the value from now on and answers whether it has changed off the FX thread.
     */
    public static AtomicBoolean changedOffFxThread(ObservableValue<?> value)
    {
        AtomicBoolean off = new AtomicBoolean();
        // The listener is added on the FX thread and only sees changes made after this call. Its
        // flag stays set once any change arrives on another thread.
        run(() -> value.addListener((observable, was, is) -> {
            if (!Platform.isFxApplicationThread())
                off.set(true);
        }));
        return off;
    }

    /**
     * Polls until the value is there and not false.
     */
    public static <T> T waitFor(Callable<T> callable)
    {
        // 300 tries with a 100 ms sleep give at least 30 s before "timed out". Both null and
        // Boolean.FALSE mean "not yet"; any other value, even an empty string or 0, ends the wait.
        // An exception from the callable ends the wait at once and is not retried.
        for (int i = 0; i < 300; i++) {
            T value = get(callable);
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The host, started once with its main window showing.
     */
    public static WellaTecGUI host()
    {
        // The null check runs on the calling thread. Only the construction and show() run on the
        // FX thread.
        if (host == null)
            host = get(() -> {
                WellaTecGUI gui = new WellaTecGUI(new Stage());
                gui.getStage().show();
                return gui;
            });
        return host;
    }

    /**
     * Chooses Extensions > HistoQu > Run HistoQu in the host and waits for the start screen.
     */
    public static void runHistoQu()
    {
        Stage main = host().getStage();
        MenuItem item = get(() -> {
            // The lookup finds the main window's menu bar by its style class. A missing menu or
            // item throws inside get, so the test fails at once instead of timing out.
            // Objects.equals is used at the HistoQu level because items there may have null text.
            MenuBar bar = (MenuBar) main.getScene().lookup(".menu-bar");
            Menu extensions = bar.getMenus().stream().filter(m -> m.getText().equals("Extensions")).findFirst().orElseThrow();
            Menu histoqu = (Menu) extensions.getItems().stream().filter(m -> Objects.equals(m.getText(), "HistoQu")).findFirst().orElseThrow();
            return histoqu.getItems().stream().filter(m -> m.getText().equals("Run HistoQu")).findFirst().orElseThrow();
        });
        run(item::fire);
        // The start screen counts as shown once the node #coreButton can be found.
        find("#coreButton");
    }

    /**
     * Waits for the node in the extension's window.
     */
    public static Node find(String selector)
    {
        // Until FrameManager has a stage with a scene, the answer is null, so waitFor keeps
        // polling instead of failing.
        return waitFor(() -> FrameManager.getStage() == null || FrameManager.getStage().getScene() == null
                ? null : FrameManager.getStage().getScene().lookup(selector));
    }

    /**
     * Waits for the tree view's page to list the text.
     */
    public static void waitForTree(String text)
    {
        WebView tree = (WebView) find("#webViewer");
        // The script answers '' while the element #tree is absent, so a page that is still loading
        // simply polls again. The engine is queried inside the callable because WebEngine must be
        // used on the FX thread.
        waitFor(() -> tree.getEngine().executeScript("var t = document.getElementById('tree'); t ? t.textContent : ''").toString().contains(text));
    }

    public static void fire(String selector)
    {
        Button button = (Button) find(selector);
        run(button::fire);
    }

    public static void type(String selector, String text)
    {
        TextInputControl field = (TextInputControl) find(selector);
        // setText replaces the whole content in one change, not keystroke by keystroke.
        run(() -> field.setText(text));
    }

    public static String text(String selector)
    {
        TextInputControl field = (TextInputControl) find(selector);
        return get(field::getText);
    }

    /**
     * Waits for count host windows with the title, closes them and answers their images.
     */
    public static List<Image> shown(String title, int count)
    {
        // The wait ends only when exactly count windows carry the title. With count 2 and three
        // such windows open, it times out after about 30 s.
        List<Stage> windows = waitFor(() -> {
            List<Stage> titled = Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                    .map(Stage.class::cast).collect(Collectors.toList());
            return titled.size() == count ? titled : null;
        });
        return get(() -> windows.stream().map(window -> {
            window.close();
            // Assumes the viewer layout of a BorderPane whose centre is a ScrollPane holding an
            // ImageView. Any other layout fails the cast, which get reports as
            // IllegalStateException.
            return ((ImageView) ((ScrollPane) ((BorderPane) window.getScene().getRoot()).getCenter()).getContent()).getImage();
        }).collect(Collectors.toList()));
    }

    /**
     * Waits for an error dialog, closes it and answers its message.
     */
    public static String error()
    {
        // Takes the first open window whose scene root is a DialogPane, whatever its title.
        DialogPane pane = waitFor(() -> Window.getWindows().stream().map(w -> w.getScene().getRoot())
                .filter(DialogPane.class::isInstance).map(DialogPane.class::cast).findFirst().orElse(null));
        String message = get(pane::getContentText);
        // Closes the dialog through its OK button, so the dialog must have one.
        run(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        return message;
    }
}
