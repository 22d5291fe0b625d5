/*
 * Drives Game alone, one doStep at a time, on boards written as map strings, to check single
 * rules: parsing, flow along the tilt, diffusion, overlap, port capture, drains and drawing. Each
 * test reaches the private blob list by reflection, writes heights into a blob's array, steps, and
 * reads the same array back. Blob 0 draws red and blob 1 blue.
 */
package com.bradetor.blobberb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules of Game that a whole match does not pin down. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	/** Red starts on a port at (10, 10), blue on one at (50, 80), neither feeding; a wall at (20, 20). */
	private static final String BOARD = "Board 2 1 0 1 10 10 0 50 80 0 20 20";
	/**
	 * Cells are indexed y * 64 + x on a 64-wide board: CENTRE is (32, 48) = 3104, RED_PORT (10,
	 * 10) = 650 and BLUE_PORT (50, 80) = 5170.
	 */
	private static final int CENTRE = 48 * 64 + 32, RED_PORT = 10 * 64 + 10, BLUE_PORT = 80 * 64 + 50;

	private static Game game(String map) {
		return new Game(RuntimeEnvironment.getApplication(), map);
	}

	@SuppressWarnings("unchecked")
	private static List<Game.Blob> blobs(Game game) throws ReflectiveOperationException {
		Field blobs = Game.class.getDeclaredField("blobs");
		blobs.setAccessible(true);
		return (List<Game.Blob>) blobs.get(game);
	}

	private static int[] heights(Game game, int blob) throws ReflectiveOperationException {
		return blobs(game).get(blob).GetHeightMap();
	}

	@Test
	public void badMapsAreRefusedAndAGoodOneStartsBothBlobsOnTheirPorts() throws Exception {
		for (String bad : List.of("Few 1 0 0", "Counts 2 0 0 1 5 5 100", "Start 1 0 0 1 5 5 100",
				"Port 1 0 0 0 64 5 100", "Wall 1 1 0 0 5 5 100 5 96", "Number 1 0 0 0 5 x 100"))
			assertThrows(bad, IllegalArgumentException.class, () -> game(bad));

		// After one step, blob 0 is expected to hold 700 at BLUE_PORT and blob 1 to hold 300 at
		// RED_PORT, the reverse of the ports BOARD gives them. EndGameCheck gives -1 while each
		// blob still holds a port.
		Game game = game("Good 2 0 1 0 10 10 300 50 80 700");
		game.doStep();
		assertEquals(700, heights(game, 0)[BLUE_PORT]);
		assertEquals(300, heights(game, 1)[RED_PORT]);
		assertEquals(1, blobs(game).get(0).GetSourceCount());
		assertEquals(-1, game.EndGameCheck());
	}

	@Test
	public void fluidFlowsTheWayOfTheTiltAndMirroredForANegativeTilt() throws Exception {
		float[][] tilts = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
		int[] ahead = { CENTRE + 1, CENTRE - 1, CENTRE + 64, CENTRE - 64 };
		for (int t = 0; t < tilts.length; t++) {
			Game game = game(BOARD);
			int[] h = heights(game, 0);
			h[CENTRE] = 50000;
			game.SetTilt(0, tilts[t][0], tilts[t][1]);
			game.doStep();
			// The cell mirrored through CENTRE from ahead: for ahead CENTRE + 64, behind is CENTRE
			// - 64. So a negative tilt must favour the opposite side.
			int behind = 2 * CENTRE - ahead[t];
			assertTrue(Arrays.toString(tilts[t]), h[ahead[t]] > h[behind]);
		}
	}

	@Test
	public void diffusionAloneKeepsTheTotalHeight() throws Exception {
		Game game = game(BOARD);
		int[] h = heights(game, 0);
		// (21, 20) lies just right of the wall at (20, 20). With no tilt set, one step must reach
		// (22, 20) and keep the sum at 50000.
		h[20 * 64 + 21] = 50000; // beside the wall
		game.doStep();
		assertTrue(h[20 * 64 + 22] > 0);
		assertEquals(50000, Arrays.stream(h).sum());
	}

	@Test
	public void whereBothBlobsCoverACellTheSmallerHeightLeavesBoth() throws Exception {
		Game game = game(BOARD);
		heights(game, 0)[CENTRE] = 500;
		heights(game, 1)[CENTRE] = 300;
		game.doStep();
		// 500 against 300: the smaller, 300, comes off both, leaving 200 and 0.
		assertEquals(200, heights(game, 0)[CENTRE]);
		assertEquals(0, heights(game, 1)[CENTRE]);
	}

	@Test
	public void theHighestBlobAtMinWaterLevelTakesAPortAndTheOtherLosesIt() throws Exception {
		Game game = game(BOARD);
		List<Game.Blob> blobs = blobs(game);
		// With 9000 at blue's port, red leaves blue its one port. With 50000 it takes it, and
		// EndGameCheck turns from -1 to 1.
		heights(game, 0)[BLUE_PORT] = 9000;
		game.doStep();
		assertEquals(1, blobs.get(1).GetSourceCount());

		heights(game, 0)[BLUE_PORT] = 50000;
		game.doStep();
		assertEquals(2, blobs.get(0).GetSourceCount());
		assertEquals(0, blobs.get(1).GetSourceCount());
		assertEquals(1, game.EndGameCheck());

		// Blue then tops both ports with 200000, so red is left with none and EndGameCheck is
		// expected to give 0.
		heights(game, 1)[RED_PORT] = 200000;
		heights(game, 1)[BLUE_PORT] = 200000;
		game.doStep();
		assertEquals(0, blobs.get(0).GetSourceCount());
		assertEquals(0, game.EndGameCheck());
	}

	@Test
	public void aDrainLowersItsOwnersHeightButNotBelowZero() throws Exception {
		// The port at (30, 30) carries -5000, so 8000 drops to 3000 after one step, and the next
		// step stops at 0 instead of -2000.
		Game game = game("Drain 2 0 0 1 30 30 -5000 40 40 0");
		int[] h = heights(game, 0);
		h[30 * 64 + 30] = 8000;
		game.doStep();
		assertEquals(3000, h[30 * 64 + 30]);
		game.doStep();
		assertEquals(0, h[30 * 64 + 30]);
	}

	@Test
	public void drawShowsBlobZeroRedBlobOneBlueAndWallsWhite() throws Exception {
		Game game = game(BOARD);
		heights(game, 0)[CENTRE] = 16384;
		heights(game, 1)[CENTRE + 2] = 8192;
		Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
		game.Draw(new Canvas(screen));

		// Each cell is 5 by 5 pixels, so the 320 x 480 bitmap holds 64 x 96 cells. The + 2 reads a
		// cell's middle pixel, e.g. CENTRE at (162, 242).
		int red = screen.getPixel(32 * 5 + 2, 48 * 5 + 2);
		int blue = screen.getPixel(34 * 5 + 2, 48 * 5 + 2);
		// the board is drawn from RGB 565: 5 bits of red and blue
		assertEquals(128, Color.red(red), 8);
		assertEquals(0, Color.blue(red));
		assertEquals(64, Color.blue(blue), 8);
		assertEquals(0, Color.red(blue));
		assertEquals(Color.WHITE, screen.getPixel(20 * 5 + 2, 20 * 5 + 2));
		assertEquals(Color.BLACK, screen.getPixel(40 * 5 + 2, 60 * 5 + 2));
	}
}
