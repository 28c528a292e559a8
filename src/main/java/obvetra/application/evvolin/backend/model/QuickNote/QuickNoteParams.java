package obvetra.application.evvolin.backend.model.QuickNote;

/**
 * A quick note to write: without an _id it is created, with one it replaces that note.
 */
public class QuickNoteParams {
    private String _id;
    private String content;

    public String get_id() {
        return _id;
    }

    public String getContent() {
        return content;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
