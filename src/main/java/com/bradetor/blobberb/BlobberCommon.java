/*
 * Holds static state shared across screens: the reachable server host, the candidate address list
 * and the last downloaded map names. Its helpers fill these on background threads and report back
 * through listeners on the UI thread. getMainServerUrl has to set host before GetMaps or the
 * socket code use it, because both build their addresses from it. The device identity sent to the
 * server is the MD5 hex of the telephony device id. Listener and activity are kept in static
 * fields, so a second call replaces the ones the first call will notify.
 */
package com.bradetor.blobberb;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class BlobberCommon {
	/**
	 * Shared by both background tasks for posting results to the UI thread and for reading the
	 * device id.
	 */
	static Activity activity;
	static OnGetMainServerFinishedListener getMainServerListener;
	public static String host;
	public static String[] hosts = new String[] { "blobber.example",
			"blobber-mirror.example", "203.0.113.7" }; // tried in
												// order until
												// one answers
	public static String[] maps = new String[0];
	static OnGetMapsFinishedListener getMapsListener;

	public static void getMainServerUrl(
			OnGetMainServerFinishedListener aListener, Activity aActivity) {
		activity = aActivity;
		getMainServerListener = aListener;

		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// A host found earlier is kept: the probe is skipped, but the listener is still
				// notified.
				if (host == null) {
					boolean err = false;
					int i = 0;
					// Each pass GETs /isonline.html from hosts[i], and a thrown error or a non-200
					// status marks the pass failed. For example, if the first address fails and
					// the second returns 200, the loop ends with i = 2 and err false.
					do {
						err = false;
						DefaultHttpClient httpClient = new DefaultHttpClient();
						HttpGet httpGet = new HttpGet("http://" + hosts[i]
								+ "/isonline.html");
						HttpResponse resp = null;
						try {
							resp = httpClient.execute(httpGet);
						} catch (ClientProtocolException e) {
							err = true;
							e.printStackTrace();
						} catch (IOException e) {
							err = true;
							e.printStackTrace();
						}
						// A null resp already had err set by a catch, so only a received non-200
						// status is left to check.
						if ((resp != null)
								&& (resp.getStatusLine().getStatusCode() != 200)) {
							err = true;
						}
						httpClient.getConnectionManager().shutdown();
						i++;
					} while ((i < hosts.length) && err);

					if (!err) {
						// i was incremented after the last pass, so the address that answered is
						// hosts[i - 1], which is hosts[1] in the example above.
						host = hosts[i - 1];
					}
				}
				// This is posted whether or not a host was found, and the listener tells the two
				// cases apart by checking host.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getMainServerListener.onGetMainServerFinished();
					}
				});
			}
		});
		t.start();
	}

	public static String getMd5Hash(String input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] messageDigest = md.digest(input.getBytes());
			// Signum 1 makes the 16 digest bytes a non-negative number. toString(16) drops leading
			// zero digits, so the loop pads back to 32. For example, a digest starting with byte
			// 0x0A yields 31 digits and gets one '0' prepended.
			BigInteger number = new BigInteger(1, messageDigest);
			String md5 = number.toString(16);

			while (md5.length() < 32)
				md5 = "0" + md5;

			return md5;
		} catch (NoSuchAlgorithmException e) {
			Log.e("MD5", e.getMessage());
			// Returns null when the runtime has no MD5 implementation.
			return null;
		}
	}

	public static String GetIMEI(Activity activity) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) activity
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTelephonyMgr.getDeviceId();
		// Only the MD5 hex of the device id leaves this method.
		return getMd5Hash(imei);
	}

	/*
	 * Downloads avaliable maps list and then execute OnGetMapsFinished
	 * interface method
	 */
	public static void GetMaps(OnGetMapsFinishedListener aListener,
			Activity aActivity) {
		getMapsListener = aListener;
		activity = aActivity;

		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				// Depends on host having been set by getMainServerUrl. The hashed device id goes
				// in the id query parameter.
				HttpGet httpGet = new HttpGet("http://" + host
						+ "/blobber/maps.php?id="
						+ BlobberCommon.GetIMEI(activity));
				HttpResponse resp = null;
				try {
					// On any request failure resp stays null, and maps keeps its last list.
					resp = httpClient.execute(httpGet);
				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}
				try {
					if (resp != null) {
						HttpEntity en = resp.getEntity();
						InputStreamReader is = new InputStreamReader(en
								.getContent());
						StringBuffer sb = new StringBuffer();
						// Reads the body in 128-char chunks until read returns -1, appending only
						// the l chars each call filled.
						char[] ch = new char[128];
						while (true) {
							int l = is.read(ch, 0, ch.length);
							if (l < 0)
								break;
							sb.append(ch, 0, l);
						}
						en.consumeContent();
						// For example, a body "a,b,c" gives maps {"a","b","c"}, and an empty body
						// gives a single empty string.
						maps = sb.toString().split("\\,");
					}
				} catch (IllegalStateException e) {
				} catch (IOException e) {
				}
				// The connection manager is shut down whether or not the request succeeded.
				httpClient.getConnectionManager().shutdown();
				// Called on failure too, so that the caller stops waiting.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						getMapsListener.onGetMapsFinished();
					}
				});
			}
		});

		t.start();

	}
}
