/*
 * Schedules, picks and posts one local notification a day and logs its events. checkTimer, run by
 * the job service, re-arms a periodic job and a short alarm, asks determineTime whether today's
 * send time has passed, and if so advances the stored rotation type, picks a random message of
 * that type and posts it. The refresh methods, run with AppActivity.curApp as context, store the
 * titles, messages, counts, user data and special rotation types that checkTimer later reads. All
 * state lives in ToolByContext preferences, so ToolByContext.context must be set before any of it
 * is read or written.
 */
package com.dorretro.friendslegend;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import d.f.d.a_2;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationSender {
	
	public static int i_request_code;	// unused: sendNoditification's request code is the type
	/**
	 * Action put on the alarm broadcast to ServiceRebootReceiver in setBroadcastTask.
	 */
	public static final String ACTION = "com.dorretro.friendslegend.PollingService";
	
	/**
	 * Both timers are re-armed before the time check, so an early return below still leaves the
	 * next tick scheduled.
	 */
	public static void checkTimer(Context context) {
		ToolByContext.context = context;

		// Scheduling the same jobId again replaces the existing job, so repeated ticks don't add
		// more jobs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			setJobSchedule(context, 60 * 15);	// 15m 
		}

		// The alarm's PendingIntent has the same request code and intent on each call, so each
		// call replaces the pending alarm instead of adding one.
		setBroadcastTask(context, 30);	// 30s
		
		boolean bIsDetermine = false;
		
		try {
			// A stored notify_last that doesn't match yyyy-MM-dd makes parse throw, and then
			// nothing is sent on this tick.
			bIsDetermine = determineTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return;
		}

		if( bIsDetermine == false )
		{
			return;
		}
		
		// The rotation is read before it is advanced, so this send uses the stored type and the
		// next send uses the following one. With max type 3, stored rotation 2 is sent and 0 is
		// stored. A special type set elsewhere is used once and then wraps: 101 becomes (101 + 1)
		// % 3 = 0, and 100 becomes 2.
		int rotation = ToolByContext.getIntForKey("notify_rotation");
		ToolByContext.putIntForKey("notify_rotation", ( rotation+1 ) % ToolByContext.getIntForKey("notify_message_max_type", 1));
				
		// The title and message keys use the same type_id pair that refreshNotificationTitle and
		// refreshNotificationMessage write.
		int messageID = determineMessageID(rotation);

		String title = ToolByContext.getStringForKey(String.format("notify_title_%d_%d", rotation, messageID));
		String message = ToolByContext.getStringForKey(String.format("notify_message_%d_%d", rotation, messageID ));

		// Android O and later need the channel to exist before a notification is posted to it.
		registerChannelID(context, "dayly");
		// A false return means both the title and the message are empty, so no events are logged;
		// notify_last was already set by determineTime, so this day counts as done.
		if( !sendNoditification(context, title, message, R.drawable.icon, "dayly", rotation, messageID ) )
		{
			return;
		}

		try {
			Map<String, String> sendPush = new HashMap<String, String>();
			sendPush.put("push_type", String.valueOf(rotation));
			sendPush.put("push_id", String.valueOf(messageID));
			sendFirebaseInformation("PushSend", sendPush);

			// notify_enable was just stored by sendNoditification, so PushDelivery is logged only
			// when the system allows notifications for the app.
			if( ToolByContext.getBooleanForKey("notify_enable") == true )
			{
				sendFirebaseInformation("PushDelivery", sendPush);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Draws uniformly from ids 0 to max - 1 for the type. The max defaults to 1, so a type with no
	 * stored count always gives id 0.
	 */
	public static int determineMessageID(int rotation)
	{
		int maxIdx = ToolByContext.getIntForKey( String.format("notify_message_%d_max", rotation), 1);
		Random generator = new Random();
		int randomIndex = generator.nextInt(maxIdx);
		return randomIndex;
	}
	
	/**
	 * Returns true at most once per calendar day. That needs notify_last to be a day other than
	 * today and the group's send time today to be already past; when true, it stores today as
	 * notify_last. An empty notify_last counts as today, so the first send comes on a later day.
	 */
	public static boolean determineTime() throws ParseException {

		int group = ToolByContext.getIntForKey("notify_groupID");
		String lastNotify = ToolByContext.getStringForKey("notify_last");

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendarLast = Calendar.getInstance();
		if( lastNotify.isEmpty() )
		{
			calendarLast.setTime( new Date() );
		}
		else
		{
			calendarLast.setTime( sdf.parse( lastNotify ));
		}

		calendarLast.set(calendarLast.get(Calendar.YEAR), calendarLast.get(Calendar.MONTH), calendarLast.get(Calendar.DATE));

		Calendar calendarNow = Calendar.getInstance();
		
		Date lastDate = calendarLast.getTime();
		
		// Only year, month and day are compared, so any earlier time on the same date still blocks
		// the send.
		if( calendarLast.get(Calendar.YEAR) == calendarNow.get(Calendar.YEAR) &&
			calendarLast.get(Calendar.MONTH) == calendarNow.get(Calendar.MONTH) &&
			calendarLast.get(Calendar.DATE) == calendarNow.get(Calendar.DATE))
		{
			return false;
		}

		Date now = new Date();
		calendarNow.setTime( now );

		// Groups 1024 and 1030 send at 12:00 and groups 1025 and 1031 at 20:30, in the default
		// time zone. Example: for group 1025, a check at 19:00 compares 20:30 today with now and
		// returns false, while a check at 21:00 returns true.
		if( group == 1024 ||
			group == 1030)
		{
			calendarNow.set(Calendar.HOUR_OF_DAY, 12);
			calendarNow.set(Calendar.MINUTE, 0);
			calendarNow.set(Calendar.SECOND, 0);
		}
		else if( group == 1025 ||
				 group == 1031)
		{
			calendarNow.set(Calendar.HOUR_OF_DAY, 20);
			calendarNow.set(Calendar.MINUTE, 30);
			calendarNow.set(Calendar.SECOND, 0);
		}
		else
		{
			// Any other group gets a send time in the year 3000, which is never before now, so
			// that group never gets a daily notification.
			calendarNow.set(Calendar.YEAR, 3000);
		}

		String t = calendarNow.getTime().toString();
		long tLong = calendarNow.getTime().getTime();
		long tNowLong = now.getTime();
		Date notifyDate = calendarNow.getTime();
		Date nowDate = new Date();

		boolean bIsDetermine = notifyDate.before(nowDate);
		if( bIsDetermine )
		{
			// %tF writes yyyy-MM-dd, the same pattern sdf parses on the next call.
			ToolByContext.putStringForKey( "notify_last", String.format("%tF", new Date()) );
		}

		return bIsDetermine;
	}

	/**
	 * Copies each entry into a JSON object, adding the prefix redctm_ to each key; the values stay
	 * strings.
	 */
	public static JSONObject outputJson(Map<String, String> jsonSrc) throws JSONException {
		JSONObject params = new JSONObject();
		for (Map.Entry<String, String> entry : jsonSrc.entrySet()) {
			params.put("redctm_" + entry.getKey(), entry.getValue());
		}
		return params;
	}

	/*	param        1. notify message id in group
					 2. notify group id
					 3. notify send application message
	*/
	public static void refreshNotificationMessage( int messageID, int groupID, String message )
	{
		// These setters run outside the job and receiver, so they point ToolByContext at the
		// current activity first.
		ToolByContext.context = AppActivity.curApp;
		ToolByContext.putStringForKey( String.format("notify_message_%d_%d", groupID, messageID ), message);
		// Stores counts, as refreshNotificationTitle does, so every message id and type is sent.
		if( messageID >= ToolByContext.getIntForKey( String.format("notify_message_%d_max", groupID ) ) )
		{
			// Example: storing message 4 of type 2 raises notify_message_2_max to 5 if it was
			// lower, so determineMessageID then draws from 0 to 4.
			ToolByContext.putIntForKey( String.format("notify_message_%d_max", groupID ), messageID+1 );
		}
		
		// The special types 100 to 102 stay out of the daily rotation, as in refreshNotificationTitle.
		if( groupID < 100 && groupID >= ToolByContext.getIntForKey("notify_message_max_type") )
		{
			ToolByContext.putIntForKey("notify_message_max_type", groupID+1 );
		}
	}
	
	/*	param        1. notify title id in group
					 2. notify group id
					 3. notify send application title
	*/
	public static void refreshNotificationTitle( int titleID, int groupID, String title )
	{
		ToolByContext.context = AppActivity.curApp;
		
		ToolByContext.putStringForKey( String.format("notify_title_%d_%d", groupID, titleID ), title);
		
		// Titles and messages share one count key per type, so the higher id of either one sets
		// the range for determineMessageID.
		if( titleID >= ToolByContext.getIntForKey( String.format("notify_message_%d_max", groupID ) ) )
		{
			ToolByContext.putIntForKey( String.format("notify_message_%d_max", groupID ), titleID+1 );
		}
		
		// Max type is kept at groupID + 1 or more for the daily types below 100, which keeps the
		// modulo in checkTimer nonzero. The special types 100 to 102, which a version change or a
		// daily login sets as the rotation, don't raise it, so the rotation walks no empty types.
		if( groupID < 100 && groupID >= ToolByContext.getIntForKey("notify_message_max_type") )
		{
			ToolByContext.putIntForKey( "notify_message_max_type", groupID+1);
		}
	}
	
	/*	param        1. user level
					 2. user group id
					 3. user no
					 4. first application version
					 5. application  version
	*/
	//user information refresh 
	public static void refreshInformations(int user_level , int user_group , String user_no , int first_version , int cur_version )
	{
		// The arguments are copied into finals so the Runnable can use them; when no activity is
		// current, nothing is stored.
		final Activity app = AppActivity.curApp;
		final int level = user_level;
		final int groupID = user_group;
		final String userID = user_no;
		final int firstVer = first_version;
		final int curVer = cur_version;
		
		if(app != null)
		{
			// The writes happen later on the UI thread, so they may not be stored yet when this
			// method returns.
			app.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{	
					ToolByContext.context = AppActivity.curApp;
					ToolByContext.putIntForKey("notify_level", level );
					ToolByContext.putIntForKey("notify_groupID", groupID);
					ToolByContext.putStringForKey("notify_userID", userID);
					ToolByContext.putIntForKey("notify_firstVer", firstVer);
					ToolByContext.putIntForKey("notify_curVer", curVer);
					
					// A changed version makes the next send use special type 100. A lastVer of 0,
					// meaning never stored, leaves the rotation as it is on the first run.
					if( ToolByContext.getIntForKey("notify_lastVer") != curVer )
					{
						if( ToolByContext.getIntForKey("notify_lastVer") != 0 )
						{
							ToolByContext.putIntForKey("notify_rotation", 100 );
						}
					}
					
					ToolByContext.putIntForKey("notify_lastVer", curVer);
				}
			});
		}
	}
	
	/*	param        no param
	*/
	public static void refreshLoginAndUpdated()
	{
		ToolByContext.context = AppActivity.curApp;
	
		// Marks today as already sent, so determineTime returns false for the rest of today.
		ToolByContext.putStringForKey("notify_last", String.format("%tF", new Date()));
	}
	
	/*	param        1. rotation group type
	*/
	public static void refreshDaylyLogin( int group )
	{
		ToolByContext.context = AppActivity.curApp;
		
		// Only groups 2 and 6 pick a special type for the next send; any other value leaves the
		// rotation unchanged.
		if( group == 2 )
		{
			ToolByContext.putIntForKey("notify_rotation", 101 );
		}
		else if( group == 6 )
		{
			ToolByContext.putIntForKey("notify_rotation", 102 );
		}
	}

	/**
	 * The id also serves as the channel's name and description; before Android O there are no
	 * channels and nothing is done.
	 */
	public static void registerChannelID(Context context, String channelID)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
			CharSequence name = channelID;
			String description = channelID;
			android.app.NotificationChannel channel = new android.app.NotificationChannel(channelID, name, importance);
			channel.setDescription(description);

			android.app.NotificationManager notificationManager = context.getSystemService(android.app.NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Posts with id jobId + iType, so a new post of the same type replaces the one already shown.
	 * Returns false only when both texts are empty. Otherwise it posts the notification, stores in
	 * notify_enable whether notifications are allowed, and returns true.
	 */
	public static boolean sendNoditification(Context context,
                                          String messageTitle,
                                          String messageBody,
                                          int iconID,
                                          String channelID,
                                          int iType,
                                          int iID)
	{
		if( messageTitle.length() == 0 && messageBody.length() == 0)
		{
			return false;
		}

		ToolByContext.context = context;

		Intent intent = new Intent(context, NotificationClickReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("push_type", iType);
		intent.putExtra("push_id", iID);
		// The request code is the type, as the notification id is, so FLAG_UPDATE_CURRENT only
		// rewrites the extras of the notification that this post replaces, also after a restart.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, iType, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelID);
		notificationBuilder.setSmallIcon(iconID);
		notificationBuilder.setContentTitle(messageTitle);
		notificationBuilder.setContentText(messageBody);
		notificationBuilder.setContentIntent(pendingIntent);
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(messageBody);
		notificationBuilder.setStyle(bigTextStyle);
		// Tapping the notification removes it, and also sends the broadcast to
		// NotificationClickReceiver.
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

		NotificationManagerCompat iNotificationManager = NotificationManagerCompat.from(context);
		int notificationId = SendNotificationJobService.jobId + iType;
		Notification notification = notificationBuilder.build();
		iNotificationManager.notify(notificationId, notification);

		// Starts as allowed. Below KitKat nothing is checked; from KitKat up to before N, a failed
		// reflective check leaves the value at 1.
		int notiOn = 1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			notiOn = iNotificationManager.areNotificationsEnabled() ? 1 : 0;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			AppOpsManager opsManager = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
			ApplicationInfo appInfo  = context.getApplicationInfo();
			String pkg = context.getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			try
			{
				// checkOpNoThrow and OP_POST_NOTIFICATION are hidden members of AppOpsManager, so
				// they are reached by reflection; any failure is caught and ignored.
				Class<?> appOpsCls = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMtd = appOpsCls.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Field opValue = appOpsCls.getDeclaredField("OP_POST_NOTIFICATION");
				int value = (int)opValue.get(Integer.class);
				notiOn = ((int) checkOpNoThrowMtd.invoke(opsManager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED) ? 1 : 0;
			}
			catch(ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e){

			}
		}

		// checkTimer reads this value right after the send to decide whether to log PushDelivery.
		ToolByContext.putBooleanForKey("notify_enable", notiOn != 0);
		return true;
	}

	/**
	 * Builds one JSON event from fixed fields plus every entry of jsonSrc and passes its string
	 * form to a_2.a. The caller's map is changed, because firstver is added to it.
	 */
	public static void sendFirebaseInformation(String strEventID, Map<String, String> jsonSrc) throws JSONException {

		jsonSrc.put("firstver", String.format("%d", ToolByContext.getIntForKey("notify_firstVer")));

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		JSONObject params = new JSONObject();
		params.put("redctm_event_name", strEventID);
		params.put("id", 31);
		params.put("idx", 0);
		params.put("user_id", ToolByContext.getStringForKey("notify_userID"));
		// Seconds since the epoch, cast to int.
		params.put("time", (int) (new Date().getTime() / 1000));
		params.put("local_time", sdf.format(new Date()));
		params.put("ver", ToolByContext.getIntForKey("notify_curVer"));
		params.put("group", ToolByContext.getIntForKey("notify_groupID"));

		// Map entries are written after the fixed fields, so a map key equal to a fixed field name
		// overwrites it; unlike outputJson, the keys get no prefix here.
		for (Map.Entry<?, ?> entry : jsonSrc.entrySet()) {
			params.put(entry.getKey().toString(), entry.getValue().toString());
		}

		a_2.a(31, params.toString());
	}

	/**
	 * Arms a single wake-up alarm iIntervalSecond seconds from now that broadcasts ACTION to
	 * ServiceRebootReceiver.
	 */
	public static void setBroadcastTask(Context context, int iIntervalSecond) {
		AlarmManager mAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC alarms and setAlarmClock take wall-clock time
		long iNotifiTime = System.currentTimeMillis() + iIntervalSecond * 1000;

		Intent notifyIntent = new Intent(context, ServiceRebootReceiver.class);
		notifyIntent.setAction(ACTION);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, notifyIntent, 0);

		// Newer APIs come first: exact and allowed while idle from M, setAlarmClock on Lollipop,
		// setExact on KitKat, and plain set before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, iNotifiTime, pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(iNotifiTime, pendingIntent), pendingIntent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, iNotifiTime, pendingIntent);
		} else {
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, iNotifiTime, pendingIntent);
		}
	}

	/**
	 * Example: 900 seconds gives a period of 900000 ms and a flex of 45000 ms, one twentieth of
	 * it. setPersisted keeps the job across reboots.
	 */
	public static void setJobSchedule(Context context, int iIntervalSecond) {
		JobScheduler tm = (JobScheduler)context.getSystemService(context.JOB_SCHEDULER_SERVICE);
		JobInfo.Builder builder = new JobInfo.Builder(SendNotificationJobService.jobId, new ComponentName(context, SendNotificationJobService.class));
		builder.setPeriodic(iIntervalSecond * 1000, (iIntervalSecond * 1000) / 20);
		builder.setPersisted(true);
		tm.schedule(builder.build());
	}
}
