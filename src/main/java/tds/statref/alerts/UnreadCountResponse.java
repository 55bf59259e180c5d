/*
 * Parses a body of up to two delimiter-separated integers: the unread count and the push count.
 * Each value stays -1 when it is missing or cannot be parsed.
 */
package tds.statref.alerts;

import tds.statref.model.Headers;
import tds.statref.model.Resource;
import tds.statref.util.Utilities;

public final class UnreadCountResponse extends Resource
{
    public int unreadCount = -1;
    public int pushCount = -1;

    @Override
    public final void parseResponse(byte[] data, String[] params, Headers headers)
    {
        String stringData = Utilities.bytesToString(data);
        String[] stringArray = stringData.split("\u258c", -1);

        if (stringArray.length > 0)
        {
            this.unreadCount = Utilities.parseIntOrDefault(stringArray[0], -1);
        }
        if (stringArray.length >= 2)
        {
            this.pushCount = Utilities.parseIntOrDefault(stringArray[1], -1);
        }
    }
}
