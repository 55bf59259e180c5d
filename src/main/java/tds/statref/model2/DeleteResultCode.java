/*
 * Four distinct int kinds, 0 to 3. DEFAULT is 0, so an int kind that was never assigned reads as
 * DEFAULT.
 */
package tds.statref.model2;

/**
 * Kind of a ResourceRequest: DEFAULT is the summary of a FileDelete (and of a selection not yet
 * deleted), SELECTED a selected file, DELETED / NOT_DELETED the outcome of deleting one file or title.
 */
public final class DeleteResultCode
{
    public static final int DEFAULT = 0;
    public static final int SELECTED = 1;
    public static final int DELETED = 2;
    public static final int NOT_DELETED = 3;

    private DeleteResultCode()
    {
    }
}
