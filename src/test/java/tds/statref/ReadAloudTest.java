package tds.statref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.webkit.WebView;

import tds.statref.util.AppSettings;

/** Job 17: read a document aloud at the preferred speed and pitch, and stop it. */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {

	/** Opens the handbook's preface from its contents, loaded, and taps its speech button. */
	static ActivityController<DocumentActivity> openAndTapSpeech() {
		Activity titles = Driver.logIn("reader", "reader123");
		TocTest.row(titles, R.id.titleList, 0).performClick();
		Activity toc = Driver.next(titles);
		TocTest.row(toc, R.id.tocList, 1).performClick();
		Driver.waitFor(() -> shadowOf(toc).peekNextStartedActivity() != null);
		ActivityController<DocumentActivity> doc = Robolectric.buildActivity(DocumentActivity.class, shadowOf(toc).getNextStartedActivity()).setup();
		DocumentTest.loaded(doc.get());
		doc.get().findViewById(R.id.ivTTS).performClick();
		return doc;
	}

	/**
	 * Hands over the page's text as its script AndroidStartTTS does: each block's id and text, then the end mark.
	 * The app then makes its speech engine, which reports itself ready.
	 */
	static void pageSpeaks(DocumentActivity doc) throws Exception {
		WebView view = doc.findViewById(R.id.wvDocument);
		assertEquals("javascript:AndroidStartTTS();", shadowOf(view).getLastLoadedUrl());
		StringBuilder text = new StringBuilder();
		Matcher m = Pattern.compile("<(\\w+) class=\"blk\" id=\"(a\\d+)\"[^>]*>(.*?)</\\1>").matcher(shadowOf(view).getLastLoadDataWithBaseURL().data);
		while (m.find()) {
			text.append(m.group(2)).append(':').append(m.group(3).replaceAll("<[^>]*>", "")).append('\u0003');
		}
		SearchTest.call(doc, R.id.wvDocument, "NewTTS", text.append("end:\u0004").toString());
	}

	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void theSpeechButtonReadsThePageAtThePreferredSpeedAndPitchAndStopsFromTheButtonOrTheNotification() throws Exception {
		SrPreferenceActivity prefs = PreferencesTest.open();
		PreferencesTest.set(prefs, "pref_tts_speed", "125%");
		PreferencesTest.set(prefs, "pref_tts_pitch", "High");
		PreferencesTest.set(prefs, "pref_tts_automatic_stop", null);
		// the system binds the app's declared service
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), KillNotificationsService.class),
				Robolectric.buildService(KillNotificationsService.class).create().get().onBind(null));
		DocumentActivity doc = openAndTapSpeech().get();
		assertEquals("Text-To-Speech Starting", Driver.toast());
		pageSpeaks(doc);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(Arrays.asList("Preface"), shadowOf(tts).getSpokenTextList());
		Bundle engine = ReflectionHelpers.getField(tts, "mParams");
		assertEquals(125, engine.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
		assertEquals(120, engine.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		Notification n = notifications().getNotification(0);
		assertEquals("Click to stop reading", n.extras.getString(Notification.EXTRA_TEXT));

		doc.findViewById(R.id.ivTTS).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
		assertFalse(STATRefApplication.getTtsManager().isSpeaking());
		assertNull(notifications().getNotification(0));

		doc.findViewById(R.id.ivTTS).performClick();
		pageSpeaks(doc);
		assertTrue(STATRefApplication.getTtsManager().isSpeaking());
		Intent tap = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		Robolectric.buildActivity(StopTextToSpeechActivity.class, tap).setup();
		assertFalse(STATRefApplication.getTtsManager().isSpeaking());
		assertNull(notifications().getNotification(0));
	}

	@Test
	public void leavingTheDocumentStopsReadingWhenSetToStopAutomatically() throws Exception {
		ActivityController<DocumentActivity> doc = openAndTapSpeech();
		pageSpeaks(doc.get());
		assertTrue(STATRefApplication.getTtsManager().isSpeaking());
		assertEquals(0, notifications().size());
		doc.pause().stop().destroy();
		assertFalse(STATRefApplication.getTtsManager().isSpeaking());
	}

	@Test
	public void theDefaultPitchAndAnUnknownSpeedGiveTheNormalRate() {
		assertEquals(1.0f, AppSettings.getTtsPitch(), 0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_tts_speed", "fast").commit();
		assertEquals(1.0f, AppSettings.getTtsSpeed(), 0);
	}

	@Test
	public void theEnginesRegionalEnglishVoiceIsKept() throws Exception {
		pageSpeaks(openAndTapSpeech().get());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals(Arrays.asList("Preface"), shadowOf(tts).getSpokenTextList());
		assertNull(shadowOf(tts).getCurrentLanguage());
	}
}
