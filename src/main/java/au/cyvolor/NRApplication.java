/*
 * Holds the single application instance and one shared text-to-speech engine, which onCreate
 * creates and which onInit configures once the engine reports success. speak flushes the queue and
 * speaks text under a fixed utterance id. It stores the caller's listener, which
 * onUtteranceCompleted invokes when that id finishes. The speech parameter map is built only in
 * onInit.
 */
package au.cyvolor;

import android.app.Application;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import au.obritor.onTTSFinishListener;
import au.beldelix.Features;

import java.util.HashMap;
import java.util.Locale;

public class NRApplication extends Application implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener{
	private final String LOG_CAT = getClass().getSimpleName();
	
    private static NRApplication sInstance;
    
    public static TextToSpeech sTTS;
    private static HashMap<String, String> sSpeechHash;
    private static onTTSFinishListener listener;
    /**
     * Every utterance is tagged with this one id, so each finished speak call matches it.
     */
    private static final String UTTERANCE_DONE = "0";
    
    /**
     * Gets instance of NRApplication
     *
     * @return NRApplication
     */
    public static synchronized NRApplication getInstance() {
        return sInstance;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        renewTextToSpeech();
    }
    // Implements TextToSpeech.OnInitListener
    public void onInit(int status) {
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
        sSpeechHash = new HashMap<String, String>();
        // Audio plays on the music stream.
        sSpeechHash.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        sSpeechHash.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTERANCE_DONE);
        	
        if (status == TextToSpeech.SUCCESS) {
        	sTTS.setPitch(1.1f);
        	// The speech rate comes from Features.getPlayBackVel when the engine is initialized.
        	sTTS.setSpeechRate(Features.getPlayBackVel());
        	sTTS.setLanguage(Locale.getDefault());
        	sTTS.setOnUtteranceCompletedListener(this);
        }
    }
    
    public static void speak(String _text, onTTSFinishListener _listener) {
        // The listener is set first, as a short utterance may finish before speak returns.
        listener = _listener;
        // QUEUE_FLUSH drops any utterance still queued or playing before this text starts.
        sTTS.speak(_text, TextToSpeech.QUEUE_FLUSH, sSpeechHash);
    }
    
	@Override
	public void onUtteranceCompleted(String uttId) {
        if (uttId.equals(UTTERANCE_DONE))
        	listener.onFinish();
	}
	
    /**
     * recreates text-to-speech
     */
    public void renewTextToSpeech() {
        // Each call replaces the shared engine, and this instance receives its init callback.
        sTTS = new TextToSpeech(this, this);
    }
}
