/*
 * Copies device and package details into CrashInfo, then on a background thread uploads crash
 * trace files left by earlier runs and installs CrashReportHandler as the default
 * uncaught-exception handler. init needs a Context; if the context, package manager or package
 * info is missing it logs and returns without starting the thread. Each .trc file in the app's
 * files directory is read, cut into chunks of about 500 characters, sent by HTTP GET through
 * DurakUiHelper and then deleted.
 */
package app.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.game.board.DurakUiHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.net.URLEncoder;

public final class CrashReporter {
    /**
     * Filled on the first successful listing and returned unchanged afterwards, so files written
     * later in this process are not listed.
     */
    private static String[] cachedTraceFiles;

    public static void init(final Context ctx) {
        try {
            if (ctx == null) {
                DurakUiHelper.logDebug("EH_R", "ctx");
                return;
            }
            PackageManager pm = ctx.getPackageManager();
            if (pm == null) {
                DurakUiHelper.logDebug("EH_R", "pm");
                return;
            }
            try {
                PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
                if (info == null) {
                    DurakUiHelper.logDebug("EH_R", "pi");
                    return;
                }
                CrashInfo.versionName = info.versionName;
                CrashInfo.packageName = info.packageName;
                // The directory CrashReportHandler writes into and listTraceFiles scans.
                CrashInfo.traceDir = ctx.getFilesDir().toString();
                CrashInfo.deviceModel = Build.MODEL;
                CrashInfo.androidVersion = Build.VERSION.RELEASE;
            } catch (Throwable e) {
                DurakUiHelper.logDebug("EH_R1", e.getMessage());
            }
            // Starts even if reading package info failed, in which case CrashInfo keeps whatever
            // values it held.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // Waits three seconds before any file or network work; an interrupt
                            // only cuts the wait short.
                            Thread.sleep(3000);
                        } catch (InterruptedException e1) {
                        }
                        uploadPendingTraces();
                        // Old traces are uploaded before the handler goes in; the instanceof check
                        // keeps a second init from wrapping the handler twice.
                        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
                        if (!(oldHandler instanceof CrashReportHandler)) {
                            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(oldHandler));
                        }
                    } catch (Throwable e) {
                        DurakUiHelper.logDebug("EH_SSTr", e.getMessage());
                    }
                }
            }).start();
        } catch (Throwable e) {
            DurakUiHelper.logDebug("EH_R2", e.getMessage());
        }
    }

    private static String[] listTraceFiles() {
        try {
            if (cachedTraceFiles != null) {
                return cachedTraceFiles;
            }
            File d = new File(CrashInfo.traceDir);
            // Creates the directory if absent; File.list returns null on failure, which callers
            // treat as no files.
            d.mkdir();
            cachedTraceFiles = d.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".trc");
                }
            });
            return cachedTraceFiles;
        } catch (Throwable e) {
            DurakUiHelper.logDebug("EH_SFS", e.getMessage());
            return null;
        }
    }

    private static void uploadTrace(String fn, String trc) {
        try {
            // a1 is the file name without .trc, which is the timestamp CrashReportHandler chose;
            // a2 is the chunk with angle brackets removed, then URL-encoded as UTF-8.
            String params = "a0=trace&a1=" + fn.replace(".trc", "") + "&a2=" + URLEncoder.encode(trc.replace("<", "").replace(">", ""), "utf-8");
            DurakUiHelper.httpGet("trace.aspx?" + params);
        } catch (Throwable e1) {
            DurakUiHelper.logDebug("EH_SR", e1.getMessage());
        }
    }

    private static void uploadPendingTraces() {
        try {
            // Without a network the files stay on disk for a later start.
            if (!DurakUiHelper.isNetworkAvailable()) {
                return;
            }
            String[] files = listTraceFiles();
            if (files == null) {
                return;
            }
            for (int i = 0; i < files.length; i++) {
                String fn = CrashInfo.traceDir + "/" + files[i];
                File traceFile = new File(fn);
                if (!traceFile.exists()) {
                    continue;
                }
                BufferedReader br = new BufferedReader(new FileReader(fn));
                String line = null;
                StringBuilder trc = new StringBuilder();
                // Reset for each file, so the Unknown Source rule applies per file.
                boolean ignoreTrace = false;
                while ((line = br.readLine()) != null) {
                    int lineLength = line.length();
                    // A line that would push the chunk past 500 characters closes it: with 480
                    // held and a 30-character line, the 480 are sent and the new chunk is CRLF
                    // plus that line; this branch skips the Unknown Source filter.
                    if (trc.length() + lineLength > 500) {
                        uploadTrace(files[i], trc.toString());
                        trc = new StringBuilder();
                        trc.append("\r\n");
                    } else {
                        // of the frames without source info only the first one is kept
                        boolean unknownSource = line.indexOf("Unknown Source") > 0;
                        if (unknownSource) {
                            if (!ignoreTrace) {
                                trc.append("\r\n");
                                trc.append(line);
                                ignoreTrace = true;
                            }
                            continue;
                        }
                        trc.append("\r\n");
                    }
                    trc.append(line);
                }
                // Sends whatever remains after the last cut.
                if (trc.length() > 0) {
                    uploadTrace(files[i], trc.toString());
                }
                br.close();
                try {
                    // Deleted only after all its chunks were handed to uploadTrace, which swallows
                    // its own errors, so a failed send still ends here.
                    traceFile.delete();
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable e) {
            DurakUiHelper.logDebug("EH_SS", e.getMessage());
            e.printStackTrace();
            try {
                // On any failure every listed file is deleted, so the same files are not tried
                // again on the next start.
                String[] files = listTraceFiles();
                if (files != null) {
                    for (String f : files) {
                        File traceFile = new File(CrashInfo.traceDir + "/" + f);
                        traceFile.delete();
                    }
                }
            } catch (Throwable e1) {
                e1.printStackTrace();
            }
        }
    }
}
