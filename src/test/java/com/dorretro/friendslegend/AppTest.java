/*
 * Robolectric tests of the notification polling: a test launches AppActivity, feeds game data and
 * texts through NotificationSender, then runs SendNotificationJobService or fires the alarm and
 * checks the posted notifications, the keys stored through ToolByContext, and the JSON reports
 * that a_2 writes to the log. localHour shifts the default time zone so the local clock falls in a
 * chosen hour, and tearDown puts the zone back.
 */
package com.dorretro.friendslegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	/**
	 * Captured when the test instance is built, before any localHour call changes the JVM-wide
	 * default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private Application app;
	private ActivityController<AppActivity> launched;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// valid is static and outlives each activity, so it is cleared to keep a value left by an
		// earlier test from leaking in.
		AppActivity.valid = false;
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	/** Launches AppActivity as the launcher does. */
	private void launch() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() drives the activity through create, start and resume, so onCreate's calls, the
		// polling included, have run when it returns.
		launched = Robolectric.buildActivity(AppActivity.class, intent).setup();
	}

	/** Sets the default time zone so that the local time now is within the given hour. */
	static void localHour(int hour) {
		// The offset is the hour gap from UTC, wrapped into 0..23 because Java's % can go
		// negative: at 09:xx UTC, hour 22 gives ((22-9)%24+24)%24 = 13, so GMT+13:00; at 23:xx UTC
		// it gives 23. Minutes are left as in UTC.
		int offset = ((hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24 + 24) % 24;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", offset)));
	}

	/** A user of group 1024 whose last post was long ago, at 22:xx local time: a post is due. */
	private void due(int type) {
		localHour(22);
		launch();
		// The report test shows these arguments as group 1024, user_id u7, and ver and firstver
		// both 3.
		NotificationSender.refreshInformations(5, 1024, "u7", 3, 3);
		NotificationSender.refreshNotificationTitle(0, type, "Title " + type);
		NotificationSender.refreshNotificationMessage(0, type, "Message " + type);
		// A date long past makes today a new day, so the once-per-day check allows a post.
		ToolByContext.putStringForKey("notify_last", "2000-01-01");
	}

	private void runJob() {
		// onStartJob is called directly with no JobParameters, so the job body runs at once
		// without the scheduler.
		Robolectric.setupService(SendNotificationJobService.class).onStartJob(null);
	}

	private List<Notification> posted() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	static List<JSONObject> reports() throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("a_2")) {
			// Each line under the a_2 tag must be the id 31, a space, then the JSON; substring(3)
			// drops that prefix.
			assertTrue(item.msg.startsWith("31 "));
			out.add(new JSONObject(item.msg.substring(3)));
		}
		return out;
	}

	private void assertArmed() {
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(SendNotificationJobService.jobId);
		// The job must repeat every 15 minutes, 900000 ms, and the earliest pending alarm must
		// carry NotificationSender.ACTION.
		assertEquals(15 * 60 * 1000, job.getIntervalMillis());
		assertEquals(NotificationSender.ACTION, shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
				.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
	}

	@Test
	public void launchMarksRunningAndArmsPolling() {
		launch();
		assertTrue(AppActivity.valid);
		assertEquals(launched.get(), AppActivity.curApp);
		assertArmed();
		launched.destroy();
		assertFalse(AppActivity.valid);
	}

	@Test
	public void textsStoreCountsSoEveryIdAndTypeIsSent() {
		launch();
		NotificationSender.refreshNotificationMessage(0, 0, "a");
		NotificationSender.refreshNotificationMessage(1, 0, "b");
		NotificationSender.refreshNotificationMessage(0, 1, "c");
		assertEquals(2, ToolByContext.getIntForKey("notify_message_0_max"));
		assertEquals(2, ToolByContext.getIntForKey("notify_message_max_type"));
		NotificationSender.refreshNotificationTitle(4, 2, "t");
		assertEquals(5, ToolByContext.getIntForKey("notify_message_2_max"));
		assertEquals(3, ToolByContext.getIntForKey("notify_message_max_type"));
		assertEquals("b", ToolByContext.getStringForKey("notify_message_0_1"));
		assertEquals("t", ToolByContext.getStringForKey("notify_title_2_4"));
	}

	@Test
	public void jobPostsOncePerDayAndReports() throws Exception {
		due(0);
		// Type 1 has a title too, so the checks below show that rotation 0 sends type 0 only.
		NotificationSender.refreshNotificationTitle(0, 1, "Title 1");
		// Removing the job armed at launch lets assertArmed below prove that the run itself
		// re-arms it.
		app.getSystemService(JobScheduler.class).cancelAll();
		runJob();

		// Expected id for a type 0 post; other tests add the type number to this base.
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001010);
		assertEquals("Title 0", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message 0", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Message 0", n.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals("dayly", n.getChannelId());
		assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(1, ToolByContext.getIntForKey("notify_rotation"));
		assertTrue(ToolByContext.getBooleanForKey("notify_enable"));
		assertArmed();

		// One post gives two reports, send and then delivery, with push_type as a string.
		List<JSONObject> r = reports();
		assertEquals(2, r.size());
		assertEquals("PushSend", r.get(0).getString("redctm_event_name"));
		assertEquals("PushDelivery", r.get(1).getString("redctm_event_name"));
		assertEquals("0", r.get(1).getString("push_type"));

		// A second run on the same day posts and reports nothing more.
		runJob();
		assertEquals(1, posted().size());
		assertEquals(2, reports().size());
	}

	@Test
	public void alarmAndBootRunPolling() throws Exception {
		due(0);
		// Firing broadcasts NotificationSender.ACTION, and idling the main looper delivers it, so
		// the due post yields its two reports.
		shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(
				shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, reports().size());

		// Making the day new again lets the boot broadcast post once more, for four reports in
		// all.
		ToolByContext.putStringForKey("notify_last", "2000-01-01");
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, reports().size());
	}

	@Test
	public void tapReportsOpenStartsAppAndCancels() throws Exception {
		due(3);
		// Rotation 3 makes the job post type 3 under the base id plus 3; the direct send then adds
		// a type 101 post with id 0.
		ToolByContext.putIntForKey("notify_rotation", 3);
		runJob();
		NotificationSender.refreshNotificationTitle(0, 101, "S");
		NotificationSender.sendNoditification(app, "S", "", R.drawable.icon, "dayly", 101, 0);
		// Destroying clears valid, so the tap must start the app; clearing logs and started
		// activities leaves only what the tap causes.
		launched.destroy();
		ShadowLog.reset();
		shadowOf(app).clearNextStartedActivities();

		shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001010 + 3).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		JSONObject open = reports().get(0);
		assertEquals("PushOpen", open.getString("redctm_event_name"));
		assertEquals("3", open.getString("push_type"));
		assertEquals("0", open.getString("push_id"));
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
		// The tap is expected to cancel every posted notification, the type 101 one included.
		assertTrue(posted().isEmpty());

		AppActivity.valid = true;
		// With valid true, an intent with no extras still reports, with push_type -1, but starts
		// no activity.
		new NotificationClickReceiver().onReceive(app, new Intent());
		assertEquals("-1", reports().get(1).getString("push_type"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void postWaitsForANewDayAndTheGroupsHour() throws Exception {
		due(0);
		ToolByContext.putStringForKey("notify_last", "");
		// An empty notify_last makes determineTime false and leaves the key empty.
		assertFalse(NotificationSender.determineTime());
		assertEquals("", ToolByContext.getStringForKey("notify_last"));

		NotificationSender.refreshLoginAndUpdated();
		// With notify_last still empty and refreshLoginAndUpdated called, the job posts nothing.
		runJob();
		assertTrue(posted().isEmpty());

		ToolByContext.putStringForKey("notify_last", "2000-01-01");
		ToolByContext.putIntForKey("notify_groupID", 7);
		// At 22:xx group 7 is not due, though group 1024 is.
		assertFalse(NotificationSender.determineTime());

		localHour(19);
		ToolByContext.putIntForKey("notify_groupID", 1025);
		// At 19:xx group 1025 is not due but 1030 is, so the hour that counts depends on the group
		// id.
		assertFalse(NotificationSender.determineTime());
		ToolByContext.putIntForKey("notify_groupID", 1030);
		assertTrue(NotificationSender.determineTime());
		// A true result stamps today, so a second call on the same day is false.
		assertFalse(NotificationSender.determineTime());
	}

	@Test
	public void rotationFollowsVersionDailyLoginAndTypeCount() {
		due(100);
		assertEquals(0, ToolByContext.getIntForKey("notify_rotation"));
		// The last argument raised from 3 to 4 moves rotation to 100, so type 100 is sent next;
		// after that post rotation is back at 0.
		NotificationSender.refreshInformations(5, 1024, "u7", 3, 4);
		assertEquals(100, ToolByContext.getIntForKey("notify_rotation"));
		runJob();
		assertEquals("Title 100", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals(0, ToolByContext.getIntForKey("notify_rotation"));

		NotificationSender.refreshDaylyLogin(3);
		// refreshDaylyLogin(3) leaves rotation alone, 2 gives 101 and 6 gives 102.
		assertEquals(0, ToolByContext.getIntForKey("notify_rotation"));
		NotificationSender.refreshDaylyLogin(2);
		assertEquals(101, ToolByContext.getIntForKey("notify_rotation"));
		NotificationSender.refreshDaylyLogin(6);
		assertEquals(102, ToolByContext.getIntForKey("notify_rotation"));
		NotificationSender.refreshNotificationTitle(0, 102, "Title 102");
		ToolByContext.putStringForKey("notify_last", "2000-01-01");
		runJob();
		assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10001010 + 102));
		assertEquals(0, ToolByContext.getIntForKey("notify_rotation"));

		// The special types are not in the daily rotation: after type 1 comes 0, not 2.
		NotificationSender.refreshNotificationTitle(0, 1, "Title 1");
		// By now the type 102 title has raised max_type to 103, so stepping by the type count
		// alone would give 2.
		ToolByContext.putIntForKey("notify_rotation", 1);
		ToolByContext.putStringForKey("notify_last", "2000-01-01");
		runJob();
		assertEquals(0, ToolByContext.getIntForKey("notify_rotation"));
	}

	@Test
	public void sendNeedsTitleOrBodyAndRecordsPermission() throws Exception {
		launch();
		// An empty title and an empty body together post nothing.
		NotificationSender.sendNoditification(app, "", "", R.drawable.icon, "dayly", 0, 0);
		assertTrue(posted().isEmpty());
		shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
		NotificationSender.sendNoditification(app, "T", "", R.drawable.icon, "dayly", 0, 0);
		assertEquals(1, posted().size());
		// Notifications are off, yet the send still posts; the default true shows that
		// notify_enable was written false.
		assertFalse(ToolByContext.getBooleanForKey("notify_enable", true));

		due(0);
		runJob();
		// With notifications still off, the due job yields one report, not the send and delivery
		// pair.
		assertEquals(1, reports().size());
	}

	@Test
	public void reportsCarryUserFieldsIn24HourTime() throws Exception {
		due(0);
		Map<String, String> fields = new HashMap<>();
		fields.put("k", "v");
		NotificationSender.sendFirebaseInformation("Ev", fields);
		JSONObject r = reports().get(0);
		assertEquals("Ev", r.getString("redctm_event_name"));
		assertEquals(31, r.getInt("id"));
		assertEquals("u7", r.getString("user_id"));
		assertEquals(3, r.getInt("ver"));
		assertEquals(3, r.getInt("firstver"));
		assertEquals(1024, r.getInt("group"));
		assertEquals("v", r.getString("k"));
		// local_time must be in 24-hour form, so 22:xx shows as 22, not 10; time is Unix seconds
		// within a minute of now.
		assertTrue(r.getString("local_time").contains(" 22:"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - r.getLong("time")) < 60);
	}
}
