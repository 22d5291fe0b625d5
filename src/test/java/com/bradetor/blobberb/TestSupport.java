package com.bradetor.blobberb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import servers.StandInServers;

/** What the tests share: the device, the hosts on this machine, and waiting on the app's threads. */
final class TestSupport {
	static final String IMEI = "356938035643809";

	private TestSupport() {
	}

	/** The stand-in of the game's servers with these maps, for a test class's whole run. */
	static ExternalResource standInServers(List<String> maps) {
		return new ExternalResource() {
			private StandInServers servers;

			@Override
			protected void before() throws IOException {
				servers = new StandInServers(maps);
			}

			@Override
			protected void after() {
				try {
					servers.stop();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/** BlobberCommon's state outlives a test: each starts with no host and the candidates here. */
	static void reset() {
		BlobberCommon.host = null;
		BlobberCommon.hosts = new String[] { "localhost" };
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
				.setDeviceId(IMEI);
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}

	static List<SensorEventListener> sensorListeners() {
		return shadowOf(sensors()).getListeners();
	}

	/** A reading of the device's accelerometer. */
	static void tilt(float x, float y) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] { x, y, 9.8f }).build());
	}

	private static final List<ActivityController<GameActivity>> gameScreens = new ArrayList<>();

	/** The game screen as NewGameActivity's Search opens it. */
	static ActivityController<GameActivity> gameScreen(String name, String opponent, String map) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
				.putExtra("playername", name).putExtra("opponentname", opponent)
				.putExtra("mapname", map);
		gameScreens.add(Robolectric.buildActivity(GameActivity.class, intent).setup());
		return gameScreens.get(gameScreens.size() - 1);
	}

	/** Ends the game screens that a test left open, and with them their connections. */
	static void closeGameScreens() {
		for (ActivityController<GameActivity> screen : gameScreens)
			if (!screen.get().isDestroyed())
				screen.pause().stop().destroy();
		gameScreens.clear();
	}

	/** Runs what the app's threads post to the main looper until done holds. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The launcher, once its main-server lookup has ended. */
	static Blobber startMainMenu() {
		Blobber menu = Robolectric.buildActivity(Blobber.class).setup().get();
		waitFor(() -> !menu.mProgressDialog.isShowing());
		return menu;
	}

	/** The activity that from started last, created as the system would. */
	static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static String fetch(String url) {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
