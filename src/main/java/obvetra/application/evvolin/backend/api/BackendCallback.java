package obvetra.application.evvolin.backend.api;

/**
 * Receives the outcome of a backend call made in the background: the data on success, otherwise
 * the error.
 */
public interface BackendCallback<T> {
    void done(T result, BackendError error);
}
