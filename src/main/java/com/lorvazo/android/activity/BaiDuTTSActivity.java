/*
 * Singleton that speaks text through Android's TextToSpeech. The engine in mTts is created lazily
 * by speak and set to Chinese once onInit reports success. stopTTS may null mTts, which the next
 * speak replaces through initialTts.
 */
package com.lorvazo.android.activity;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

public class BaiDuTTSActivity implements TextToSpeech.OnInitListener {
	private static Context mContext = null;
	private static BaiDuTTSActivity instance = null;
	private TextToSpeech mTts = null;

	private BaiDuTTSActivity() {}
	public static BaiDuTTSActivity getInstance(Context ctx) {
		if (instance == null) instance = new BaiDuTTSActivity();
		mContext = ctx;
		return instance;
	}
	public synchronized void initialTts() {
		if (mTts == null) {
			// The engine is bound to the application context rather than to whichever context
			// getInstance last stored.
			mTts = new TextToSpeech(mContext.getApplicationContext(), this);
		}
	}
	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			mTts.setLanguage(Locale.CHINESE);
		}
	}
	public void speak(String text) {
		initialTts();
		// QUEUE_ADD puts the text behind speech already queued instead of cutting it off.
		mTts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
	}
	/**
	 * Stops speaking. Without keepEngine the engine is shut down as well, and the next speak
	 * starts a new one.
	 */
	public synchronized void stopTTS(boolean keepEngine) {
		if (mTts != null) {
			mTts.stop();
			if (!keepEngine) {
				mTts.shutdown();
				mTts = null;
			}
		}
	}
}
