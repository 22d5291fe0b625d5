/*
 * Shows the player's status page in a WebView, loaded from BlobberCommon.host with the id query
 * set to the value of BlobberCommon.GetIMEI for this context. When host is null, no page is
 * loaded; an error dialog appears instead, and its OK button finishes the activity. The title is
 * removed before setContentView, as Android requires.
 */
package com.bradetor.blobberb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class PlayerStatusActivity extends Activity {
	WebView webView;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		webView = new WebView(this);
		webView.setBackgroundResource(R.drawable.blobber_bg);
		setContentView(webView);

		if (BlobberCommon.host != null) {
			webView.loadUrl("http://" + BlobberCommon.host
					+ "/blobber/playerstatus.php?id="
					+ BlobberCommon.GetIMEI(this));
		} else {
			new AlertDialog.Builder(this)
					.setMessage("Main server unavaliable!").setTitle("Error")
					.setNeutralButton("OK", new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create().show();
		}

	}
}
