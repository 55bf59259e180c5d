/*
 * Reads queued text aloud through the Android TextToSpeech engine, one queued entry at a time.
 * speak appends entries and calls speakNext, which creates the engine lazily; the init listener
 * checks English support and resumes the queue. Each entry is split into sentence-sized utterances
 * whose ids carry the part number, and the utterance listener advances the queue when the last
 * part finishes. All shared state is guarded by the manager's monitor, and changes to the speed or
 * pitch preferences are pushed to the engine as they happen.
 */
package tds.statref.util;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import tds.statref.KillNotificationsService;

public final class TtsManager implements SharedPreferences.OnSharedPreferenceChangeListener{
	Context context;
	LinkedList<String> pendingTexts = new LinkedList<String>();
	TextToSpeech tts;
	TtsCallback callback = null;
	boolean serviceBound = false;
	/**
	 * A value of -1 is never a real setting, so the first applySettings after an engine is created
	 * always sends both values.
	 */
	float speechRate = -1;
	float pitch = -1;

	/**
	 * Runs after the engine finishes starting; any outcome except an available English language
	 * drops the engine and discards the queue.
	 */
	TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
		@Override
		public final void onInit(int status) {
			if(status != TextToSpeech.SUCCESS){
				Utilities.showAlert(context, "Unable to initialize Text-To-Speech engine.");
				return;
			}
			synchronized(TtsManager.this){
				switch(tts.isLanguageAvailable(Locale.ENGLISH)){
				case TextToSpeech.LANG_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_AVAILABLE:
				case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:{
						Locale currentLocale = tts.getLanguage();
						// A null current language means the engine did not start usably, so it is
						// discarded and the next speakNext builds a fresh one.
						if(currentLocale == null){
							tts = null;
							pendingTexts.clear();
							String additionalMessage = "";
							if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
								additionalMessage = " This is a known issue with Android 4.1. It may work if you try again.";
							Utilities.showAlert(context, "Text-To-Speech failed to initialize correctly." + additionalMessage);
							return;
						}
						if(!currentLocale.getLanguage().equals("en"))
							tts.setLanguage(Locale.ENGLISH);
						// Completion callbacks drive the queue, so without this listener only the
						// first entry would ever be spoken.
						tts.setOnUtteranceCompletedListener(utteranceListener);
					}
					break;
				case TextToSpeech.LANG_MISSING_DATA:
					tts = null;
					pendingTexts.clear();
					if(callback != null)
						callback.onLanguageDataMissing();
					return;
				case TextToSpeech.LANG_NOT_SUPPORTED:
					tts = null;
					pendingTexts.clear();
					Utilities.showAlert(context, "Text-To-Speech is not available on this device.");
					return;
				}
				// Entries queued while the engine was starting are spoken now.
				if(!pendingTexts.isEmpty())
					speakNext();
			}
		}
	};
	TextToSpeech.OnUtteranceCompletedListener utteranceListener = new TextToSpeech.OnUtteranceCompletedListener() {
		@Override
		public void onUtteranceCompleted(String utteranceId) {
			//utterance ids are "tag,part,total"; move on once the last part is done
			final String[] controlParts = utteranceId.split(",", -1);
			// For example, "r1,2,2" ends a two-part entry and starts the next one, while "r1,1,2"
			// is ignored.
			if((controlParts.length == 3) && controlParts[1].equals(controlParts[2])){
				speakNext();
			}
		}
	};
	public TtsManager(Context context){
		this.context = context;
		// Lets speed and pitch changes reach the engine while it is reading.
		PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
	}
	private void shutdownEngine(){
		synchronized(this){
			if(tts != null)
				try{
					stop();
					tts.shutdown();
					tts = null;
				}catch(Exception e){}
		}
	}
	/**
	 * Sends only the values that differ from those last applied; exceptions are ignored, for
	 * example when no engine exists yet.
	 */
	private void applySettings(){
		try{
			float pitch = AppSettings.getTtsPitch();
			if(pitch != this.pitch){
				tts.setPitch(this.pitch = pitch);
			}
			float speed = AppSettings.getTtsSpeed();
			if(speed != this.speechRate){
				tts.setSpeechRate(this.speechRate = speed);
			}
		}catch(Exception e){}
	}
	private void speakNext(){
		synchronized(this){
			// With no engine, one is created and this call returns; the init listener calls
			// speakNext again once the engine is ready.
			if(tts == null){
				synchronized(this){
					shutdownEngine();
					tts = new TextToSpeech(context, initListener);
					// A new engine has default settings: the next applySettings call sends both values.
					speechRate = pitch = -1;
				}
				return;
			}
			// An empty queue means reading is finished, so stop resets state and removes the
			// notification.
			String nextText = pendingTexts.poll();
			if(nextText == null){
				stop();
				return;
			}
			String responseTag = "";
			String body = "";
			// Entries look like "tag:body"; for example, "r2:Hello" gives tag "r2" and body
			// "Hello".
			int colon = nextText.indexOf(":");
			if(colon >= 0){
				responseTag = nextText.substring(0, colon);
			}
			if(nextText.length() > responseTag.length() + 1){
				body = nextText.substring(responseTag.length() + 1);
			}
			if(body.equals(Character.toString((char)4))){
				//a lone end-of-transmission character marks the end of the tagged text
				if(callback != null){
					callback.onEndMarker(responseTag);
				}
				else
					stop();
				return;
			}
			// Leading and trailing punctuation and whitespace are trimmed, and entries that are
			// then blank are skipped by recursing to the next one.
			final String textToSpeak = StringUtils.trimChars(body, " \t\r\n[]{}()—•.,");
			if(StringUtils.isBlank(textToSpeak)) {
				speakNext();
				return;
			}
			applySettings();
			// Each line or sentence becomes its own utterance; "A. B" gives parts "A" and " B"
			// with ids "tag,1,2" and "tag,2,2".
			final String[] textParts = textToSpeak.split("\\n|\\r|\\.", -1);
			for(int i = 0; i < textParts.length; i++){
				HashMap<String,String> controlsMap = new HashMap<String,String>();
				// Commas in the tag become underscores so that the completion listener always
				// splits the id into exactly three fields.
				controlsMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, responseTag.replace(',', '_') + ',' + (i + 1) + ',' + textParts.length);
				int status = tts.speak(textParts[i], TextToSpeech.QUEUE_ADD, controlsMap);
				// When the engine rejects an utterance, it is shut down and the next speakNext
				// creates a new one.
				if(status != TextToSpeech.SUCCESS){
					if(callback != null)
						callback.onSpeakFailed();
					//there's a problem, just stop and start over
					shutdownEngine();
					return;
				}
			}
			if(callback != null)
				callback.onSpeakingChanged(responseTag);
		}
	}
	public final void shutdownIfIdle(){
		synchronized(this){
			if(tts != null){
				try{
					if(!tts.isSpeaking())
						shutdownEngine();
				}catch(Exception e){}
			}
		}
	}
	public final void setCallback(TtsCallback callback){
		synchronized(this){
			this.callback = callback;
		}
	}
	public final void speak(String[] texts, String title){
		synchronized(this){
			try{
				for(int i = 0; i < texts.length; i++)
					pendingTexts.add(texts[i]);
				// The notification service is bound only once per reading session, and not at all
				// when auto-stop is enabled.
				if(!serviceBound && !AppSettings.isTtsAutoStop()){
					ServiceConnection conn  = new TtsServiceConnection(this, title);
					context.bindService(new Intent(context, KillNotificationsService.class), conn, Context.BIND_AUTO_CREATE);
				}
				serviceBound = true;
				speakNext();
			}catch(Exception e){}
		}
	}
	public final void clearCallback(TtsCallback clearMe){
		synchronized(this){
			if(clearMe == callback)
				callback = null;
		}
	}
	public final boolean isSpeaking(){
		synchronized(this){
			try{
				if(tts != null){
					// While a session is bound, an existing engine counts as speaking even between
					// utterances.
					if(!serviceBound){
						if(!tts.isSpeaking())
							return !pendingTexts.isEmpty();
					}
					return true;
				}
			}catch(Exception e){}
			return false;
		}
	}
	public final void stop(){
		synchronized(this){
			if(tts != null){
				// Clearing this makes the next speak bind the service and show the notification
				// again.
				serviceBound = false;
				try{
					if(callback != null)
						callback.onSpeakingChanged(null);
				}catch(Exception e){}
				try{
					tts.stop();
					pendingTexts.clear();
				}catch(Exception e){}
			}
			// Notification id 0 is the one posted by TtsServiceConnection.
			try{
				((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			}catch(Exception e){}
		}
	}
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(key.equals("pref_tts_speed") || key.equals("pref_tts_pitch")){
			applySettings();
		}
	}
}
