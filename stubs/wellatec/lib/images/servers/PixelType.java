// Stands in for the WellaTec host program: the pixel types of its images.
package wellatec.lib.images.servers;

public enum PixelType { UINT8 }
