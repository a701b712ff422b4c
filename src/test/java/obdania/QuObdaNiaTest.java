/*
 * Checks the host side of the extension. The host toolbar gains a separator, and running the
 * plugin shows a stage owned by the host's stage with the expected title. Running the plugin a
 * second time reuses that same stage.
 */
package obdania;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gui.FrameManager;

import javafx.scene.control.Separator;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

import support.Fx;

import wellatec.lib.gui.WellaTecGUI;

class QuObdaNiaTest
{
    @Test
    void hostInstallsTheExtensionAndRunHistoQuShowsTheStartScreen()
    {
        WellaTecGUI host = Fx.host();
        assertTrue(Fx.get(() -> host.getToolBar().getItems().stream().anyMatch(Separator.class::isInstance)));

        Fx.runHistoQu();
        Stage stage = FrameManager.getStage();
        // The plugin's stage must be owned by the host's stage, not stand on its own.
        assertSame(host.getStage(), stage.getOwner());
        assertEquals("Acme HistoQu plugin v2.0.0", stage.getTitle());
        assertTrue(Fx.get(stage::isShowing));

        Fx.runHistoQu();
        // A second run must return the very same stage instead of creating another.
        assertSame(stage, FrameManager.getStage());
    }
}
