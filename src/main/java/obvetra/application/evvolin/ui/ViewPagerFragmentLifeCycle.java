package obvetra.application.evvolin.ui;

/**
 * Implemented by the fragments of a ViewPager. The pager keeps its neighbouring pages resumed, so
 * the host calls these when a page becomes the visible one and when it stops being it.
 */
public interface ViewPagerFragmentLifeCycle {
    void onResumeFragment();

    void onPauseFragment();
}
