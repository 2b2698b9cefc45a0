package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.torvevo.diarylite.sqlite.EntriesDataSource;
import com.torvevo.diarylite.sqlite.model.Entry;
import com.torvevo.diarylite.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Base of the app's tests: starts screens the way the app starts them, runs the AsyncTasks they
 * start, and destroys every screen it started after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@Before
	public void resetAppState() {
		// Utils is a singleton that outlives a test's application: drop what it took from the last one.
		Utils.getInstance().sharedPreferences = null;
		Utils.getInstance().imageManager = null;
		Utils.currentEntriesNumber = 0;
		Utils.currentTasksNumber = 0;
		Utils.scheduledTasksIds.clear();
	}

	@After
	public void destroyScreens() {
		for (int i = started.size() - 1; i >= 0; i--) {
			ActivityController<?> controller = started.get(i);
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
		}
	}

	/** Starts the launcher activity, lets the splash pass and returns the Dashboard it opens. */
	protected Dashboard launchApp() {
		SplashScreen splash = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3600));
		return follow(splash, Dashboard.class);
	}

	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		settle();
		return controller.get();
	}

	/** Starts the screen and turns the device while the AsyncTasks it started still wait to run. */
	protected <T extends Activity> T launchTurned(Class<T> type, Intent intent) {
		final CountDownLatch loading = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					loading.await();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		controller.recreate();
		loading.countDown();
		settle();
		return controller.get();
	}

	/** Turns the device: the screen is made again with what it retained, then its tasks run. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T rotate(T screen) {
		for (ActivityController<?> controller : started)
			if (controller.get() == screen) {
				T turned = (T) controller.recreate().get();
				settle();
				return turned;
			}
		throw new AssertionError("not started by the test");
	}

	/** Starts the screen that {@code from} asked for last, checking it is of the expected type. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return launch(type, intent);
	}

	/** Hands the result that {@code child} finished with back to {@code parent}, as the system does. */
	protected void returnResult(Activity parent, Activity child) {
		assertEquals(true, child.isFinishing());
		shadowOf(parent).receiveResult(new Intent(parent, child.getClass()),
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Stores an entry the way the app does, through EntriesDataSource. */
	protected static void store(Entry entry) {
		EntriesDataSource entries = new EntriesDataSource(RuntimeEnvironment.getApplication());
		entries.open();
		entries.addEntry(entry);
		entries.close();
	}

	/** Runs the AsyncTasks queued so far (and those they start), then their UI-thread parts. */
	protected static void settle() {
		for (int round = 0; round < 4; round++) {
			final CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				public void run() {
					done.countDown();
				}
			});
			try {
				done.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
