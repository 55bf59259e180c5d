package tds.statref;

import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

public class TDSFragmentActivity extends FragmentActivity {
	
	/** Overrides activity.openOptionsMenu to ensure the menu looks the same 
	 * on all sized devices. Screens larger than 'large' are reported as 'large'
	 * while the menu opens.
	 */
	@Override
    public void openOptionsMenu() {
        Configuration config = getResources().getConfiguration();
        if ((config.screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) >
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            // config is the shared Resources configuration. Replacing all of screenLayout also
            // clears its non-size bits until the original is restored below.
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

}
