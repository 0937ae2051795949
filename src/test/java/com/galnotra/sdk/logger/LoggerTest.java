/*
 * The logger runs against StandInServer, which records each request body by path, while the test
 * reads the log database directly to see which rows remain. Each test starts a logger action, then
 * uses idleUntil to wait for the matching body or database state. The tests cover the one-time
 * install report, event reports, the attribution id, backup-server choice, concurrent appends and
 * the ad-tracking answer. tearDown restarts the server and resets the log host, because a test
 * stops one and overrides the other.
 */
package com.galnotra.sdk.logger;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Parcel;

import com.galnotra.sdk.common.Constant.LogConstants;
import com.galnotra.sdk.uni.inde.Constants;
import com.galnotra.sdk.uni.inde.TestSupport;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.stubs.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Both backup tests expect this host; one waits for the server-list check to choose it, the
     * other sets it directly.
     */
    private static final String BACKUP_HOST = "backup.bidata.gamevendor.example";
    private Application app;
    private LogSQLiteHelper database;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        // Opens lilith_sdk_log.db at version 1 so tests can query the report rows left after
        // sending.
        database = new LogSQLiteHelper(app, "lilith_sdk_log.db", null, 1);
    }

    @After
    public void tearDown() {
        // Restarts the server failedSendsUseTheBackupOrKeepTheirRows may have left stopped, and
        // restores the log host it overrides.
        StandInServer.start();
        LogConstants.sHostOverridedLog = Constants.HttpConstants.HOST_LOG_DEBUG;
    }

    /** Reports a new event and answers the text that identifies it. */
    private static String reportNewEvent() {
        // A random marker sent as an event parameter lets this report be told apart from every
        // other body the server has recorded.
        String marker = UUID.randomUUID().toString();
        UniIndeSDK.getInstance().reportEvent("level_up", "5", marker);
        return marker;
    }

    private static boolean sent(String marker) {
        // True once any body posted to /log/report contains the marker.
        return StandInServer.received("/log/report").stream().anyMatch(body -> body.contains(marker));
    }

    @Test
    public void firstStartSendsOneInstallReportAndLaterStartsNone() throws Exception {
        LogManager.getInstance().onCreate(app);
        // The wait ends when install_reported is written; the last recorded /log/install body is
        // then checked for the app and game ids.
        idleUntil("the install report", () -> app.getSharedPreferences("lilith_sdk_log", 0).getBoolean("install_reported", false));
        List<String> installs = StandInServer.received("/log/install");
        String install = installs.get(installs.size() - 1);
        assertTrue(install, install.contains("app_id=1001") && install.contains("game_id=2001"));

        // A second onCreate must send nothing: after settling, the install count still equals the
        // size read before.
        LogManager.getInstance().onCreate(app);
        TestSupport.settle();
        assertEquals(installs.size(), StandInServer.received("/log/install").size());
    }

    @Test
    public void reportedEventIsSentWithTheDeviceFieldsAndItsRowDeleted() throws Exception {
        String marker = reportNewEvent();
        idleUntil("the report", () -> sent(marker));
        // Only bodies carrying this test's marker are checked, since the server also holds reports
        // from other events.
        for (String body : StandInServer.received("/log/report")) {
            if (body.contains(marker)) {
                JSONObject report = new JSONObject(body);
                assertEquals("android", report.getString("os_type"));
                assertEquals("1001", report.getString("app_id"));
                JSONArray content = report.getJSONArray("content");
                // The last element of content must be this event; params keeps the reportEvent
                // order, "5" at index 0 and the marker at index 1.
                JSONObject event = content.getJSONObject(content.length() - 1);
                assertEquals("level_up", event.getString("event"));
                assertEquals(marker, event.getJSONArray("params").getString(1));
            }
        }
        // The sent report's row must be deleted, leaving the query for up to 10 rows empty.
        idleUntil("the sent row deleted", () -> database.queryReports(10).isEmpty());
    }

    @Test
    public void attributionIdIsSent() throws Exception {
        LogManager.getInstance().reportExtraId("adid-42");
        idleUntil("the attribution id", () -> StandInServer.received("/log/extra_id").toString().contains("extra_id=adid-42"));
    }

    @Test
    public void fastestListedServerBecomesTheBackup() throws Exception {
        // Clearing the backup first means the host can only come from the new check, and the list
        // count taken before shows a fresh list was fetched.
        LogConstants.setBackupServer(null, 0);
        int lists = StandInServer.received("/serverlist.txt").size();
        new LogIPCheckHelper().checkProxyConnects(app);
        idleUntil("the backup server", () -> BACKUP_HOST.equals(LogConstants.getBackupHost()));
        assertEquals(80, LogConstants.getBackupPort());
        assertTrue(StandInServer.received("/serverlist.txt").size() > lists);
    }

    @Test
    public void storedRowIdsAreReadWhileAnotherThreadAppends() throws Exception {
        LogItem.Builder builder = new LogItem.Builder(app);
        // When the builder reads the id inside append, getId starts a second append on another
        // thread and waits for it; if append held a lock that the second append also needs, join
        // would wait forever.
        builder.append(new LogItem(1, LogSQLiteHelper.LOG_TYPE_REPORT, 0, "{}") {
            @Override
            public long getId() {
                Thread other = new Thread(() -> builder.append(new LogItem(2, LogSQLiteHelper.LOG_TYPE_REPORT, 0, "{}")));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getId();
            }
        });
        // Ids 1 and 3 must both be stored; id 2 is not checked.
        builder.append(new LogItem(3, LogSQLiteHelper.LOG_TYPE_REPORT, 0, "{}"));
        assertTrue(builder.getIds().containsAll(Arrays.asList(1L, 3L)));
    }

    @Test
    public void limitedAdTrackingIsReportedAsLimited() throws Exception {
        // Installing a package with this name makes the store package visible to the package
        // manager.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(app.getPackageManager()).installPackage(store);
        // The ad id service intent resolves to this Binder, which answers transaction code 1 with
        // an id string and any other code with the integer 1.
        Intent adIdService = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adIdService,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        if (code == 1) {
                            reply.writeString("ad-id");
                        } else {
                            reply.writeInt(1); // the person limited ad tracking
                        }
                        return true;
                    }
                });
        AtomicReference<Boolean> limited = new AtomicReference<Boolean>();
        // Asked on another thread so the test thread stays free to run idleUntil while the call
        // waits on the bound service.
        new Thread(() -> limited.set(Info.isLimitAdTrackingEnabled(app))).start();
        idleUntil("the ad tracking answer", () -> limited.get() != null);
        assertTrue(limited.get());
    }

    @Test
    public void failedSendsUseTheBackupOrKeepTheirRows() throws Exception {
        // With the main log host overridden, the report the test waits for has to arrive through
        // the backup at BACKUP_HOST port 80.
        LogConstants.sHostOverridedLog = "down.bidata.gamevendor.example";
        LogConstants.setBackupServer(BACKUP_HOST, 80);
        String viaBackup = reportNewEvent();
        idleUntil("the report on the backup", () -> sent(viaBackup));
        idleUntil("the sent row deleted", () -> database.queryReports(10).isEmpty());

        // With the server stopped the send fails, so after settling the row must still be in the
        // database.
        StandInServer.stop();
        String kept = reportNewEvent();
        TestSupport.settle();
        assertTrue(database.queryReports(10).stream().anyMatch(item -> item.getText().contains(kept)));

        // After the restart, one new report must send both the kept report and the new one, and
        // then every row is deleted.
        StandInServer.start();
        String next = reportNewEvent();
        idleUntil("both reports", () -> sent(kept) && sent(next));
        idleUntil("the sent rows deleted", () -> database.queryReports(10).isEmpty());
    }
}
