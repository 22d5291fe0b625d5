package com.bradetor.blobberb;

import static com.bradetor.blobberb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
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
public class MainMenuTest {

	@ClassRule
	public static final ExternalResource servers = TestSupport.standInServers(List.of());

	@Before
	public void reset() {
		TestSupport.reset();
	}

	@Test
	public void lookupPassesAHostThatDoesNotAnswerAndKeepsTheNext() {
		// nothing listens on 127.0.0.2
		BlobberCommon.hosts = new String[] { "127.0.0.2", "localhost" };
		// setup runs the activity through onCreate, which shows the spinner and starts the lookup.
		// waitFor then idles the main looper until the spinner closes.
		Blobber menu = Robolectric.buildActivity(Blobber.class).setup().get();
		ProgressDialog spinner = menu.mProgressDialog;
		assertEquals("Connecting to main server...", shadowOf(spinner).getMessage());

		waitFor(() -> !spinner.isShowing());
		assertEquals("localhost", BlobberCommon.host);
		// The chosen host is both set in BlobberCommon and saved in the activity's preferences
		// under "host".
		assertEquals("localhost", menu.getPreferences(0).getString("host", null));
		assertFalse(menu.isFinishing());
	}

	@Test
	public void noHostAnsweringShowsTheErrorWhoseOkCloses() {
		BlobberCommon.hosts = new String[] { "127.0.0.2" };
		Blobber menu = Robolectric.buildActivity(Blobber.class).setup().get();
		// The progress dialog stays the latest alert until the error dialog replaces it.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu.mProgressDialog);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Main server unavaliable!", shadowOf(error).getMessage());
		assertNull(BlobberCommon.host);

		error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(menu::isFinishing);
	}

	@Test
	public void menuButtonsOpenTheirScreensAndExitCloses() {
		Blobber menu = TestSupport.startMainMenu();
		// Button01 to Button03 are expected to start these three screens in this order. Button04
		// finishes the menu.
		int[] buttons = { R.id.Button01, R.id.Button02, R.id.Button03 };
		Class<?>[] screens = { NewGameActivity.class, PlayerStatusActivity.class,
				OtherSoftwaresActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(),
					shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
		assertFalse(menu.isFinishing());
		menu.findViewById(R.id.Button04).performClick();
		assertTrue(menu.isFinishing());
	}
}
