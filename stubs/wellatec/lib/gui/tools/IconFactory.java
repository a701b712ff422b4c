// Stands in for the WellaTec host program: the names of its icons (the stand-in draws none).
package wellatec.lib.gui.tools;

public class IconFactory {
    public enum PathIcons { SCREENSHOT }
}
