package gui.view;

/**
 * The controller of one of the views that FrameManager shows.
 */
public interface IPmaController
{
}
