/*
 * A settings screen, built from the preferences XML, that copies each changed value into the
 * static Features store as soon as it changes. It listens for changes only while it is visible,
 * registering in onResume and unregistering in onPause. When it is launched with origin_player set
 * to true, the three player-related entries are disabled.
 */
package au.zennenex;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import au.evsatix.R;
import au.beldelix.Features;

public class PreferencesAct extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	Boolean origin_player;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        
        // player-related settings are locked when opened from the player
        origin_player = getIntent().getBooleanExtra("origin_player", false);
        if (origin_player) {
        	findPreference("playAuto").setEnabled(false);
	        findPreference("playBackVel").setEnabled(false);
	        findPreference("limitLoad").setEnabled(false);
        }
	}
	
	@Override
    protected void onResume() {
    	super.onResume();
		// Must stay paired with the unregister in onPause so the listener is not left attached
		// after the screen leaves the foreground.
		getPreferenceScreen().getSharedPreferences()
			.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
			.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sp, String key) {
		
		// Only the keys listed here are copied; a change to any other key is ignored. Each default
		// passed to a getter applies only when the key has no stored value.
		if (key.equals("readContent")) {
			Features.setReadFull( sp.getBoolean( key, true ) );
		}
		else if (key.equals("markRead")) {
			Features.setMarkRead( sp.getBoolean( key, false ) );
		}
		else if (key.equals("playAuto")) {
			Features.setPlayAuto( sp.getBoolean( key, false ) );
		}
		else if (key.equals("playBackVel")) {
			// stored as a string by the list preference
			Features.setPlayBackVel( Float.parseFloat( sp.getString( key, "1" ) ) );
		}
		else if (key.equals("limitLoad")) {
			Features.setLimitLoad( sp.getBoolean( key, true ) );
		}		
		else if (key.equals("loadImages")) {
			Features.setLoadImages( sp.getBoolean( key, true ) );
		}		
		else if (key.equals("orderDate")) {
			Features.setOrderDate( sp.getBoolean( key, true ) );
		}
	}
	
	
}
