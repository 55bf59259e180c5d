/*
 * Parses an alert article list. The body holds one article row per carriage-return-separated line,
 * and three response headers carry the filter, unread-count and push-registration state.
 */
package tds.statref.alerts;

import java.util.ArrayList;

import tds.statref.model.Headers;
import tds.statref.model.Resource;
import tds.statref.util.StringUtils;
import tds.statref.util.Utilities;

public final class AlertArticlesResponse extends Resource
{
    public ArrayList<AlertArticle> articles = new ArrayList<>();
    public boolean noFilterSelections = false;
    public int remainingUnreadCount = 0;
    public boolean registeredForPush = false;

    @Override
    public final void parseResponse(byte[] data, String[] params, Headers headers)
    {
        String stringData = Utilities.bytesToString(data);
        // Blank lines are skipped, and rows too short to fill the article fields are dropped
        // because their date stays null.
        String[] stringArray = stringData.split("\r", -1);

        for (int i = 0; i < stringArray.length; i++)
        {
            if (StringUtils.isBlank(stringArray[i]))
            {
                continue;
            }

            AlertArticle article = new AlertArticle(stringArray[i]);

            if (article.date != null)
            {
                this.articles.add(article);
            }
        }

        // The flags are compared after lowercasing, so "TRUE" and "True" both count as true, and
        // any other value counts as false.
        this.noFilterSelections = headers.getHeader("No-Filter-Selections").toLowerCase().equals("true");
        // A missing or non-numeric count becomes 0.
        this.remainingUnreadCount = Utilities.parseIntOrDefault(headers.getHeader("Remaining-Unread-Count"), 0);
        this.registeredForPush = headers.getHeader("Registered-For-Push").toLowerCase().equals("true");
    }
}
