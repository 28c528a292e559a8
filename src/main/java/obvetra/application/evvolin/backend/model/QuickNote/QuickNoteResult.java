/*
 * Holds a stored note's id and text, and can copy both from another note.
 */
package obvetra.application.evvolin.backend.model.QuickNote;

/**
 * A stored quick note.
 */
public class QuickNoteResult {
    private String _id;
    private String content;

    public QuickNoteResult() {
    }

    /**
     * Strings can't change, so the copy is independent; a null argument throws
     * NullPointerException.
     */
    public QuickNoteResult(QuickNoteResult other) {
        this._id = other._id;
        this.content = other.content;
    }

    public String get_id() {
        return _id;
    }

    public String getContent() {
        return content;
    }
}
