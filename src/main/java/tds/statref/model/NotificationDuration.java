/*
 * How long a notification stays shown: short, long, or until dismissed.
 */
package tds.statref.model;

public enum NotificationDuration {
    ShortTime, LongTime, UntilDismissed
}
