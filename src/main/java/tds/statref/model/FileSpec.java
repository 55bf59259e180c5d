package tds.statref.model;

/**
 * Types of file type and options you can access.
 */
public final class FileSpec {
    public String name;

    public boolean readOnly;

    public boolean temporary;

    public boolean createIfMissing;

    public boolean exclusive;

    public boolean persistent;

    /**
     * persistent is false for this and the two-argument constructor.
     */
    public FileSpec(String name, boolean readOnly, boolean temporary, boolean createIfMissing, boolean exclusive) {
        this.name = name;
        this.readOnly = readOnly;
        this.temporary = temporary;
        this.createIfMissing = createIfMissing;
        this.exclusive = exclusive;
        this.persistent = false;	// Default
    }

    /**
     * Specify only Name and CreateIfMissing (Read-Write & Shared assumed).
     *
     * @param name name
     * @param createIfMissing whether it should create the file if it's missing.
     */
    public FileSpec(String name, boolean createIfMissing) {
        this.name = name;
        this.readOnly = false;
        this.temporary = false;
        this.createIfMissing = createIfMissing;
        this.exclusive = false;
        this.persistent = false; // Default
    }

    /**
     * Specify only Name and CreateIfMissing (Temporary & Read-Write & Shared assumed)
     *
     * @param name name
     * @param createIfMissing whether it should create the file if it's missing.
     */
    public FileSpec(String name, boolean createIfMissing, byte each) {
        this.name = name;
        this.readOnly = false;
        this.temporary = true;
        this.createIfMissing = createIfMissing;
        this.exclusive = false;
        this.persistent = true;
    }
}
