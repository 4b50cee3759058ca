/*
 * Drives NativeUtils the way the native game does, with AppActivity built first. The test checks
 * the package name, the version and network answers, the ad, update and rating dialogs, and the
 * store page. Dialogs that lead to the store are clicked, and the started intent's data is
 * compared with the market link. Device memory is checked against MemTotal in /proc/meminfo.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
	private static final String STORE = "market://details?id=com.dorretro.friendslegend";

	@Test
	public void helpersAnswerTheNativeGame() throws Exception {
		// Building the activity runs Cocos2dxActivity.onCreate, which sets the static context that
		// getContext returns.
		AppActivity app = Robolectric.buildActivity(AppActivity.class).setup().get();
		assertEquals("com.dorretro.friendslegend", NativeUtils.getPackageName());
		assertTrue(NativeUtils.Java_isMaxVersion());

		assertTrue(NativeUtils.Java_IsNetwork());

		NativeUtils.Java_showAdDeclare();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		NativeUtils.Java_showUpdateVersionDialog();
		assertEquals(STORE, clickOk(app));
		NativeUtils.Java_showEvaluateDialog();
		assertEquals(STORE, clickOk(app));

		NativeUtils.Java_showEvaluateGame();
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(STORE, store.getDataString());

		NativeUtils.Java_reportLog("level 3 cleared");
	}

	private static String clickOk(AppActivity app) {
		// Returns the data of the activity that the positive button started.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void deviceMemoryIsMemTotalRoundedUpToMegabytes() throws Exception {
		String line = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
		// The first line reads like "MemTotal: 2049 kB"; field 1 is the kB count.
		long kB = Long.parseLong(line.split("\\s+")[1]);
		// Adding 1023 before dividing rounds up: 2049 kB gives 3072/1024 = 3 MB.
		assertEquals((kB + 1023) / 1024, NativeUtils.Java_getDeviceMemory());
	}
}
