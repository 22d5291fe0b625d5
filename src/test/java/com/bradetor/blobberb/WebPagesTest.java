package com.bradetor.blobberb;

import static com.bradetor.blobberb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

	@ClassRule
	public static final ExternalResource servers = TestSupport.standInServers(List.of());

	@Before
	public void reset() {
		TestSupport.reset();
	}

	@Test
	public void playerStatusShowsThePageOfTheDevicesId() {
		Blobber menu = TestSupport.startMainMenu();
		menu.findViewById(R.id.Button02).performClick();
		PlayerStatusActivity status = TestSupport.startedActivity(menu, PlayerStatusActivity.class);

		String id = BlobberCommon.getMd5Hash(TestSupport.IMEI);
		// getLastLoadedUrl gives the URL the WebView was last told to load. The page text is
		// checked by a separate fetch.
		String url = shadowOf(status.webView).getLastLoadedUrl();
		assertEquals("http://localhost/blobber/playerstatus.php?id=" + id, url);
		assertTrue(TestSupport.fetch(url).contains("Player " + id + " is not known yet"));
	}

	@Test
	public void otherSoftwaresShowsTheListPage() {
		Blobber menu = TestSupport.startMainMenu();
		menu.findViewById(R.id.Button03).performClick();
		OtherSoftwaresActivity other = TestSupport.startedActivity(menu, OtherSoftwaresActivity.class);

		String url = shadowOf(other.webView).getLastLoadedUrl();
		assertEquals("http://localhost/softwarelist.php", url);
		assertTrue(TestSupport.fetch(url).contains("Other softwares"));
	}

	@Test
	public void withNoHostBothPagesShowTheErrorWhoseOkCloses() {
		for (Class<? extends Activity> page : List.of(PlayerStatusActivity.class,
				OtherSoftwaresActivity.class)) {
			Activity activity = Robolectric.buildActivity(page).setup().get();
			AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Main server unavaliable!", shadowOf(error).getMessage());
			error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			waitFor(activity::isFinishing);
		}
	}

	@Test
	public void md5KeepsTheLeadingZeros() {
		// The hash of "imei588" begins with two zero hex digits, which must be kept so the result
		// has all 32 characters.
		assertEquals("002ab95df647d449ff11cade9846b349", BlobberCommon.getMd5Hash("imei588"));
	}
}
