/*
 * Once created, the activity passes itself to a_2.b and NativeUtils, becomes curApp with valid set
 * true, and arms the polling; valid turns false on destroy.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.dorretro.friendslegend.NotificationSender;

import d.f.d.a_2;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	public static boolean valid;
	public static AppActivity curApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		a_2.b(this);
		curApp = this;
		valid = true;
		NativeUtils.setApp(this);
		NotificationSender.checkTimer(this);
	}

	@Override
	protected void onDestroy() {
		valid = false;
		super.onDestroy();
	}
}
