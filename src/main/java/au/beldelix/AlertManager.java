/*
 * Builds simple Android alert dialogs from a title and message. show creates and displays one
 * right away, with a neutral OK button whose listener does nothing, so pressing it only closes the
 * dialog. makeAcceptable returns a builder that has not been shown, so the caller can add buttons
 * and then show it.
 */
package au.beldelix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import au.evsatix.R;

public class AlertManager {
	
	private static AlertDialog.Builder dialog;
	
	public static void show(String title, String text, Context context) {
		
		dialog = new AlertDialog.Builder( context );
		dialog.setTitle( title );
		dialog.setMessage( text );
		dialog.setNeutralButton(R.string.OK, 
				new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) { }
					});
		dialog.show();
		
	}
	
	public static AlertDialog.Builder makeAcceptable(String title, String text, Context context) {
		
		AlertDialog.Builder res = new AlertDialog.Builder( context );
		res.setTitle( title );
		res.setMessage( text );
		
		return res;
		
	}
	
	public static void show_addSubscription(Context context) {
	}

}
