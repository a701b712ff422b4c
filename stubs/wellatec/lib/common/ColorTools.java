// Stands in for the WellaTec host program: its colour helpers.
package wellatec.lib.common;

public class ColorTools {
    public static Integer makeRGBA(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
