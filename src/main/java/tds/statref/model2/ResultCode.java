/*
 * Three distinct int codes, 0 to 2. NO_RESULTS is 0, so an int result that was never assigned
 * reads as no results left.
 */
package tds.statref.model2;

/**
 * Result of RequestHandler.removeTitle: the last search has no results left, it was run again
 * without the removed title, or the title was not part of it.
 */
public final class ResultCode
{
    public static final int NO_RESULTS = 0;
    public static final int REMOVED = 1;
    public static final int NOT_FOUND = 2;

    private ResultCode()
    {
    }
}
