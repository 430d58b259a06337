package app.crash;

/** What a crash trace names: filled by CrashReporter.init, written by CrashReportHandler. */
final class CrashInfo {
    /**
     * All stay null until CrashReporter.init sets them.
     */
    static String versionName = null;
    static String packageName = null;
    static String traceDir = null;
    static String deviceModel = null;
    static String androidVersion = null;
}
