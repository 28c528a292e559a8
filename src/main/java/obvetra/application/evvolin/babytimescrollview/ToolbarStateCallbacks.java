package obvetra.application.evvolin.babytimescrollview;

/**
 * Implemented by a screen whose toolbar hides on scrolling, so that its pages can line up with it.
 */
public interface ToolbarStateCallbacks {

    boolean isToolbarHidden();
}
