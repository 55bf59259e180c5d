/*
 * Tab activity whose options menu opens as though the screen were at most 'large', restoring the
 * real screen layout right afterwards.
 */
package tds.statref;

import android.app.TabActivity;
import android.content.res.Configuration;

public class TDSTabActivity extends TabActivity {

    // Reports screens larger than 'large' as 'large' while the options menu opens
    @Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            // The Configuration object is changed in place, so its original screenLayout must be
            // put back after the menu call.
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

}
