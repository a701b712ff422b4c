// Stands in for the WellaTec host program: the extension interface the host loads through ServiceLoader.
package wellatec.lib.gui.extensions;

import wellatec.lib.gui.WellaTecGUI;

public interface WellaTecExtension {
    void installExtension(WellaTecGUI wellatec);

    String getName();

    String getDescription();
}
