/*
 * Static logging helpers turn a tag and message into a "{thread}[tag] msg" line through getLogMsg.
 * The d, i, v and w overloads, and enter and enterV, do that work only while mLogEnabled is set.
 * The e overloads run whatever the flag says. enter and enterV read the caller's class and method
 * from the current stack, so callers need no hand-written tag. userLog is gated by userLogEnable
 * instead, which is fixed when the class loads.
 */
package com.galvotor.stump;

import android.util.Log;

import com.galvotor.proguard.StringUtils;

import java.util.Arrays;

public class LogHelper {

	public static final boolean DEBUG = false;

	public static final String TAG = "PKX_TAG";
    public static final String USER_LOG_TAG = "PKX_USER";

    /**
     * Computed once at class load from the platform's loggability check for "PKX_GAME". Changing
     * that property later has no effect until the process restarts.
     */
    public static final boolean userLogEnable = Log.isLoggable("PKX_GAME", Log.DEBUG);

	/**
	 * Starts false, so the gated levels and the enter helpers do nothing until a caller sets it to
	 * true.
	 */
	public static boolean mLogEnabled = false;

	public static void d(String tag, String msg) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static void e(String tag, String msg) {
		getLogMsg(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		getLogMsg(tag, msg);
	}

	public static void enter(Object... params) {
		if (!mLogEnabled)
			return;
		// 栈帧 3 是调用 enter() 的方法
		StackTraceElement element = Thread.currentThread().getStackTrace()[3];
		String className = element.getClassName();
		// Keeps the text after the last dot, so "com.a.Foo" gives "Foo". A name with no dot gives
		// lastIndexOf -1, and -1 + 1 = 0 keeps the whole name. Nested classes keep their "$"
		// suffix.
		String classSimpleName = className.substring(className.lastIndexOf('.') + 1);
		StringBuilder sb = new StringBuilder();
		String methodName = element.getMethodName();
		sb.append("<").append(methodName).append("> ");
		// A call with no arguments yields just "<method> ". A null element is appended as "null".
		if (params != null && params.length > 0) {
			for (Object o : params) {
				sb.append(o).append(", ");
			}
			// Drops the trailing ", " added after the last argument, so arguments (1, "x") called
			// from run() give "<run> 1, x".
			sb.setLength(sb.length() - 2);
		}
		getLogMsg(classSimpleName, sb.toString());
	}
	public static void enterV(Object... params) {
		if (!mLogEnabled)
			return;
		// 栈帧 3 是调用 enterV() 的方法
		StackTraceElement element = Thread.currentThread().getStackTrace()[3];
		String className = element.getClassName();
		String classSimpleName = className.substring(className.lastIndexOf('.') + 1);
		StringBuilder sb = new StringBuilder();
		String methodName = element.getMethodName();
		sb.append("<").append(methodName).append("> ");
		if (params != null && params.length > 0) {
			for (Object o : params) {
				sb.append(o).append(", ");
			}
			sb.setLength(sb.length() - 2);
		}
		getLogMsg(classSimpleName, sb.toString());
	}


	/**
	 * For thread "main", tag "Net" and message "ok", the result is "{main}[Net] ok".
	 */
	public static String getLogMsg(String tag, String msg) {
		//noinspection StringBufferMayBeStringBuilder
		return StringUtils.newBuilder("{")
				.append(Thread.currentThread().getName())
				.append("}")
				.append("[")
				.append(tag)
				.append("] ")
				.append(msg)
				.toString();
	}

	public static void i(String tag, String msg) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static boolean isLogEnabled() {
		return mLogEnabled;
	}

	public static void userLog(Object param) {
        if (!userLogEnable) {
            return;
        }
        if (param == null) {
			return;
		}
		// Only reference arrays are expanded by Arrays.toString, for example "[a, b]". A primitive
		// array is not an Object[], so it falls to toString and prints its type and hash.
		String msg = param instanceof Object[] ? Arrays.toString((Object[])param) : param.toString();
		getLogMsg("test", msg);
	}

	public static void v(String tag, String msg) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (mLogEnabled)
			getLogMsg(tag, msg);
	}
}
