/*
 * A screen with a text field and a button: each press broadcasts the field's current text, stored
 * under Service_OXHOO.DATA_KEY, so that the service can write it to the serial port.
 */
package fr.fendato.android.displayoxhoo.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Home extends Activity {

	
	// VISOR
	
  Button VFD;
  EditText VFD_TEST;
  
  private View.OnClickListener myVFD =new View.OnClickListener() {

      public void onClick(View v) {
    	  
    	  
    	  //GESTION IHM
          String vfdtext = VFD_TEST.getText().toString();
          
          
          //CREATION INTENT AVEC BUNDLE
  		Intent lIntent = new Intent("fr.fendato.android.serviceoxhoo.action.START_OXHOO_SERVICE");
  		
  		Bundle lBundle = new Bundle();
  		
  		// The key must match the one Service_OXHOO reads, or the service gets null for the text.
  		lBundle.putString(Service_OXHOO.DATA_KEY, vfdtext);
  		
  		lIntent.putExtras(lBundle);
  		
  		// Sent as a broadcast rather than through startService; OXHOOReceiver redirects intents
  		// like this one to Service_OXHOO.
  		sendBroadcast(lIntent);
    	  
      }
  };
	
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		VFD = findViewById(R.id.VFD);
		VFD_TEST = findViewById(R.id.VFD_TEST);
		VFD.setOnClickListener(myVFD);
	}
}
