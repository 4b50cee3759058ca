/*
 * Static helpers called by name from native game code: they report the package name, network state
 * and total device memory, send debug logs to Bugly, and forward several dialog calls to class c.
 */
package org.cocos2dx.cpp;

import com.d.a.c;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.BufferedReader;
import java.io.FileReader;

import org.cocos2dx.lib.Cocos2dxActivity;

public class NativeUtils {

	private static AppActivity app;

	public static void setApp(AppActivity app) {
		NativeUtils.app = app;
	}
	
	public static String getPackageName() {
		return Cocos2dxActivity.getContext().getPackageName();
	}
	
	public static boolean Java_isMaxVersion() {
		return c.n();
	}
	
	public static void Java_showUpdateVersionDialog() {
		c.o();
	}
	
	public static void Java_setRemainGroup(final int _cur, final int _total) {
	}

	public static void Java_showAdDeclare() {
		c.l();
	}
	
	public static boolean Java_IsNetwork() {
		return c.m();
	}
	
	public static void Java_showEvaluateDialog() {
		c.j();
	}
	
	public static void Java_showEvaluateGame() {
		c.k();
	}

	public static void Java_reportLog(String log){
		BuglyLog.d("dzy", log);
	}
	/**
	 * Reads the first line of /proc/meminfo, such as "MemTotal: 3871232 kB", which splits on
	 * whitespace into three tokens; token 1 is kilobytes, so 3871232 / 1024 = 3780.5 rounds up to
	 * 3781 MB. Any exception, such as an unreadable file or a missing token, returns 0.
	 */
	public static int Java_getDeviceMemory() {
		String str1 = "/proc/meminfo";
		String str2;
		String[] arrayOfString;
		try {
			FileReader localFileReader = new FileReader(str1);
			BufferedReader localBufferedReader = new BufferedReader(
					localFileReader, 8192);
			arrayOfString = localBufferedReader.readLine().split("\\s+");//空格间隔为数组
			str2 = arrayOfString[1];//MemTotal: xxx kB
			localBufferedReader.close();
			localFileReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		// 系统总内存，单位是KB，转换为MB并向上取整
		if( null != str2) {
			return (int) Math.ceil(Float.valueOf(str2) / 1024.0f);
		} else {
			return 0;
		}
	}

}
