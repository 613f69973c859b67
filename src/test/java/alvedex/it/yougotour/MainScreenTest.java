/*
 * Tests MainActivity's frame: toolbar, navigation drawer, device registration with GCM, the Back
 * key and logout. It also holds helpers the other test classes import: start, idle, settle, shown,
 * row, tap, table, find and await. Setup makes sure the replacement server runs, resets it and
 * writes a logged-in session for user 1 to the app preferences. Drawer taps are real touch events
 * sent to the RecyclerView at a row's centre, server state is read back over HTTP as tables, and
 * most waiting polls with await, which runs the main looper while background work ends on other
 * threads.
 */
package alvedex.it.yougotour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** The main screen and drawer, device registration, Back, and logout. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Expected fragment class and tag for drawer positions 1 to 9, at index i-1 for position i;
     * position 10, logout, starts an activity instead and has no entry.
     */
    static final Object[][] ROWS = {{HomeFragment.class, "fragmentHomepage"}, {ProfileFragment.class, "fragmentProfilo"},
            {SearchResultFragment.class, "fragmentListPreferiti"}, {ResultListFragment.class, "fragmentResultSearch"},
            {EventListFragment.class, "fragmentListEventi"}, {SettingsFragment.class, "fragmentSettings"},
            {ChatListFragment.class, "fragmentListChat"}, {ForumFragment.class, "fragmentCommunity"},
            {NewThreadFragment.class, "fragmentNewArgument"}};

    @Before
    public void loggedIn() {
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
        // The session is saved with commit, so MainActivity finds isLogged true, user 1 and group
        // 1 when it is created.
        prefs().edit().putBoolean("isLogged", true).putString("idUtente", "1").putString("userGroup", "1").commit();
    }

    @Test
    public void mainScreenShowsToolbarHomeAndDrawerRowsThatOpenTheirScreens() {
        MainActivity main = start(null);
        assertEquals(main.getString(R.string.hpTitle), main.getSupportActionBar().getTitle().toString()); // the home screen's
        assertTrue(shown(main) instanceof HomeFragment);
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.RecyclerView);
        String[] titles = main.getResources().getStringArray(R.array.navDrawerMenu);
        int[] icons = {R.mipmap.home, R.mipmap.profilo, R.mipmap.newfvourites, R.drawable.starm, R.mipmap.eventlist,
                R.mipmap.settings, R.mipmap.fumetto, R.mipmap.community, R.mipmap.info, R.mipmap.logout};
        // Eleven items: a header at position 0 and ten menu rows.
        assertEquals(11, drawer.getAdapter().getItemCount());
        assertEquals("", ((TextView) row(drawer, 0).findViewById(R.id.headerName)).getText().toString());
        // Row i matches titles and icons at index i-1, so both must stay in drawer order.
        for (int i = 1; i <= 10; i++) {
            assertEquals(titles[i - 1], ((TextView) row(drawer, i).findViewById(R.id.rowText)).getText().toString());
            ImageView icon = (ImageView) row(drawer, i).findViewById(R.id.rowIcon);
            assertEquals(icons[i - 1], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Each tap must replace the screen rather than stack on it, so the back stack holds one
        // entry for every row.
        for (int i = 1; i <= 9; i++) {
            tap(drawer, i);
            assertEquals(ROWS[i - 1][0], shown(main).getClass());
            assertEquals(ROWS[i - 1][1], shown(main).getTag());
            assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
            settle();                                        // the screen loads its data before the next tap
        }
    }

    @Test
    public void startRegistersTheDeviceWithTheUsersId() throws Exception {
        MainActivity main = start(null);
        // Polls the devices table until a row carries this activity's registration id, as
        // registration runs in the background.
        Map<String, String> device = await(() -> find(table("devices"), "registration_id", main.registrationId));
        assertTrue(main.registrationId.startsWith("standin-"));   // made by the GCM stand-in
        // The registration is tied to the stored user id.
        assertEquals("1", device.get("user"));
    }

    /** The device's GCM service when it cannot register (no Play services connection). */
    @Implements(GoogleCloudMessaging.class)
    public static class ShadowUnreachableGcm {
        /**
         * Always throws, so every registration attempt fails.
         */
        @Implementation
        protected String register(String... senderIds) throws IOException {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
    }

    /**
     * The GCM package is instrumented so Robolectric can put the shadow above in place of register
     * in that library class.
     */
    @Test
    @Config(shadows = ShadowUnreachableGcm.class, instrumentedPackages = "com.google.android.gms.gcm")
    public void aFailedRegistrationShowsTheError() throws Exception {
        MainActivity main = start(null);
        // The failure shows msgUploadKo and leaves registrationId null.
        assertTrue(await(() -> ShadowToast.showedToast(main.getString(R.string.msgUploadKo))));
        assertNull(main.registrationId);
    }

    @Test
    public void backPopsTheTopScreenThenAsksThenGoesHome() {
        MainActivity main = start(null);
        // Row 6 opens settings, giving one back-stack entry for the first Back to pop.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        main.onBackPressed();
        idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(shown(main) instanceof HomeFragment);
        // On home the first Back only shows exitToApp and starts nothing.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exitToApp), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Idling the main looper for 1100 ms also moves the clock on, so the next Back comes after
        // the window of the previous one.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        main.onBackPressed();                                // more than 1 s later: asks again
        assertNull(shadowOf(main).getNextStartedActivity());
        // A second Back at once leaves the app by starting the home-category intent.
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void backFromAPlaceOverTheResultListReturnsToTheList() {
        MainActivity main = start(null);
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 4);
        settle();
        Bundle args = new Bundle();
        args.putString("IDESERCENTE", "1");
        PlaceFragment place = new PlaceFragment();
        place.setArguments(args);
        main.getSupportFragmentManager().beginTransaction()     // as the list's row tap opens a place
                .replace(R.id.fragment_container, place, "fragmentSchedaEsercente").addToBackStack(null).commit();
        settle();
        // Back pops the place and must also bring back the result list's title, navDrawerMenu
        // entry 3.
        main.onBackPressed();
        settle();
        assertEquals("fragmentResultSearch", shown(main).getTag());
        assertEquals(main.getResources().getStringArray(R.array.navDrawerMenu)[3], main.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void logoutRowClearsTheSessionAndOpensLogin() {
        MainActivity main = start(null);
        // Row 10 logs out: it starts LoginActivity and clears every preference.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 10);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(prefs().getAll().isEmpty());
    }

    // ------------------------------------------------------------------ helpers shared with the other tests

    static SharedPreferences prefs() {
        // The same preference file the app reads its session from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
    }

    static MainActivity start(Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible; idle then
        // runs what those steps posted to the main looper. A null intent is accepted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static void idle() {
        // Runs the main-looper tasks that are due at the current clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() {
        try {
            // A real sleep gives background threads half a second before the main looper runs
            // their results; unlike await, nothing is checked.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure rather than being swallowed.
            throw new AssertionError(e);
        }
        idle();
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The drawer row at an adapter position, scrolled into view and laid out. */
    static View row(RecyclerView drawer, int position) {
        // The drawer is measured and laid out by hand at its current size after scrolling, so a
        // view holder exists for the position; without this findViewHolderForAdapterPosition could
        // return null.
        drawer.scrollToPosition(position);
        drawer.measure(View.MeasureSpec.makeMeasureSpec(drawer.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(drawer.getHeight(), View.MeasureSpec.EXACTLY));
        drawer.layout(drawer.getLeft(), drawer.getTop(), drawer.getRight(), drawer.getBottom());
        return drawer.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger tap on the drawer row at an adapter position. */
    static void tap(RecyclerView drawer, int position) {
        View row = row(drawer, position);
        // The centre of the row in the drawer's coordinates, as getLeft and getTop are relative to
        // the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP 50 ms apart at the same point make the tap; idle then runs whatever the
        // tap queued.
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        drawer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** A table of the replacement server as stored (read over HTTP from whichever copy listens). */
    static List<Map<String, String>> table(String name) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        // The \A delimiter makes next return the whole reply as one token.
        try (Scanner in = new Scanner(new URL("http://ws.cityguide.example/stub/table/" + name).openStream(), "UTF-8")) {
            // The reply's message array holds one JSON object per row, and every value is read as
            // a string.
            JSONArray json = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("message");
            for (int i = 0; i < json.length(); i++) {
                Map<String, String> row = new HashMap<>();
                for (Iterator<String> k = json.getJSONObject(i).keys(); k.hasNext(); ) {
                    String key = k.next();
                    row.put(key, json.getJSONObject(i).getString(key));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Returns the first row whose key equals value, or null so await keeps polling; a row without
     * that key throws NullPointerException.
     */
    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows)
            if (row.get(key).equals(value)) return row;
        return null;
    }

    /** Runs the main looper until the result shows (non-null, not false), for up to 10 s. */
    static <T> T await(Callable<T> result) throws Exception {
        // 200 rounds with a 50 ms sleep give the 10 s limit; time spent in idle and in the check
        // comes on top.
        for (int i = 0; i < 200; i++) {
            idle();
            T value = result.call();
            // A Boolean result counts only when true, so both conditions and lookups can be
            // awaited.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("no result after 10 s");
    }

    @Test
    public void aGuestStartsOnTheFoodSearch() {
        // isGuest is static, so it is set back in finally even when the assertion fails.
        YouGoTourApplication.isGuest = true;
        try {
            assertTrue(shown(start(null)) instanceof SearchFoodFragment);
        } finally {
            YouGoTourApplication.isGuest = false;
        }
    }
}
