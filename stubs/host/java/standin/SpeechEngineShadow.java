package standin;

import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Stand-in for the device's speech engine, as a Robolectric shadow of TextToSpeech registered in
 * robolectric.properties. Robolectric's own TextToSpeech is never bound to an engine; this one acts
 * as a bound US English engine: once the app's TextToSpeech is made it reports itself ready
 * (onInit(SUCCESS), posted as the binding would), it has English and it gives its language.
 * Speaking takes time: an utterance is done a second after it is spoken, unless the engine was
 * stopped (the spoken texts are recorded by Robolectric's shadow).
 */
@Implements(TextToSpeech.class)
public class SpeechEngineShadow extends ShadowTextToSpeech {
	private static final Locale LANGUAGE = Locale.US;

	@Implementation
	@Override
	protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine, String packageName, boolean useFallback) {
		super.__constructor__(context, listener, engine, packageName, useFallback);
		new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
	}

	@Implementation
	@Override
	protected int isLanguageAvailable(Locale locale) {
		// Any English locale gives LANG_AVAILABLE, country ignored; a real US English engine
		// answers en_US with LANG_COUNTRY_AVAILABLE.
		return locale.getLanguage().equals(LANGUAGE.getLanguage()) ? TextToSpeech.LANG_AVAILABLE : TextToSpeech.LANG_NOT_SUPPORTED;
	}

	@Implementation
	@Override
	protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
		int result = super.speak(text, queueMode, params, null);
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			UtteranceProgressListener listener = getUtteranceProgressListener();
			if (!isStopped() && listener != null && utteranceId != null) {
				listener.onDone(utteranceId);
			}
		}, 1000);
		return result;
	}

	@Implementation
	protected Locale getLanguage() {
		// Always US English, even after setLanguage; TextToSpeech reports the engine's current
		// language.
		return LANGUAGE;
	}
}
