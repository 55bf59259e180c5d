/*
 * Converts an HTML string to a Spanned, choosing the Html.fromHtml overload by platform level so
 * newer devices use the flag form and older ones the single-argument form.
 */
package tds.statref.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;

/**
 * Provides HTML utilities.
 */
public final class HtmlUtils {

    /**
     *
     * @param html qualified html string
     * @return spanned string
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Spanned fromHtml(String html) {

        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

            // The legacy mode keeps the older parsing behaviour, so both branches render alike.
            spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);

        }else{

            spanned = Html.fromHtml(html);

        }
        return spanned;
    }

}
