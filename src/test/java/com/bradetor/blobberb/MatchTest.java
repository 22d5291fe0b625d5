package com.bradetor.blobberb;

import static com.bradetor.blobberb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MatchTest {
	/** Tilted down, red's strong source floods blue's weak one below it in a few dozen steps. */
	private static final String DUEL = "Duel 2 1 0 1 32 30 100000 32 40 1000 5 5";
	/** Its blue start port is out of range. */
	private static final String BROKEN = "Broken 1 0 0 3 32 30 100000";

	@ClassRule
	public static final ExternalResource servers = TestSupport.standInServers(List.of(DUEL, BROKEN));

	@Before
	public void reset() {
		TestSupport.reset();
		BlobberCommon.host = "localhost";
	}

	@After
	public void closeGameScreens() {
		TestSupport.closeGameScreens();
	}

	private static GameActivity player(String name, String opponent, String map) {
		return TestSupport.gameScreen(name, opponent, map).get();
	}

	@Test
	public void twoPlayersAreMatchedAndPlayUntilTheWinnerShows() {
		GameActivity ann = player("Ann", "", "");
		GameActivity bob = player("Bob", "Ann", "");
		assertEquals("Searching", shadowOf(ann.dialog).getTitle());
		waitFor(() -> shadowOf(ann).getContentView() == ann.gameView
				&& shadowOf(bob).getContentView() == bob.gameView && ann.gameView != null);
		GameActivity red = ann.mynumber == 0 ? ann : bob;
		GameActivity blue = red == ann ? bob : ann;
		assertEquals(1, blue.mynumber);
		for (GameActivity p : List.of(ann, bob)) {
			assertEquals(red.plrName, p.tvplrred.getText().toString());
			assertEquals(blue.plrName, p.tvplrblu.getText().toString());
			assertEquals("Duel", p.tvmap.getText().toString());
		}

		TestSupport.tilt(0, 5);
		Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
		// Each frame advances the main looper by 150 ms, then waits until both views have a
		// relayed step queued, which keeps the two sides in lockstep. 300 frames bound the match.
		for (int frame = 0; frame < 300 && !(ann.gameView.gameover && bob.gameView.gameover); frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			waitFor(() -> !ann.gameView.queue.isEmpty() && !bob.gameView.queue.isEmpty());
			ann.gameView.draw(screen);
			bob.gameView.draw(screen);
		}
		assertTrue(ann.gameView.gameover && bob.gameView.gameover);
		assertEquals(1, ann.gameView.winner);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		for (GameActivity p : List.of(ann, bob)) {
			assertEquals("Game over", shadowOf(p.dialog).getTitle());
			assertEquals("The winner is " + red.plrName + " !", shadowOf(p.dialog).getMessage());
		}
		// Both screens share one id, and the server counts ENDGAME once per distinct id in a
		// match, so one ended match shows as 1.
		String status = "http://localhost/blobber/playerstatus.php?id="
				+ BlobberCommon.getMd5Hash(TestSupport.IMEI);
		waitFor(() -> TestSupport.fetch(status).contains("Matches ended: 1"));

		ann.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(ann::isFinishing);
	}

	@Test
	public void aMapThatDoesNotParseIsReported() {
		// Both ask for "Broken", which the server matches by a map line's first field, so both
		// receive the map with the out-of-range blue start.
		GameActivity ann = player("Ann", "", "Broken");
		GameActivity bob = player("Bob", "", "Broken");
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog
						&& "Invalid map received".equals(shadowOf((AlertDialog) d).getMessage()))
				.count() == 2);
		assertNull(ann.gameView);
		assertNull(bob.gameView);
		// A refused map leaves no game view and no accelerometer listener registered.
		assertTrue(TestSupport.sensorListeners().isEmpty());
	}

	@Test
	public void noGameServerGivesAnError() {
		BlobberCommon.host = "127.0.0.2";
		GameActivity ann = player("Ann", "", "");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != ann.dialog);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(error).getTitle());
		assertTrue(shadowOf(error).getMessage().toString().contains("refused"));
	}

	@Test
	public void cancelWhileSearchingCloses() {
		// No client named Nobody connects, so Ann stays in the search dialog, whose neutral button
		// must close the screen.
		GameActivity ann = player("Ann", "Nobody", "");
		ann.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(ann::isFinishing);
	}
}
