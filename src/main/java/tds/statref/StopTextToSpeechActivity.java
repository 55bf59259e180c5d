/*
 * Stops text-to-speech through the application's shared manager, then finishes at once without
 * showing any content.
 */
package tds.statref;

import android.app.Activity;
import android.os.Bundle;

// Simply shuts down text-to-speech processing
public class StopTextToSpeechActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        STATRefApplication.getTtsManager().stop();
        finish();
    }
}
