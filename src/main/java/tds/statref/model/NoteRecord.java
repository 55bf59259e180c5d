package tds.statref.model;

public final class NoteRecord {
    public String category;
    public String colour;
    public String creator;
    public String folder;
    public String body;
    public String noteId;
    public String path;
    public String tag;
    public String title;
    private long recordId;

    public NoteRecord(String id, String title, String body, String colour, String folder, String tag, String path, String creator, String category) {
        this.recordId = -1;
        this.noteId = id;
        this.title = title;
        this.body = body;
        this.colour = colour;
        this.folder = folder;
        this.tag = tag;
        this.path = path;
        this.creator = creator;
        this.category = category;
    }

    public NoteRecord(String id, String title, String body) {
        this.recordId = -1;
        this.noteId = id;
        this.title = title;
        this.body = body;
        this.colour = "";
        this.folder = "";
        this.tag = "";
        this.path = "";
        this.creator = "";
        this.category = "";
    }

    public long getRecordId() {
        return this.recordId;
    }

    public void setRecordId(long newId) {
        this.recordId = newId;
    }
}
