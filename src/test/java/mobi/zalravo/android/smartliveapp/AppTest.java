package mobi.zalravo.android.smartliveapp;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import mobi.zalravo.android.services.PollingManager;
import mobi.zalravo.android.stub.Backend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared ground of the tests: the back-end replacement is booted and emptied before each test,
 * polling is stopped after it (PollingManager keeps its statics across tests), and the helpers
 * below run the main looper while the app's background tasks and the server do their part.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;

	@Before
	public void bootBackend() {
		Backend.start();
		Backend.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Views still waiting for a layout pass would otherwise break the next test's first frame. */
	@After
	public void stopPolling() {
		shadowOf(Looper.getMainLooper()).idle();
		PollingManager.getInstance(app).stopAll();
	}

	/** Runs what is due on the main thread and gives background threads time. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Taps the view as a finger does: a touch down and up at its centre, dispatched through its window. */
	protected static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idle(); // lays out what was just shown
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition gives a non-null, non-false value (at most 15 s). */
	protected static <T> T waitFor(String what, Callable<T> condition) throws Exception {
		for (int i = 0; i < 150; i++) {
			T value = condition.call();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			idle();
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The next activity that the screen started, waiting for background tasks to start it. */
	protected static Intent nextStarted(final Activity screen) throws Exception {
		return waitFor(screen.getClass().getSimpleName() + " to start a screen", new Callable<Intent>() {
			public Intent call() {
				return shadowOf(screen).getNextStartedActivity();
			}
		});
	}

	/** Creates, starts and resumes the activity the intent names, as Android does. */
	protected static <A extends Activity> A open(Class<A> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected <A extends Activity> A open(Class<A> cls) {
		return open(cls, new Intent(app, cls));
	}

	/** Follows a recorded intent to the screen it names. */
	@SuppressWarnings("unchecked")
	protected static <A extends Activity> A follow(Intent intent) throws Exception {
		assertNotNull(intent.getComponent());
		return open((Class<A>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Signs a device up with the back end, as Settings does, and keeps it where the app reads it. */
	protected String registerDevice(String name, String email, String phone) throws Exception {
		InputStream in = new URL("https://device.appservice.example/webservices/2/signup.do?platform=android&version=1.1&lang=en&hw=test&name="
				+ name + "&telephone=" + phone + "&email=" + email).openStream();
		String device = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("device");
		in.close();
		app.getSharedPreferences("setting_page_details", Context.MODE_PRIVATE).edit().putString("success", "true")
				.putString("device", device).putString("name", name).putString("email", email)
				.putString("cellNo", phone).commit();
		return device;
	}
}
