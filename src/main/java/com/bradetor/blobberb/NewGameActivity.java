/*
 * Lets the player enter their own and an opponent's name, pick a map, and then launches
 * GameActivity. On creation, the names are restored from this activity's private preferences. If
 * BlobberCommon.host is set, it asks for the map list and shows a spinner dialog until
 * onGetMapsFinished fills the map spinner and closes that dialog. A click on the search button
 * saves both names and passes them, plus the chosen map name, to GameActivity.
 */
package com.bradetor.blobberb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

public class NewGameActivity extends Activity implements OnClickListener, OnGetMapsFinishedListener {

	private Button btnSearchGame;
	private EditText etPlrName;
	private EditText etOppName;

	private SharedPreferences sharedPref;

	private Spinner spMaps;

	ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);				
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.new_game);

		btnSearchGame = (Button) findViewById(R.id.Button01);
		btnSearchGame.setOnClickListener(this);

		etPlrName = (EditText) findViewById(R.id.EditText01);
		etOppName = (EditText) findViewById(R.id.EditText02);
		
		spMaps = (Spinner) findViewById(R.id.Spinner01);

		sharedPref = getPreferences(MODE_PRIVATE);
		
		etPlrName.setText(sharedPref.getString("playername", "Player"));
		etOppName.setText(sharedPref.getString("opponentname", ""));

		// With no host, no maps are requested and no dialog appears, so the spinner stays empty.
		if (BlobberCommon.host != null) {
			BlobberCommon.GetMaps(this, this);
			
			MapDialog(true);
		}
	}

	private void MapDialog(boolean start) {
		if (start) {
			 mProgressDialog = new ProgressDialog(this);
			 // The user cannot dismiss the dialog, so only onGetMapsFinished closes it, through
			 // MapDialog(false).
			 mProgressDialog.setCancelable(false);
			 mProgressDialog.setMessage("Getting maps...");
			 mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			 mProgressDialog.show();
		}
		else {
			// The null check avoids a crash if closing is requested before any dialog was created.
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
		}
	}
	
	public void onClick(View v) {
		if (v == btnSearchGame) {
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("playername", etPlrName.getText().toString());
			editor.putString("opponentname", etOppName.getText().toString());
			// The names are saved before the game starts, so the next onCreate shows them again.
			editor.commit();

			Intent i = new Intent(this, GameActivity.class);
			i.putExtra("playername", etPlrName.getText().toString());
			i.putExtra("opponentname", etOppName.getText().toString());
			String map = (String) spMaps.getSelectedItem();
			// The spinner stays empty when no map list was loaded
			if (map == null || map.equals("(Don't care)") ) map = "";
			// For example, leaving the first entry "(Don't care)" selected sends an empty mapname.
			i.putExtra("mapname", map);

			startActivity(i);
		}
	}

	public void onGetMapsFinished() {
		ArrayAdapter<String> adapterForSpinner = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
		adapterForSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spMaps.setAdapter(adapterForSpinner);
		// "(Don't care)" is added first, so it sits at position 0, the default selection, which
		// onClick turns into an empty map name.
		adapterForSpinner.add("(Don't care)");
		for(String mapName:BlobberCommon.maps)
		{
			adapterForSpinner.add(mapName);
		}
		
		MapDialog(false);
	}
}
