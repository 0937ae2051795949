/*
 * Checks what ReportCenter and the SDK hand to the Adjust library. Before each test the default
 * Adjust instance is torn down and a CapturingPackageHandler is set in AdjustFactory.
 * onApplicationCreate then sets Adjust up again with packages collected in memory, and a resume
 * produces the SESSION package that setup waits for. Tests then read EVENT packages by their index
 * in the order they were added, and inspect their parameters and callback parameters.
 */
package com.galnotra.sdk.uni.inde.report;

import static com.galnotra.sdk.uni.inde.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.ActivityKind;
import com.adjust.sdk.ActivityPackage;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.IActivityHandler;
import com.adjust.sdk.IPackageHandler;
import com.adjust.sdk.SessionParameters;
import com.adjust.sdk.network.IActivityPackageSender;
import com.galnotra.sdk.uni.inde.TestSupport;
import com.galnotra.sdk.uni.inde.UniIndeSDK;
import com.galnotra.sdk.uni.inde.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AdjustReportTest {

    /** Keeps the packages that Adjust builds instead of sending them. */
    static class CapturingPackageHandler implements IPackageHandler {
        /**
         * Packages may be added from a thread other than the test's; a copy-on-write list lets the
         * test iterate while that happens.
         */
        final List<ActivityPackage> packages = new CopyOnWriteArrayList<ActivityPackage>();
        /**
         * Counts pauseSending calls; the pause check waits for it to grow past the value read
         * before the pause.
         */
        volatile int pauses;

        /**
         * The remaining methods do nothing, so no package is ever sent and each one stays in the
         * list.
         */
        public void init(IActivityHandler activityHandler, android.content.Context context, boolean startsSending, IActivityPackageSender sender) {
        }

        public void addPackage(ActivityPackage activityPackage) {
            packages.add(activityPackage);
        }

        public void sendFirstPackage() {
        }

        public void pauseSending() {
            pauses++;
        }

        public void resumeSending() {
        }

        public void updatePackages(SessionParameters sessionParameters) {
        }

        public void flush() {
        }

        public void teardown() {
        }
    }

    private final CapturingPackageHandler adjust = new CapturingPackageHandler();

    /** The app starts again with Adjust's packages captured. */
    @Before
    public void startTheAppWithAdjustCaptured() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // Tearing down the default instance makes the next setup build a new one, which takes its
        // package handler from AdjustFactory.
        Adjust.getDefaultInstance().teardown();
        AdjustFactory.setPackageHandler(adjust);
        UniIndeSDK.getInstance().onApplicationCreate(app);
        // The resume is what produces the SESSION package waited for next.
        ReportCenter.reportResume(null);
        idleUntil("the session", () -> !events(ActivityKind.SESSION).isEmpty());
    }

    @After
    public void tearDown() {
        // Cleared so that the factory does not keep handing this test's handler to later setups.
        AdjustFactory.setPackageHandler(null);
    }

    private List<ActivityPackage> events(ActivityKind kind) {
        List<ActivityPackage> found = new CopyOnWriteArrayList<ActivityPackage>();
        for (ActivityPackage activityPackage : adjust.packages) {
            if (activityPackage.getActivityKind() == kind) {
                found.add(activityPackage);
            }
        }
        return found;
    }

    /**
     * Waits until more than before EVENT packages exist and returns the one at index before, the
     * first added after that many; e.g. nextEvent(1) returns the second event.
     */
    private ActivityPackage nextEvent(int before) throws Exception {
        idleUntil("the Adjust event", () -> events(ActivityKind.EVENT).size() > before);
        return events(ActivityKind.EVENT).get(before);
    }

    @Test
    public void mappedEventsReachAdjustWithTheirValuesAndUnmappedOnesDoNot() throws Exception {
        UniIndeSDK.getInstance().reportEvent("level_up", "5", "", "boss");
        ActivityPackage event = nextEvent(0);
        // level_up is mapped to the token lvl001; the event name and its values travel as callback
        // parameters, numbered by position.
        assertEquals("lvl001", event.getParameters().get("event_token"));
        Map<String, String> values = event.getCallbackParameters();
        assertEquals("level_up", values.get("new_event_name"));
        assertEquals("5", values.get("event_value1"));
        // The empty second value is left out rather than sent empty, while the third keeps its own
        // key, event_value3.
        assertFalse(values.containsKey("event_value2"));
        assertEquals("boss", values.get("event_value3"));

        UniIndeSDK.getInstance().reportEvent("unmapped_event", "1");
        // Unmapped names produce no event with or without revenue, even when the revenue call
        // carries a token; after settling, only the level_up event exists.
        ReportCenter.reportWithRevenue("unmapped_event", "pay001", "CNY", 6.0, Collections.<String, String>emptyMap());
        TestSupport.settle();
        assertEquals(1, events(ActivityKind.EVENT).size());
    }

    @Test
    public void revenueRegistrationAndPauseReachAdjust() throws Exception {
        // The second argument is the event token, and the map's entries become callback
        // parameters.
        ReportCenter.reportWithRevenue("purchase", "pay001", "CNY", 6.0, Collections.singletonMap("event_value1", "coin_100"));
        ActivityPackage revenue = nextEvent(0);
        assertEquals("pay001", revenue.getParameters().get("event_token"));
        assertEquals("CNY", revenue.getParameters().get("currency"));
        assertEquals(6.0, Double.parseDouble(revenue.getParameters().get("revenue")), 0.0001);
        assertEquals("coin_100", revenue.getCallbackParameters().get("event_value1"));

        // Registration reports the logged-in user's id.
        User user = new User.Builder().setId("user-7").build();
        // mProxy.mCurrentUser is set by reflection so that registration has a logged-in user
        // without a login; finally clears it so that it cannot leak through the singleton into
        // later tests.
        Field proxyField = UniIndeSDK.class.getDeclaredField("mProxy");
        proxyField.setAccessible(true);
        Object proxy = proxyField.get(UniIndeSDK.getInstance());
        proxy.getClass().getField("mCurrentUser").set(proxy, user);
        try {
            ReportCenter.reportRegister("reg001");
            ActivityPackage registration = nextEvent(1);
            assertEquals("reg001", registration.getParameters().get("event_token"));
            assertEquals("NewReg", registration.getCallbackParameters().get("new_event_name"));
            assertEquals("user-7", registration.getCallbackParameters().get("event_value1"));

            // Two registrations before Adjust is ready: each is reported once, when it is.
            Field inited = AdjustReporter.class.getDeclaredField("isInited");
            inited.setAccessible(true);
            // With isInited false the two registrations are held until it is true again. Four
            // events in all: the revenue event, the first registration and these two.
            inited.set(AdjustReporter.getInstance(), false);
            ReportCenter.reportRegister("reg001");
            ReportCenter.reportRegister("reg001");
            inited.set(AdjustReporter.getInstance(), true);
            idleUntil("both registrations", () -> events(ActivityKind.EVENT).size() >= 4);
            // After 2500 more ms the count must still be exactly four, showing that neither held
            // registration was sent twice.
            Thread.sleep(2500);
            assertEquals(4, events(ActivityKind.EVENT).size());
        } finally {
            proxy.getClass().getField("mCurrentUser").set(proxy, null);
        }

        int pauses = adjust.pauses;
        // A pause reaches Adjust as a pauseSending call on the handler.
        ReportCenter.reportPause(null);
        idleUntil("the paused session", () -> adjust.pauses > pauses);
    }
}
