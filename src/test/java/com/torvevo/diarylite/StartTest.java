package com.torvevo.diarylite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

public class StartTest extends AppTest {

	@Test
	public void launcherShowsSplashThenDashboardWithNoTasks() {
		SplashScreen splash = launch(SplashScreen.class, new Intent(Intent.ACTION_MAIN));
		assertEquals("V. 1.0 ", ((TextView) splash.findViewById(R.id.applicationVersion)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertNull(shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Dashboard dashboard = follow(splash, Dashboard.class);

		assertEquals("No Tasks...",
				((TextView) dashboard.findViewById(R.id.dashboardTasksReminder)).getText().toString());
	}
}
