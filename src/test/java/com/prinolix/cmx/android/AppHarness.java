package com.prinolix.cmx.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;
import com.prinolix.cmx.android.core.LynxContext;
import com.prinolix.cmx.android.core.LynxObserverService;
import com.prinolix.cmx.android.core.LynxService;
import com.prinolix.cmx.android.db.LynxContentProvider;
import com.prinolix.cmx.android.logging.LLog;
import com.prinolix.cmx.android.network.JsonSpiceService;
import com.prinolix.cmx.android.network.RobospiceRequestManager;
import com.prinolix.cmx.android.ui.dialog.LoginControllerPage;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import gateway.GatewayServer;
import gateway.GatewayStore;

/**
 * The app as a user runs it against the gateway stand-in: the test plays Android's part (services, browser).
 * Use as a rule: {@code @Rule public AppHarness app = new AppHarness();} then {@link #start()}, {@link #signIn()}.
 */
public class AppHarness extends ExternalResource {

    /**
     * The account's email typed into the set-up dialog.
     */
    public static final String EMAIL = "alice@cmx.test";

    public GatewayServer gateway;
    public GatewayStore store;
    public LynxContext app;
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public LynxService service;
    /**
     * Newest first, so after() destroys the services in the reverse order of their creation.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();

    /** A fresh gateway and the app as Android starts it: the set-up dialog shows when nobody is signed in. */
    public MainActivity start() throws Exception {
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20); // the device's free storage
        // a new process: nothing an earlier test's app queued runs in this one
        LynxService.setAPIRequestManager(new RobospiceRequestManager(new SpiceManager(JsonSpiceService.class)));
        // Port 0 takes any free port; the set-up reads it back with getPort.
        gateway = GatewayServer.start(0);
        store = gateway.getStore();
        app = LynxContext.getAppContext();
        if (Boolean.getBoolean("cmx.log")) { // mvn test -Dcmx.log=true: the app's log on the console
            Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("%t: %m%n")));
            LLog.setLogLevel("DEBUG");
        }
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
        // The app context bound the observer service first, so connection 0 is the observer's. The
        // test hands it the binder as Android would.
        LynxObserverService observer = create(LynxObserverService.class).get();
        shadowOf(app).getBoundServiceConnections().get(0).onServiceConnected(
                new ComponentName(app, LynxObserverService.class), observer.onBind(new Intent(app, LynxObserverService.class)));
        // Registered before the activity is built, so the binds it makes at start-up are
        // connected.
        bindable(JsonSpiceService.class);
        service = bindable(LynxService.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * The user's set-up (Custom server, cmx.test, the gateway's port, email, Next), the browser's sign-in; returns once
     * the home list shows the sync folders, the initial sync is done, the app's long poll waits on the gateway and
     * nothing else was asked of it for a moment.
     */
    public void signIn() throws Exception {
        setUpAndSignIn();
        // isQuiet(300): the gateway got no request for 300 ms. The whole wait gives up after 20 s.
        waitUntil(() -> rowTitles().contains("Documents") && service.getSyncManager().isInitialSyncComplete() && gateway.isPolled()
                && gateway.isQuiet(300), 20000);
    }

    /** The user's set-up (Custom server, cmx.test, the gateway's port, email, Next) and the browser's sign-in. */
    public void setUpAndSignIn() throws Exception {
        // The set-up fragment and its view appear only once the main looper has run.
        waitUntil(() -> setUp() != null && setUp().getView() != null, 5000);
        fillSetUp("cmx.test", String.valueOf(gateway.getPort()), EMAIL);
        setUp().getView().findViewById(R.id.nextloginButton).performClick();
        followBrowser();
    }

    /** Picks "Custom" and fills in the set-up dialog. */
    public void fillSetUp(String host, String port, String email) {
        View page = setUp().getView();
        page.findViewById(R.id.serverLayout).performClick();
        PopupMenu servers = ShadowPopupMenu.getLatestPopupMenu();
        // "Custom" is the last item of the server menu.
        MenuItem custom = servers.getMenu().getItem(servers.getMenu().size() - 1);
        shadowOf(servers).getOnMenuItemClickListener().onMenuItemClick(custom);
        ((EditText) page.findViewById(R.id.txt_machineip)).setText(host);
        ((EditText) page.findViewById(R.id.txt_port)).setText(port);
        ((EditText) page.findViewById(R.id.txt_email)).setText(email);
    }

    /**
     * The browser, as the Custom Tab: opens the URL the app started, follows the sign-in page to its redirect and hands
     * that to the singleTask MainActivity.
     */
    public void followBrowser() throws Exception {
        Intent[] opened = new Intent[1];
        // A one-element array, so the lambda can hand the intent out.
        waitUntil(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null, 10000);
        assertTrue(Intent.ACTION_VIEW.equals(opened[0].getAction()));
        HttpsURLConnection page = (HttpsURLConnection) new URL(opened[0].getData().toString()).openConnection();
        // Trusts the gateway's own certificate, taken from its key store.
        page.setSSLSocketFactory(gatewayTrust().getSocketFactory());
        // The redirect is read rather than followed: its Location is the URI the app expects back.
        page.setInstanceFollowRedirects(false);
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // A singleTask activity gets the redirect as a new intent, not as a new activity.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(redirect)));
    }

    private static SSLContext gatewayTrust() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/gateway/gateway.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        // Trust only: no client key, and the default source of randomness.
        context.init(null, trust.getTrustManagers(), null);
        return context;
    }

    /** Runs what the main looper has and waits for the app's threads until the condition holds. */
    public void waitUntil(Callable<Boolean> condition, long millis) throws Exception {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // The main looper runs on every turn, so work that the app's threads post to it goes
            // on.
            idle();
            if (condition.call())
                return;
            // Checked after the condition, so a condition met just at the deadline still passes.
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("not reached within " + millis + " ms");
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device turns: Android re-creates the activity, and its fragments from their saved state. The new activity
     * binds the service again once the main looper runs.
     */
    public void recreate() {
        controller.recreate();
        // The controller has a new activity, and the old reference must not be used.
        activity = controller.get();
    }

    /** The dialog the activity shows under that tag, or null. */
    public DialogFragment dialog(String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** How many observers watch the assets' table. */
    public int assetObservers() {
        return shadowOf(app.getContentResolver()).getContentObservers(LynxContentProvider.CONTENT_URI_ASSETS).size();
    }

    public LoginControllerPage setUp() {
        return activity.getLoginControllerFragment();
    }

    /** The view of the Files page (the fragment showing a folder is replaced on each browse). */
    public View filesPage() {
        return activity.getTabPagerAdapter().getFilesFragment().getView();
    }

    /** The list of the Files page. */
    public ListView filesList() {
        // Null until the Files fragment has a view.
        return filesPage() == null ? null : (ListView) filesPage().findViewById(android.R.id.list);
    }

    /** The titles of the rows the Files page shows. */
    public List<String> rowTitles() {
        List<String> titles = new ArrayList<String>();
        ListView list = filesList();
        if (list == null)
            return titles;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row built fresh for each item, so the titles include rows that are not laid out on
            // the screen.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.fragment_files_item_title);
            titles.add(title.getText().toString());
        }
        return titles;
    }

    /** Pulls the list of the Files page down from its top, as to refresh it. */
    public void pullToRefresh() {
        View swipe = filesPage().findViewById(R.id.swipe_container);
        long now = android.os.SystemClock.uptimeMillis();
        // 200 dp in pixels: a density of 1.5 gives a 300 px pull.
        float pull = 200 * activity.getResources().getDisplayMetrics().density;
        // Down at y 10, then move and up one pull lower, all at the same moment.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}})
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 50, 10 + step[1] * pull, 0));
        idle();
    }

    /** Taps the row of the Files page with that title. */
    public void tapRow(String title) {
        ListView list = filesList();
        int position = rowTitles().indexOf(title);
        assertTrue(title + " not listed", position >= 0);
        // getChildAt counts only laid-out rows, so a row scrolled off the screen gives null.
        View row = list.getChildAt(position - list.getFirstVisiblePosition()); // as laid out on the screen
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }

    private <T extends Service> ServiceController<T> create(Class<T> serviceClass) {
        ServiceController<T> created = Robolectric.buildService(serviceClass).create();
        services.add(0, created);
        return created;
    }

    private <T extends Service> T bindable(Class<T> serviceClass) {
        T created = create(serviceClass).get();
        Intent intent = new Intent(app, serviceClass);
        // A bind to this intent receives the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass),
                created.onBind(intent));
        return created;
    }

    /**
     * Android's inotify for FileObservers, played by the test (Robolectric's FileObserver reports no CLOSE_WRITE):
     * use with {@code @Config(shadows = AppHarness.Inotify.class)}; {@link #written} reports a file written and closed.
     */
    @Implements(FileObserver.class)
    public static class Inotify {
        /**
         * Keyed by the watched directory. App threads start and stop watching while the test
         * reports writes.
         */
        private static final Map<String, FileObserver> WATCHED = new ConcurrentHashMap<String, FileObserver>();
        @RealObject
        private FileObserver observer;
        private String path;

        @Implementation
        protected void __constructor__(String path, int mask) {
            // Kept for startWatching, which files the observer under this path.
            this.path = path;
        }

        @Implementation
        protected void startWatching() {
            WATCHED.put(path, observer);
        }

        @Implementation
        protected void stopWatching() {
            // Removes the entry only while it is still this observer's, so a newer observer of the
            // same directory stays.
            WATCHED.remove(path, observer);
        }

        public static void written(File file) {
            // The file's directory must be watched; otherwise watching is null.
            FileObserver watching = WATCHED.get(file.getParent());
            // A write, then the close, in the order inotify reports them.
            watching.onEvent(FileObserver.MODIFY, file.getName());
            watching.onEvent(FileObserver.CLOSE_WRITE, file.getName());
        }
    }

    /** Ends what runs in the background as Android would: the activity, then the services; then the gateway. */
    @Override
    protected void after() {
        if (controller != null)
            controller.pause().stop().destroy();
        for (ServiceController<? extends Service> created : services)
            created.destroy();
        if (gateway != null)
            gateway.stop();
        // Runs what the teardown posted to the main looper.
        idle();
    }
}
