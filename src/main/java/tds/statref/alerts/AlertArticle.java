/*
 * Holds one alert article. It is built either from a rank, id and subject, or by splitting one
 * delimited server row into seven fields in a fixed order: id, date, title, journal, category,
 * subject and rank.
 */
package tds.statref.alerts;

import java.io.Serializable;

import tds.statref.util.Utilities;

public final class AlertArticle implements Serializable
{
    public int rank;
    public String articleId;
    public String subject;
    public String date;
    public String title;
    public String journal;
    public String category;

    public AlertArticle(int rank, String articleId, String subject)
    {
        this.rank = rank;
        this.articleId = articleId;
        this.subject = subject;
    }

    public AlertArticle(String row)
    {
        // The -1 limit keeps trailing empty fields, so a row whose last fields are blank still
        // splits into seven entries and is not rejected.
        String[] arr = row.split("\u258c", -1);

        // A row with fewer than seven fields leaves every string null and rank 0.
        // AlertArticlesResponse drops such rows by their null date.
        if (arr.length >= 7)
        {
            this.articleId = arr[0];
            this.date = arr[1];
            this.title = arr[2];
            this.journal = arr[3];
            this.category = arr[4];
            this.subject = arr[5];
            this.rank = Utilities.parseIntOrDefault(arr[6], -1);
        }
    }
}
