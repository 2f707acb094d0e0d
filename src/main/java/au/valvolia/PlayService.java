/*
 * A bound Android service that speaks text through the application's shared text-to-speech engine
 * and keeps itself in the foreground while it does so. Clients bind, get the service from the
 * binder, then call playText. playText sets the speech language, starts speaking and posts or
 * refreshes the foreground notification, and stopPlaying halts speech. Creating the service renews
 * the engine, and destroying it stops the engine and shuts it down, so the engine's lifetime
 * follows the service's.
 */
package au.valvolia;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import au.cyvolor.NRApplication;
import au.evsatix.FeedPlayer;
import au.evsatix.R;
import au.obritor.onTTSFinishListener;
import au.beldelix.Features;

import java.util.Locale;

public class PlayService extends Service {
    
	/** The Logging Tag for this class */
    @SuppressWarnings("unused")
    private final String LOG_TAG = this.getClass().getSimpleName();
    
    private static final int NOTIFICATION_ID = 5;
    private final IBinder mBinder = new PlayServiceBinder();
    private static Notification n;
	
    public class PlayServiceBinder extends Binder {
        public PlayService getService() {
            return PlayService.this;
        }
    }
    
    public void playText( String defLang, String text, boolean isLast, String notificationText, onTTSFinishListener _listener) {
    	// The language is set before speak so the text is spoken with it.
    	this.checkLang( defLang );
    	NRApplication.speak( text, _listener );
    	showNotification( notificationText );
    }
    
    public void stopPlaying() {
    	NRApplication.sTTS.stop();
    }
    
    // an empty language constant falls back to the device locale
    private void checkLang( String lang ) {
    	if (!lang.equals("")) {
    		// For example "en_GB" becomes Locale("en", "GB") through the Features parser.
    		NRApplication.sTTS.setLanguage( Features.getLocaleFromConstant( lang ) );
    	}
    	else {
    		NRApplication.sTTS.setLanguage( Locale.getDefault() );
    	}
    }

    private void showNotification(String _text) {
    	// Each call builds a new notification, but the fixed NOTIFICATION_ID makes startForeground
    	// replace the single notification instead of adding one.
    	Intent ni = new Intent(this, FeedPlayer.class);
    	ni.putExtra("fromService", true);				
		PendingIntent pi = PendingIntent.getActivity(this, 0, ni, 0);
		n = new Notification.Builder(this).setSmallIcon(R.drawable.status_play).setTicker(getText(R.string.ticker_text))
			.setContentTitle(getText(R.string.ticker_text)).setContentText(_text).setContentIntent(pi).build();
		startForeground(NOTIFICATION_ID, n);	
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        NRApplication.getInstance().renewTextToSpeech();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because the shared engine may not exist when the service is destroyed.
        if (NRApplication.sTTS != null) {
			NRApplication.sTTS.stop();
			NRApplication.sTTS.shutdown();
		}
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

}
