package obvetra.application.evvolin.data;

import java.util.ArrayList;

/**
 * Keeps the listeners that want to hear when another baby is selected, and tells each of them the
 * new baby id.
 */
public class BabyChangeBroadcaster {

    public interface OnBabyChangeListener {
        void onBabyChanged(String babyId);
    }

    private final ArrayList<OnBabyChangeListener> mListeners = new ArrayList<>();

    /**
     * A listener already registered is not added twice.
     */
    public void addOnBabyChangeListener(OnBabyChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void broadcastBabyChanged(String babyId) {
        for (OnBabyChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onBabyChanged(babyId);
        }
    }
}
