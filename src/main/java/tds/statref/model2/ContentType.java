/*
 * Three kinds of content; the enum holds no data or behaviour.
 */
package tds.statref.model2;

public enum ContentType
{
    Internal,

    Media,

    Secondary
}
