package obvetra.application.evvolin.backend.model.Account;

/**
 * Base of the three ways to look up a forgotten account; each subclass carries the fields of its
 * find type.
 */
public abstract class FindAccountParams {
}
