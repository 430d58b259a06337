/*
 * Writes a crash report to a file when a thread dies from an uncaught exception, then passes the
 * exception on to the handler it wraps. The report holds device and app details from CrashInfo,
 * the user id and the stack trace, in a file under CrashInfo.traceDir named from the current time;
 * CrashReporter installs this handler and uploads the files on a later start.
 */
package app.crash;

import app.game.board.DurakUiHelper;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	private final Thread.UncaughtExceptionHandler delegate;

	public CrashReportHandler(Thread.UncaughtExceptionHandler delegate) {
		this.delegate = delegate;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		StringWriter stacktrace = new StringWriter();
		e.printStackTrace(new PrintWriter(stacktrace));
		try {
			Calendar c = Calendar.getInstance();
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			int h = c.get(Calendar.HOUR);
			int n = c.get(Calendar.MINUTE);
			int s = c.get(Calendar.SECOND);
			// Month is 1-based after the +1 and each field is zero-padded to two digits, so month
			// 3, day 7, HOUR 9, minute 5, second 42 gives 0307090542; HOUR is the 12-hour clock
			// field.
			String tm = (m < 10 ? "0" : "") + m + (d < 10 ? "0" : "") + d + (h < 10 ? "0" : "") + h + (n < 10 ? "0" : "") + n + (s < 10 ? "0" : "") + s;
			String fn = CrashInfo.traceDir + "/" + tm + ".trc";
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fn));

			bufferedWriter.write(CrashInfo.deviceModel + ", android " + CrashInfo.androidVersion + "\r\n");
			bufferedWriter.write(CrashInfo.packageName + ", v " + CrashInfo.versionName + "\r\n");
			bufferedWriter.write(DurakUiHelper.userId + "\r\n");
			bufferedWriter.write(stacktrace.toString().replace("\n", "\r\n"));
			bufferedWriter.flush();
			bufferedWriter.close();
		} catch (Throwable e1) {
			e1.printStackTrace();
		}
		// Reached after any write failure too, so the wrapped handler still sees the crash.
		delegate.uncaughtException(t, e);
	}
}
