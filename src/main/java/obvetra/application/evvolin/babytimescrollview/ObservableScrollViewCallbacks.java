package obvetra.application.evvolin.babytimescrollview;

/**
 * Hears the scrolling of an ObservableScrollView.
 */
public interface ObservableScrollViewCallbacks {

    /**
     * @param scrollY the new vertical scroll position
     * @param deltaY  how far it moved since the last call; positive when scrolling down
     */
    void onScrollChanged(int scrollY, int deltaY);

    /**
     * The user let go and the view came to rest.
     */
    void onStopScroll();
}
