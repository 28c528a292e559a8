/*
 * Each method sends one request through BackendApi.httpRequest. It then reads the reply with
 * BackendResult.fromHttpResult, naming the type its data becomes.
 */
package obvetra.application.evvolin.backend.api;

import com.google.gson.Gson;

import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteParams;
import obvetra.application.evvolin.backend.model.QuickNote.QuickNoteResult;

/**
 * Static calls for the user's quick notes. GET lists them, POST creates one from its content, PUT
 * replaces the one named by _id, and DELETE with /{id} removes it.
 */
public class QuickNote {
    static final String QUICK_NOTE_ENDPOINT = BackendApi.API_BASE_SERVER_AND_VERSION_URL + "/quick_note";

    public static BackendResult<QuickNoteResult[]> getQuickNoteList() {
        // A GET needs no body. The reply's data is read as an array of notes.
        return BackendResult.fromHttpResult(BackendApi.httpRequest(QUICK_NOTE_ENDPOINT, null, BackendApi.GET),
                QuickNoteResult[].class);
    }

    public static BackendResult<QuickNoteResult> createQuickNote(String content) {
        // Only the content is set; every other field keeps the QuickNoteParams default.
        QuickNoteParams params = new QuickNoteParams();
        params.setContent(content);
        return BackendResult.fromHttpResult(BackendApi.httpRequest(QUICK_NOTE_ENDPOINT,
                new Gson().toJson(params), BackendApi.POST), QuickNoteResult.class);
    }

    public static BackendResult<QuickNoteResult> updateQuickNote(QuickNoteParams params) {
        return BackendResult.fromHttpResult(BackendApi.httpRequest(QUICK_NOTE_ENDPOINT,
                new Gson().toJson(params), BackendApi.PUT), QuickNoteResult.class);
    }

    public static BackendResult<Void> deleteQuickNote(String id) {
        // The id is appended as a path segment. A null type means a success carries no data.
        return BackendResult.fromHttpResult(BackendApi.httpRequest(QUICK_NOTE_ENDPOINT + "/" + id,
                null, BackendApi.DELETE), null);
    }
}
