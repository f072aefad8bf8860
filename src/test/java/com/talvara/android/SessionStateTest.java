/*
 * Runs one app session under Robolectric with StartErrorsTest.Net as the JVM proxy selector, so
 * each https request is recorded and can be counted by URL substring. The test reaches Tutorial
 * and waits for SessionState=1, then pauses and resumes that same activity by hand through leave
 * and comeBack, which each block until one more SessionState=2 or =3 request is seen. Between
 * these steps it reads the shadow alarm and notification managers, and restoreNet puts the
 * original selector back after the test.
 */
package com.talvara.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.test.platform.app.InstrumentationRegistry;

import java.net.ProxySelector;
import java.util.Calendar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The session state the app reports (UpdateSessionState) and the 3-day reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SessionStateTest {
	@Rule
	public final AppHost host = new AppHost();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test object is built, before Net.install replaces the default, so
	 * restoreNet can undo it.
	 */
	private final ProxySelector systemNet = ProxySelector.getDefault();
	/**
	 * Set at the start of the test; leave and comeBack rely on it being installed before they are
	 * called.
	 */
	private StartErrorsTest.Net net;

	@After
	public void restoreNet() {
		ProxySelector.setDefault(systemNet);
	}

	@Test
	public void pingBackgroundForegroundAndTheThreeDayReminder() throws Exception {
		net = StartErrorsTest.Net.install();
		host.launch();
		Activity tutorial = host.runUntilTop(Tutorial.class, 30000);
		// The session's first ping.
		host.runUntil(() -> net.count("SessionState=1") > 0, 30000);

		// Home: no screen for 2 s; the reminder is set for 20:00 three days on.
		leave(tutorial);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().get(0);
		// Expected trigger: today's date plus three days at 20:00:00 local time; milliseconds stay
		// as now's, which is why the comparison below is in whole seconds.
		Calendar at = Calendar.getInstance();
		at.add(Calendar.DATE, 3);
		at.set(Calendar.HOUR_OF_DAY, 20);
		at.set(Calendar.MINUTE, 0);
		at.set(Calendar.SECOND, 0);
		assertEquals(AlarmManager.RTC, reminder.getType());
		assertEquals(at.getTimeInMillis() / 1000, reminder.getTriggerAtMs() / 1000);
		// Back: foreground, the reminder is cancelled.
		comeBack(tutorial);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Away for three days: the reminder goes off; back in the app, its notification is gone.
		leave(tutorial);
		// fireAlarm runs the alarm at once instead of after three days, and host.run(500) gives
		// the app time to post its notification.
		alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
		host.run(500);
		ShadowNotificationManager notes = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
		// The reminder's notification is looked up by id 0 with no tag.
		Notification note = notes.getNotification(0);
		assertEquals(ctx.getString(R.string.poland_notif_text), note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		comeBack(tutorial);
		// Resuming must clear every notification, not just hide this one.
		assertEquals(0, notes.size());
	}

	private void leave(Activity screen) throws Exception {
		// The count is taken before pausing, so the wait below needs a new request rather than one
		// sent earlier; it gives up after 30 s.
		int sent = net.count("SessionState=2");
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		host.runUntil(() -> net.count("SessionState=2") > sent, 30000);
	}

	private void comeBack(Activity screen) throws Exception {
		int sent = net.count("SessionState=3");
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		host.runUntil(() -> net.count("SessionState=3") > sent, 30000);
	}
}
