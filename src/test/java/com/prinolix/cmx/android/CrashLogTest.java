/*
 * Checks that an exception escaping a worker thread is written to a crash report file and to the
 * app's log, and is then handed on to the handler that was the default before the app started.
 */
package com.prinolix.cmx.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinolix.cmx.android.logging.CrashHandler;
import com.prinolix.cmx.android.logging.ConfigureLog4J;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    /** What Android's own handler, which ends the app's process, would have been handed. */
    private static final List<Throwable> handedToAndroid = new ArrayList<Throwable>();

    @Rule
    public AppHarness app = new AppHarness();

    /**
     * Installed before any test starts the app, so the app's crash handler finds this one as the
     * previous default.
     */
    @BeforeClass
    public static void androidDefaultHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedToAndroid.add(e));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToACrashReportAndTheLog() throws Exception {
        app.start();
        IllegalStateException crash = new IllegalStateException("worker gave up");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // Joining ensures the handlers have run before the files are read.
        worker.join();

        File[] reports = new File(CrashHandler.getCrashDirPath()).listFiles();
        // Exactly one report is expected for the one crash.
        assertEquals(1, reports.length);
        String report = new String(Files.readAllBytes(reports[0].toPath()), "UTF-8");
        assertTrue(report, report.contains("AppVersion: 1.0") && report.contains("IllegalStateException: worker gave up"));
        String log = new String(Files.readAllBytes(new File(ConfigureLog4J.getLogConfigurator().getLogFileName()).toPath()), "UTF-8");
        assertTrue(log.contains("Inside crash handler!"));
        assertEquals(1, handedToAndroid.size());
        // The same instance, not a copy or a wrapper, must reach the previous handler.
        assertTrue(handedToAndroid.get(0) == crash);
    }
}
