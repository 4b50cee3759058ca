package com.dorretro.friendslegend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import d.f.d.a_2;

/** Takes the 30 s alarm (NotificationSender.ACTION) and BOOT_COMPLETED, and runs the polling. */
public class ServiceRebootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		a_2.b(context);
		NotificationSender.checkTimer(context);
	}
}
