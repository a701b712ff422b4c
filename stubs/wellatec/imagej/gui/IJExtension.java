// Stands in for the WellaTec host program: its ImageJ extension, named by the HistoQu logger.
package wellatec.imagej.gui;

public class IJExtension {
}
