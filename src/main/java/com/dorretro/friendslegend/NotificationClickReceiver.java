/*
 * Handles a tap on a notification posted by sendNoditification. It reads the type and id extras
 * from the broadcast, opens AppActivity when AppActivity.valid is false, and logs a PushOpen event
 * through sendFirebaseInformation. It then removes every notification this code can post, whose
 * ids are jobId plus the type.
 */
package com.dorretro.friendslegend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import d.f.d.a_2;

import java.util.HashMap;

import org.cocos2dx.cpp.AppActivity;
import org.json.JSONException;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
        // A missing extra reads as -1, and that -1 is reported unchanged in the event.
        int push_type = intent.getIntExtra("push_type", -1);
        int push_id = intent.getIntExtra("push_id", -1);

        a_2.b(context);
        // ToolByContext reads preferences through this static context, so it must be set before
        // the getIntForKey call below and before sendFirebaseInformation.
        ToolByContext.context = context;
        if(!AppActivity.valid)
        {
            Intent i = new Intent(context, AppActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }

        try {
            HashMap<String, String> sendPush = new HashMap<String, String>();
            sendPush.put("push_type", String.valueOf(push_type));
            sendPush.put("push_id", String.valueOf(push_id));
            NotificationSender.sendFirebaseInformation("PushOpen", sendPush);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NotificationManagerCompat iNotificationManager = NotificationManagerCompat.from(context);
        int noti_message_max_type = ToolByContext.getIntForKey("notify_message_max_type");
        // Cancels the daily types 0 up to the stored max type minus one; with a max type of 0 this
        // loop does nothing.
        for (int idx = 0; idx != noti_message_max_type; ++idx)
        {
            int notificationId = SendNotificationJobService.jobId + idx;
            iNotificationManager.cancel(notificationId);
        }
        // The special types 100 to 102 are not counted in the max type, so they are cancelled here.
        for (int idx = 100; idx <= 102; ++idx)
        {
            iNotificationManager.cancel(SendNotificationJobService.jobId + idx);
        }
    }
}
