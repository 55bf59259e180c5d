/*
 * Three distinct codes, 0 to 2. An int state never assigned is 0 and so reads as NOT_DOWNLOADED.
 */
package tds.statref.model2;

/**
 * Download state of a title as FxDownloader.planSync sorts them.
 */
public final class TitleState
{
    public static final int NOT_DOWNLOADED = 0;
    public static final int DOWNLOADED = 1;
    public static final int PENDING_UPDATE = 2;

    private TitleState()
    {
    }
}
