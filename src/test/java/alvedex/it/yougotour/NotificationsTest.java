/*
 * Exercises the app's two notification paths under Robolectric: a push-style receive broadcast and
 * the beacon library's ranging callback must each post notification id 1, whose content intent is
 * then inspected or replayed into MainActivity. State shared between the app and the assertions
 * lives in the preferences read through prefs() and in the shadowed NotificationManager. Every
 * test starts logged in through the @Before method, and the logged-out cases clear the preferences
 * before triggering anything. Beacon tests first bind the library's service through
 * connectBeaconService so that a range notifier exists, then call that notifier directly.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.await;
import static alvedex.it.yougotour.MainScreenTest.idle;
import static alvedex.it.yougotour.MainScreenTest.prefs;
import static alvedex.it.yougotour.MainScreenTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.util.Collections;
import java.util.List;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


/** Push notifications and beacon notifications. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Used both as the beacon's id1 and as the region's first identifier, and expected as the
     * first part of the stored beaconFind value.
     */
    static final String REGION_ID1 = "acfd065e-c3c0-11e3-9bbe-1a514932ac01";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is what the tests query, always by notification id 1.
     */
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void loggedIn() {
        // Login state is put into the preferences by MainScreenTest's own setup, so these tests
        // share its logged-in user.
        new MainScreenTest().loggedIn();
    }

    @Test
    public void pushMessageNotifiesAndItsTapShowsThatOneEvent() throws Exception {
        push();
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals("YouGoTour", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Serata jazz stasera", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent returns the Intent wrapped by the PendingIntent, so the tap can be
        // replayed without sending the PendingIntent.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertShowsOneEvent(shown(MainScreenTest.start(tap)));          // app not running: onCreate

        // A second, already set-up activity receives the same intent; a back stack count of 1
        // shows the event screen was pushed on top of what was showing rather than replacing it.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        running.newIntent(tap);                                          // app running: onNewIntent stacks it
        idle();
        assertEquals(1, running.get().getSupportFragmentManager().getBackStackEntryCount());
        assertShowsOneEvent(shown(running.get()));
    }

    @Test
    public void pushMessageWhileLoggedOutNotifiesWithoutOpeningTheApp() {
        // Clearing every preference drops the login state, and the notification is then expected
        // to carry no content intent.
        prefs().edit().clear().commit();
        push();
        assertNull(shadowOf(notifications).getNotification(1).contentIntent);
    }

    @Test
    public void rangedBeaconNotifiesItsEventThenFollowsTheRecencyRule() throws Exception {
        RangeNotifier ranging = connectBeaconService();
        // The Bluetooth address is expected again later, appended after id1 with a space, in the
        // beaconFind preference.
        List<Beacon> seen = Collections.singletonList(new Beacon.Builder().setId1(REGION_ID1).setId2("1").setId3("2")
                .setBluetoothAddress("00:11:22:33:44:55").setRssi(-60).setTxPower(-59).build());
        Region region = new Region("myRangingUniqueId", Identifier.parse(REGION_ID1), null, null);
        // Taken before the callback, so the DATENOTIFY timestamp written during it must be at
        // least this value.
        long before = System.currentTimeMillis();
        ranging.didRangeBeaconsInRegion(seen, region);

        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals(app.getString(R.string.yougobeacon), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(app.getResources().getColor(R.color.DefaultBackground), n.color);
        assertEquals(R.mipmap.icontype, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("1", tap.getStringExtra("idEvento"));                // the seeded beacon's event and place
        assertEquals("1", tap.getStringExtra("idLocale"));
        assertTrue(prefs().getBoolean("ISNOTIFY", false));
        assertEquals(REGION_ID1 + " 00:11:22:33:44:55", prefs().getString("beaconFind", ""));
        assertTrue(prefs().getLong("DATENOTIFY", 0) >= before);

        notifications.cancelAll();                                       // last one recent: notified again
        ranging.didRangeBeaconsInRegion(seen, region);
        assertEquals(1, shadowOf(notifications).size());
        notifications.cancelAll();                                       // last one two days old: skipped
        // 2 * 24 * 3600 * 1000L is 172,800,000 ms; with DATENOTIFY pushed that far back, the same
        // ranging posts nothing.
        prefs().edit().putLong("DATENOTIFY", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        ranging.didRangeBeaconsInRegion(seen, region);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void pushMessageWithoutIdsOpensTheApp() {
        // The message extra is sent without id_evento or id_locale, so the tap intent still
        // targets MainActivity but has no idEvento extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("alvedex.it.yougotour")
                .putExtra("message", "Serata jazz stasera"));
        idle();
        Intent tap = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertFalse(tap.hasExtra("idEvento"));
    }

    @Test
    public void rangedBeaconWhileLoggedOutNotifiesWithoutOpeningTheAppAndIsSaved() {
        // Logged out, the beacon still notifies and still sets ISNOTIFY, but the notification has
        // no content intent.
        prefs().edit().clear().commit();
        connectBeaconService().didRangeBeaconsInRegion(Collections.singletonList(new Beacon.Builder().setId1(REGION_ID1)
                .setId2("1").setId3("2").setBluetoothAddress("00:11:22:33:44:55").setRssi(-60).setTxPower(-59).build()),
                new Region("myRangingUniqueId", Identifier.parse(REGION_ID1), null, null));
        assertNull(shadowOf(notifications).getNotification(1).contentIntent);
        assertTrue(prefs().getBoolean("ISNOTIFY", false));
    }

    /** The GCM data message the receiver is registered for. */
    private void push() {
        // The id_evento and id_locale extras are what the other tests find again as idEvento in
        // the tap intent and in the event screen's arguments.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("alvedex.it.yougotour")
                .putExtra("message", "Serata jazz stasera").putExtra("id_evento", "1").putExtra("id_locale", "1"));
        idle();
    }

    /** Starts BeaconService with the beacon library's service connection; returns the ranging callback it set. */
    private RangeNotifier connectBeaconService() {
        // Binding to the library's BeaconService component is answered with this Messenger's
        // binder, so BeaconManager's bind completes without a real service process.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, org.altbeacon.beacon.service.BeaconService.class),
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        // Creating the app's own BeaconService is what installs the ranging notifier; idle() lets
        // the bind callbacks run before the notifier is read.
        Robolectric.buildService(BeaconService.class).create();
        idle();
        // Returns whatever notifier the singleton manager holds; it is null if the service did not
        // install one.
        return BeaconManager.getInstanceForApplication(app).getRangingNotifier();
    }

    private static void assertShowsOneEvent(Fragment screen) throws Exception {
        assertEquals("fragmentListEventi", screen.getTag());
        assertEquals("1", screen.getArguments().getString("idEvento"));
        ListView list = (ListView) screen.getView().findViewById(R.id.listResult);
        // The row count is checked only after the adapter exists and has loaded at least one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals(1, list.getAdapter().getCount());
    }
}
