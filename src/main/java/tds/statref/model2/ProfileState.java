/*
 * Three distinct codes, 0 to 2. An unset int status is 0 and reads as NONE.
 */
package tds.statref.model2;

/**
 * Status of a CreateSession reply (CreateSessionResponse.status).
 */
public final class ProfileState
{
    public static final int NONE = 0;
    public static final int ACTIVE = 1;
    public static final int ERROR = 2;

    private ProfileState()
    {
    }
}
