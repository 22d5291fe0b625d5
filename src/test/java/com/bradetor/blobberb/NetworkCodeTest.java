package com.bradetor.blobberb;

import static com.bradetor.blobberb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** BlobberNetworkCode, joined to GameActivity, as a peer in the game server's place sees it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkCodeTest {
	private static final String MAP = "Duel 2 0 0 1 32 30 100000 32 40 1000";
	/**
	 * The id sent in HELLO: the MD5 hex of the IMEI that TestSupport.reset gives the device.
	 */
	private static final String ID = BlobberCommon.getMd5Hash(TestSupport.IMEI);
	private ServerSocket gameServer;
	private Socket peer;
	private BufferedReader in;
	private PrintWriter out;

	@Before
	public void setUp() throws IOException {
		TestSupport.reset();
		BlobberCommon.host = "localhost";
		gameServer = new ServerSocket(13337, 5, InetAddress.getByName("127.0.0.1"));
	}

	@After
	public void tearDown() throws IOException {
		TestSupport.closeGameScreens();
		gameServer.close();
	}

	/** Opens the game screen, takes its connection and checks the first two lines it sends. */
	private ActivityController<GameActivity> connect(String name, String opponent, String map,
			List<String> firstLines) throws IOException {
		ActivityController<GameActivity> game = TestSupport.gameScreen(name, opponent, map);
		peer = gameServer.accept();
		// A ten-second read timeout turns a missing line into a failed test instead of a hang.
		peer.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		out = new PrintWriter(peer.getOutputStream(), true);
		// waitFor idles the main looper between polls until the first line has reached the socket.
		waitFor(() -> {
			try {
				return in.ready();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		assertEquals(firstLines, List.of(in.readLine(), in.readLine()));
		return game;
	}

	@Test
	public void namesGoOutWithUnderscoresAndEmptyWishesAsQuestionMarks() throws IOException {
		connect("Ann Lee", "", "", List.of("HELLO " + ID + " Ann_Lee", "WANNAPLAY ? ?"));
		// A second connect in the same test replaces peer, in and out. The first screen stays open
		// until tearDown.
		connect("Ann", "Bob Ray", "Two lakes", List.of("HELLO " + ID + " Ann", "WANNAPLAY Bob_Ray Two_lakes"));
	}

	@Test
	public void linesWithTooFewFieldsOrABadNumberAreDroppedAndReadingGoesOn() throws IOException {
		GameActivity game = connect("Ann", "", "", List.of("HELLO " + ID + " Ann", "WANNAPLAY ? ?")).get();
		// The first two GAME lines, one too short and one with "one" as its number, must be
		// dropped while reading goes on. Only the third sets mynumber to 1 and shows Bob Ray as
		// red.
		out.println("GAME Bob");
		out.println("GAME Bob one " + MAP);
		out.println("GAME Bob_Ray 1 " + MAP);
		waitFor(() -> game.gameView != null);
		assertEquals(1, game.mynumber);
		assertEquals("Bob Ray", game.tvplrred.getText().toString());

		// Likewise the short S line and the one holding x are dropped, so exactly one step is
		// queued, with y1 taken from 0.25.
		out.println("S 3 3 0.5");
		out.println("S 3 3 x 0 0 0");
		out.println("S 3 3 0.5 0.25 0 0");
		waitFor(() -> !game.gameView.queue.isEmpty());
		assertEquals(1, game.gameView.queue.size());
		assertEquals(0.25f, game.gameView.queue.peek().y1, 0f);
	}

	@Test
	public void tiltGoesOutNormalisedAndMirroredThroughAStopAndLeavingSendsCancel() throws IOException {
		ActivityController<GameActivity> controller = connect("Ann", "", "",
				List.of("HELLO " + ID + " Ann", "WANNAPLAY ? ?"));
		GameActivity game = controller.get();
		out.println("GAME Bob 0 " + MAP);
		waitFor(() -> game.gameView != null);
		TestSupport.tilt(3, 4);
		out.println("START");
		waitFor(() -> shadowOf(game).getContentView() == game.gameView);
		// The reading (3, 4), of length 5, goes out scaled to length 1 as (0.6, 0.8). (0.3, 0.4),
		// of length 0.5, goes out unchanged. x is negated both times.
		assertEquals("R 0 -0.6 0.8", in.readLine());
		TestSupport.tilt(0.3f, 0.4f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals("R 1 -0.3 0.4", in.readLine());

		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		// Stopped but not destroyed, the screen still sends step 2 with its last tilt.
		assertEquals("R 2 -0.3 0.4", in.readLine());
		controller.destroy();
		assertEquals("CANCEL", in.readLine());
		// After CANCEL the step counter must stay put through 300 ms of looper time, and no sensor
		// listener may remain.
		long sent = game.stepindex;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(sent, game.stepindex);
		assertTrue(TestSupport.sensorListeners().isEmpty());
	}

	@Test
	public void theServerClosingTheConnectionIsAnError() throws IOException {
		GameActivity game = connect("Ann", "", "", List.of("HELLO " + ID + " Ann", "WANNAPLAY ? ?")).get();
		peer.close();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != game.dialog);
		assertEquals("Connection closed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
