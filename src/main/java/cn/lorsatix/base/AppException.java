/*
 * Uncaught-exception handler that logs the throwable and thread name under the tag "AppException",
 * then passes it on to the default handler that was current when the instance was created.
 */
package cn.lorsatix.base;

import android.util.Log;

/**
 * 应用程序异常处理: 记录未捕获的异常, 再交给系统默认的处理器
 */
public class AppException implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private AppException() {
		// Read once here, so each factory call returns a new instance chained to the handler in
		// place at that moment.
		this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 获取APP异常崩溃处理对象
	 */
	public static AppException getAppExceptionHandler() {
		return new AppException();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("AppException", "uncaught exception in " + thread.getName(), ex);
		// With no earlier default handler, the exception is only logged.
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}
}
