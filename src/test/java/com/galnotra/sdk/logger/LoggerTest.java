package com.galnotra.sdk.logger;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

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

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    private static final String BACKUP_HOST = "backup.bidata.gamevendor.example";
    private Application app;
    private LogSQLiteHelper database;

    @Before
    public void setUp() {
        StandInServer.start();
        app = RuntimeEnvironment.getApplication();
        database = new LogSQLiteHelper(app, "lilith_sdk_log.db", null, 1);
    }

    @After
    public void tearDown() {
        StandInServer.start();
        LogConstants.sHostOverridedLog = Constants.HttpConstants.HOST_LOG_DEBUG;
    }

    /** Reports a new event and answers the text that identifies it. */
    private static String reportNewEvent() {
        String marker = UUID.randomUUID().toString();
        UniIndeSDK.getInstance().reportEvent("level_up", "5", marker);
        return marker;
    }

    private static boolean sent(String marker) {
        return StandInServer.received("/log/report").stream().anyMatch(body -> body.contains(marker));
    }

    @Test
    public void firstStartSendsOneInstallReportAndLaterStartsNone() throws Exception {
        LogManager.getInstance().onCreate(app);
        idleUntil("the install report", () -> app.getSharedPreferences("lilith_sdk_log", 0).getBoolean("install_reported", false));
        List<String> installs = StandInServer.received("/log/install");
        String install = installs.get(installs.size() - 1);
        assertTrue(install, install.contains("app_id=1001") && install.contains("game_id=2001"));

        LogManager.getInstance().onCreate(app);
        TestSupport.settle();
        assertEquals(installs.size(), StandInServer.received("/log/install").size());
    }

    @Test
    public void reportedEventIsSentWithTheDeviceFieldsAndItsRowDeleted() throws Exception {
        String marker = reportNewEvent();
        idleUntil("the report", () -> sent(marker));
        for (String body : StandInServer.received("/log/report")) {
            if (body.contains(marker)) {
                JSONObject report = new JSONObject(body);
                assertEquals("android", report.getString("os_type"));
                assertEquals("1001", report.getString("app_id"));
                JSONArray content = report.getJSONArray("content");
                JSONObject event = content.getJSONObject(content.length() - 1);
                assertEquals("level_up", event.getString("event"));
                assertEquals(marker, event.getJSONArray("params").getString(1));
            }
        }
        idleUntil("the sent row deleted", () -> database.queryReports(10).isEmpty());
    }

    @Test
    public void attributionIdIsSent() throws Exception {
        LogManager.getInstance().reportExtraId("adid-42");
        idleUntil("the attribution id", () -> StandInServer.received("/log/extra_id").toString().contains("extra_id=adid-42"));
    }

    @Test
    public void fastestListedServerBecomesTheBackup() throws Exception {
        LogConstants.setBackupServer(null, 0);
        new LogIPCheckHelper().checkProxyConnects(app);
        idleUntil("the backup server", () -> BACKUP_HOST.equals(LogConstants.getBackupHost()));
        assertEquals(80, LogConstants.getBackupPort());
    }

    @Test
    public void failedSendsUseTheBackupOrKeepTheirRows() throws Exception {
        LogConstants.sHostOverridedLog = "down.bidata.gamevendor.example";
        LogConstants.setBackupServer(BACKUP_HOST, 80);
        String viaBackup = reportNewEvent();
        idleUntil("the report on the backup", () -> sent(viaBackup));
        idleUntil("the sent row deleted", () -> database.queryReports(10).isEmpty());

        StandInServer.stop();
        String kept = reportNewEvent();
        TestSupport.settle();
        assertTrue(database.queryReports(10).stream().anyMatch(item -> item.getText().contains(kept)));

        StandInServer.start();
        String next = reportNewEvent();
        idleUntil("both reports", () -> sent(kept) && sent(next));
        idleUntil("the sent rows deleted", () -> database.queryReports(10).isEmpty());
    }
}
