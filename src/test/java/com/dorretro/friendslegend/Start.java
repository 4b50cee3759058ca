/*
 * Runs the whole path once and prints what happens rather than asserting. AppActivity starts from
 * the launcher intent, NotificationSender gets a group, a user and one title and message, and each
 * NativeUtils helper the game calls is run. The job that the launch registered is then looked up
 * and run, and the resulting notifications and a_2 log lines are printed.
 */
package com.dorretro.friendslegend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The start: Android launches the app, the native game calls through JNI, the job runs. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() completes onCreate, so the job and alarm are already armed when the job is
		// fetched below.
		AppActivity activity = Robolectric.buildActivity(AppActivity.class, launcher).setup().get();
		System.out.println("launched " + launcher.getComponent().getClassName() + ", running: " + AppActivity.valid);

		NotificationSender.refreshInformations(12, 1024, "user-1", 1, 1);
		NotificationSender.refreshNotificationTitle(0, 0, "Your friends are waiting");
		NotificationSender.refreshNotificationMessage(0, 0, "Come back and collect today's reward.");
		System.out.println("getPackageName: " + NativeUtils.getPackageName());
		System.out.println("Java_getDeviceMemory: " + NativeUtils.Java_getDeviceMemory() + " MB");
		System.out.println("Java_IsNetwork: " + NativeUtils.Java_IsNetwork());
		System.out.println("Java_isMaxVersion: " + NativeUtils.Java_isMaxVersion());
		NativeUtils.Java_reportLog("start reached the menu");
		NativeUtils.Java_setRemainGroup(1, 3);
		NativeUtils.Java_showAdDeclare();
		NativeUtils.Java_showUpdateVersionDialog();
		NativeUtils.Java_showEvaluateDialog();
		NativeUtils.Java_showEvaluateGame();
		// The dialogs only open the store when clicked, so the started activity read here comes
		// from Java_showEvaluateGame.
		System.out.println("dialogs shown: " + ShadowDialog.getShownDialogs().size() + ", opened: " + shadowOf(activity).getNextStartedActivity().getData());

		// The evening after a day with a post: group 1024 is due after 12:00.
		AppTest.localHour(22);
		ToolByContext.putStringForKey("notify_last", "2000-01-01");
		// The service class comes from the pending JobInfo and is loaded by name, so the run uses
		// whatever the launch scheduled.
		JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(SendNotificationJobService.jobId);
		System.out.println("job " + job.getId() + " every " + job.getIntervalMillis() / 1000 + " s runs " + job.getService().getClassName());
		Class<?> service = Class.forName(job.getService().getClassName());
		((JobService) Robolectric.setupService(service.asSubclass(JobService.class))).onStartJob(null);

		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			System.out.println("posted on " + n.getChannelId() + ": " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		// Each line holds the report id, a space, then the event JSON.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("a_2")) {
			System.out.println("reported: " + item.msg);
		}
	}
}
