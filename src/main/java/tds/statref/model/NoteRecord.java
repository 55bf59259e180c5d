/*
 * Holds one note or bookmark's fields as strings. recordId stays -1 until setRecordId gives it a
 * stored row id, so -1 marks a record that has not been saved.
 */
package tds.statref.model;

public final class NoteRecord {
    public String dateModified;
    public String tocPath;
    public String paraId;
    public String context;
    public String body;
    public String noteId;
    public String docId;
    public String fxId;
    public String title;
    private long recordId;

    public NoteRecord(String id, String title, String body, String tocPath, String context, String fxId, String docId, String paraId, String dateModified) {
        this.recordId = -1;
        this.noteId = id;
        this.title = title;
        this.body = body;
        this.tocPath = tocPath;
        this.context = context;
        this.fxId = fxId;
        this.docId = docId;
        this.paraId = paraId;
        this.dateModified = dateModified;
    }

    /**
     * The short form fills every location and date field with an empty string. That keeps those
     * fields non-null for callers that read them.
     */
    public NoteRecord(String id, String title, String body) {
        this.recordId = -1;
        this.noteId = id;
        this.title = title;
        this.body = body;
        this.tocPath = "";
        this.context = "";
        this.fxId = "";
        this.docId = "";
        this.paraId = "";
        this.dateModified = "";
    }

    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long newId) {
        this.recordId = newId;
    }
}
