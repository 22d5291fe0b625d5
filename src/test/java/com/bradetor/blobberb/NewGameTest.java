package com.bradetor.blobberb;

import static com.bradetor.blobberb.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewGameTest {

	@ClassRule
	public static final ExternalResource servers = TestSupport.standInServers(List.of("Hill_top 1 0 0 0 5 5 100", "Lake 1 0 0 0 9 9 100"));

	@Before
	public void reset() {
		TestSupport.reset();
	}

	/**
	 * Clicks the menu's first button and builds the started NewGameActivity as the system would.
	 * It then waits until the map list has filled the spinner.
	 */
	private static NewGameActivity openNewGame(Blobber menu) {
		menu.findViewById(R.id.Button01).performClick();
		NewGameActivity newGame = TestSupport.startedActivity(menu, NewGameActivity.class);
		Spinner maps = newGame.findViewById(R.id.Spinner01);
		waitFor(() -> maps.getCount() > 0);
		return newGame;
	}

	private static Intent search(NewGameActivity newGame) {
		newGame.findViewById(R.id.Button01).performClick();
		Intent game = shadowOf(newGame).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
		return game;
	}

	@Test
	public void searchSavesTheNamesAndOpensTheGameWithTheChosenMap() {
		Blobber menu = TestSupport.startMainMenu();
		NewGameActivity newGame = openNewGame(menu);
		Spinner maps = newGame.findViewById(R.id.Spinner01);
		List<Object> items = new ArrayList<>();
		for (int i = 0; i < maps.getCount(); i++)
			items.add(maps.getItemAtPosition(i));
		// "(Don't care)" comes first and sends an empty mapname.
		assertEquals(List.of("(Don't care)", "Hill top", "Lake"), items);

		EditText name = newGame.findViewById(R.id.EditText01);
		EditText opponent = newGame.findViewById(R.id.EditText02);
		assertEquals("Player", name.getText().toString());
		assertEquals("", opponent.getText().toString());
		name.setText("Ann Lee");
		opponent.setText("Bob");
		Intent game = search(newGame);
		assertEquals("Ann Lee", game.getStringExtra("playername"));
		assertEquals("Bob", game.getStringExtra("opponentname"));
		assertEquals("", game.getStringExtra("mapname"));

		// A second screen from the same menu is expected to show the names typed before Search, so
		// Search must have saved them.
		NewGameActivity again = openNewGame(menu);
		assertEquals("Ann Lee", ((EditText) again.findViewById(R.id.EditText01)).getText().toString());
		assertEquals("Bob", ((EditText) again.findViewById(R.id.EditText02)).getText().toString());
		((Spinner) again.findViewById(R.id.Spinner01)).setSelection(1);
		assertEquals("Hill top", search(again).getStringExtra("mapname"));
	}

	@Test
	public void aFailedMapListStillClosesTheWaitWithOnlyDontCare() {
		BlobberCommon.host = "127.0.0.2";
		NewGameActivity newGame = Robolectric.buildActivity(NewGameActivity.class).setup().get();
		waitFor(() -> !newGame.mProgressDialog.isShowing());
		Spinner maps = newGame.findViewById(R.id.Spinner01);
		assertEquals(1, maps.getCount());
		assertEquals("", search(newGame).getStringExtra("mapname"));
	}
}
