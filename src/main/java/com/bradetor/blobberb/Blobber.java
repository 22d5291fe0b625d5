/*
 * Shows the main menu and keeps it behind an uncancellable spinner while BlobberCommon probes for
 * a reachable main server on a background thread. The result comes back through
 * onGetMainServerFinished on the UI thread. That callback closes the spinner and then either saves
 * the found host in this activity's private preferences or shows an error whose OK button finishes
 * the activity. The four buttons open other activities or close this one.
 */
package com.bradetor.blobberb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

public class Blobber extends Activity implements View.OnClickListener,
		OnGetMainServerFinishedListener {

	private Button btnStartGame;
	private Button btnPlayerStatus;
	private Button btnOther;
	private Button btnExit;
	private SharedPreferences sharedPref;
	ProgressDialog mProgressDialog;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window flags and the title feature are set before setContentView, because a window
		// feature cannot be requested once content is set.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);

		btnStartGame = (Button) findViewById(R.id.Button01);
		btnStartGame.setOnClickListener(this);
		btnPlayerStatus = (Button) findViewById(R.id.Button02);
		btnPlayerStatus.setOnClickListener(this);
		btnOther = (Button) findViewById(R.id.Button03);
		btnOther.setOnClickListener(this);
		btnExit = (Button) findViewById(R.id.Button04);
		btnExit.setOnClickListener(this);

		// The spinner is created before the probe starts, so it is already up when the result
		// arrives.
		MainServerDialog(true);
		BlobberCommon.getMainServerUrl(this, this);
		// This runs after the probe starts, yet before its callback. The callback is posted to
		// this UI thread, which is still inside onCreate.
		sharedPref = getPreferences(MODE_PRIVATE);

	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by identity against the fields set in onCreate.
		if (v == btnStartGame) {
			startActivity(new Intent(this, NewGameActivity.class));
		} else if (v == btnPlayerStatus) {
			startActivity(new Intent(this, PlayerStatusActivity.class));
		} else if (v == btnOther) {
			startActivity(new Intent(this, OtherSoftwaresActivity.class));
		} else if (v == btnExit) {
			finish();
		}
	}

	/**
	 * true builds and shows a new spinner; false cancels the last one, if there is one.
	 */
	private void MainServerDialog(boolean Show) {
		if (Show) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setMessage("Connecting to main server...");
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
		} else if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}
	}

	@Override
	public void onGetMainServerFinished() {
		MainServerDialog(false);
		// A null host means the probe found no address that answered with status 200.
		if (BlobberCommon.host == null) {
			new AlertDialog.Builder(this).setMessage("Main server unavaliable!")
					.setTitle("Error")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							Blobber.this.finish();	
						}
					}).create().show();
		} else {
			// The reachable host is stored under the key "host".
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString("host", BlobberCommon.host);
			editor.commit();
		}

	}

}
