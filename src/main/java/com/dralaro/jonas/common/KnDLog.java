/*
 * Wraps android.util.Log so that debug, error and info messages are written only when the package
 * is flagged debuggable, and prefixes each message with the calling file and method. setDebugale
 * must run first, because until it does every call is dropped.
 */
package com.dralaro.jonas.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class KnDLog {
	private static boolean debuggable = false;
	private final static String TAG = "[KnDlog]";

	public static void setDebugale(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(ctx.getPackageName(), 0);
			// If the package lookup fails, the flag stays false and logging stays off.
			debuggable = (0 != (info.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public static void d(String log) {

		if (debuggable == false) {
			return;
		}

		Log.d(TAG, buildLogMsg(log));
	}

	public static void e(String log) {

		if (debuggable == false) {
			return;
		}
		Log.e(TAG, buildLogMsg(log));
	}

	public static void i(String log) {
		if (debuggable == false) {
			return;
		}
		Log.i(TAG, buildLogMsg(log));
	}

	private static String buildLogMsg(String message) {

		StackTraceElement[] stackEelment = Thread.currentThread()
				.getStackTrace();
		// Index 4 is taken as the frame that called d, e or i. This holds only while those methods
		// call buildLogMsg directly, because an extra layer would shift the frame.
		StackTraceElement caller = stackEelment[4];

		String fname = caller.getFileName();
		String log = "[" + fname.replace(".java", "");
		log += "::";
		log += caller.getMethodName() + "]";
		log += " " + message;

		return log;
	}
}
