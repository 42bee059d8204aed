/*
 * Stand-in for the JPush push SDK's JPushInterface. No push server is reached: the calls only
 * record the state in the static fields below, and setting an alias or tags always succeeds
 * (the callback is answered at once, on the calling thread, with code 0).
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
	/** Set by setDebugMode. */
	public static volatile boolean debugMode;
	/** True once init has been called. */
	public static volatile boolean inited;
	/** True after stopPush, false again after resumePush. */
	public static volatile boolean stopped;
	/** The last alias set; null before any. */
	public static volatile String alias;
	/** The last tags set; null before any, and left as they are when null is passed. */
	public static volatile Set<String> tags;

	private JPushInterface() {
	}

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context context) {
		inited = true;
	}

	public static void stopPush(Context context) {
		stopped = true;
	}

	public static void resumePush(Context context) {
		stopped = false;
	}

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		if (callback != null)
			callback.gotResult(0, alias, null);
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		// A null alias or null tags leave the recorded value unchanged.
		if (alias != null)
			JPushInterface.alias = alias;
		if (tags != null)
			JPushInterface.tags = tags;
		if (callback != null)
			callback.gotResult(0, alias, tags);
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
