/*
 * Eleven distinct int codes, 0 to 10, one for each link type. Java inlines such constants into the
 * classes that read them, so a changed value takes effect only once those classes are recompiled.
 */
package tds.statref.model2;

/**
 * Link types of a Marker, as LinkResolver.resolve produces them (Marker.getType()).
 * Compile-time constants, so that consumers can switch on them.
 */
public final class Constants
{
    public static final int DEFAULT_TYPE = 0;
    public static final int LOCAL_MEDIA = 1;
    public static final int VIDEO = 2;
    public static final int SITE_OTHER = 3;
    public static final int EXTERNAL = 4;
    public static final int PDF = 5;
    public static final int MEDIA = 6;
    public static final int FIGURE = 7;
    public static final int DOCUMENT = 8;
    public static final int PHONE = 9;
    public static final int DICTIONARY = 10;

    private Constants()
    {
    }
}
