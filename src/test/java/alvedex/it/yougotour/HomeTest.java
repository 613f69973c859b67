/*
 * Tests the two home screens and holds helpers that other test classes import. Setup resets the
 * replacement server, stores user id 1 in the app preferences, grants coarse location, gives the
 * LocationManager a last-known network location and clears a static chat-list flag; EventsTest
 * runs the same setup. The tests start MainActivity through MainScreenTest.start and then poll:
 * awaitScreen until the container shows a fragment of the wanted class, awaitList until a list's
 * adapter holds a given count. The effects of clicks are read back from toasts, started intents
 * and the resource ids that Robolectric shadows record for drawables.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.await;
import static alvedex.it.yougotour.MainScreenTest.idle;
import static alvedex.it.yougotour.MainScreenTest.shown;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import alvedex.it.yougotour.adapter.HomeEventAdapter;
import alvedex.it.yougotour.model.Event;
import alvedex.stub.server.ReplacementServer;

/** The home screens, for user 1 (Mario) with a network fix at the Duomo in Milan. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Before
    public void loggedIn() {
        // Resetting the server data keeps changes made by earlier tests out of this one.
        ReplacementServer.reset();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the id is stored before any activity reads it.
        app.getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE).edit().putString("idUtente", "1").commit();
        // The permission lets the app read the last-known location set below.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        // The latitude comes back as the latitudine argument checked in the home test: 45.4642
        // arrives as the string "45.4642".
        fix.setLatitude(45.4642);
        fix.setLongitude(9.19);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // A static field keeps its value from earlier tests, so it is cleared here.
        YouGoTourApplication.chatListOpenedFromDialog = false;
    }

    /**
     * Polls until the fragment in fragment_container is an instance of the given class and returns
     * its root view; a fragment of another class gives null, so await keeps waiting.
     */
    static View awaitScreen(MainActivity main, Class<? extends Fragment> type) throws Exception {
        return await(() -> type.isInstance(shown(main)) ? shown(main).getView() : null);
    }

    /**
     * Returns the ListView once its adapter holds exactly rows items; more or fewer rows keep
     * await waiting until it fails.
     */
    static ListView awaitList(View screen, int id, int rows) throws Exception {
        ListView list = screen.findViewById(id);
        return await(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows ? list : null);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView, and
     * NullPointerException if there is none.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next intent the application was asked to start; each call uses one up, so calls
     * must follow the order of the clicks.
     */
    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void homeShowsGreetingPlacesEventsForumBannerChatPromptAndTiles() throws Exception {
        MainActivity main = start(new Intent());
        View home = awaitScreen(main, HomeFragment.class);
        awaitList(home, R.id.listEvents, 4);
        assertEquals("Ciao Mario, benvenuto su YouGoTour!", text(home, R.id.txtBenvenuto));
        assertEquals("4 attività vicino a te", text(home, R.id.txtTotAttivitaVicine));
        assertEquals(2, ((ListView) home.findViewById(R.id.listForum)).getAdapter().getCount());

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();   // the reply of the place in chat 1 is unread
        assertTrue(prompt.isShowing());
        // The cover image starts WebViewActivity with the banner URL as the intent data.
        home.findViewById(R.id.imgCopertina).performClick();
        Intent banner = nextStarted();
        assertEquals(WebViewActivity.class.getName(), banner.getComponent().getClassName());
        assertEquals("http://ws.cityguide.example/app/promo", banner.getDataString());

        // rl2 opens the search results near the user; idle runs the queued fragment transaction
        // before the tag is checked.
        home.findViewById(R.id.rl2).performClick();
        idle();
        assertEquals("fragmentResultSearch", shown(main).getTag());
        assertEquals("45.4642", shown(main).getArguments().getString("latitudine"));

        // Accepting the chat prompt opens the chat list.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("fragmentListChat", shown(main).getTag());
        assertTrue(shown(main) instanceof ChatListFragment);
    }

    @Test
    public void eventPreviewRowSharesTogglesFavouriteAndPays() throws Exception {
        ListView list = awaitList(awaitScreen(start(new Intent()), HomeFragment.class), R.id.listEvents, 4);
        View row = list.getAdapter().getView(0, null, list);   // Aperitivo in piazza at Caffè Centrale, a favourite
        assertEquals("Aperitivo in piazza", text(row, R.id.txtEventName));

        row.findViewById(R.id.rlConsiglia).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Aperitivo in piazza @ Caffè Centrale, 2030-06-05 18:00 http://www.caffecentrale.example/aperitivo",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Each tap toggles the favourite and swaps the icon; the row starts as a favourite, so the
        // first tap removes it and the second adds it back.
        ImageView favourite = row.findViewById(R.id.iconPref);
        favourite.performClick();
        assertEquals("Rimosso dai preferiti", ShadowToast.getTextOfLatestToast());
        // The icon is checked through the resource id its drawable was created from.
        assertEquals(R.mipmap.newaddfavourites, shadowOf(favourite.getDrawable()).getCreatedFromResId());
        favourite.performClick();
        assertEquals("Aggiunto ai preferiti", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.newfvourites, shadowOf(favourite.getDrawable()).getCreatedFromResId());

        // The payment button opens the checkout page in WebViewActivity.
        row.findViewById(R.id.rlPayment).performClick();
        Intent pay = nextStarted();
        assertEquals(WebViewActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("http://www.checkout.example", pay.getDataString());
    }

    @Test
    public void secondHomeShowsUserDataInvitesAndOpensAllEvents() throws Exception {
        MainActivity main = start(new Intent());
        // HomeTilesFragment is put in directly under the tag fragmentSearch; commitNow makes it
        // shown before the next line.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new HomeTilesFragment(), "fragmentSearch").commitNow();
        View home = shown(main).getView();
        // Polled, as the user's name and score arrive from the server after the view is made.
        await(() -> text(home, R.id.txtUserName).equals("Mario Rossi"));
        assertEquals("Punteggio: 2", text(home, R.id.homeTxtPunteggio));

        home.findViewById(R.id.imgPassaApp).performClick();
        assertEquals("YouGoTour http://ws.cityguide.example/app/invito?u=1&t=A",
                nextStarted().getStringExtra(Intent.EXTRA_TEXT));

        // The most-voted tile opens the result list and sets the title to drawer menu entry 3.
        home.findViewById(R.id.imgVotati).performClick();
        awaitList(awaitScreen(main, ResultListFragment.class), R.id.listResult, 4);   // most voted: Sushi Po too
        assertEquals(main.getResources().getStringArray(R.array.navDrawerMenu)[3], main.getSupportActionBar().getTitle());

        YouGoTourApplication.defaultShopId = "1";   // a place page was open before
        // A fresh tiles screen is put in after the static field is set.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new HomeTilesFragment(), "fragmentSearch").commitNow();
        shown(main).getView().findViewById(R.id.imgEventi).performClick();
        awaitList(awaitScreen(main, EventListFragment.class), R.id.listResult, 4);
    }

    @Test
    public void leavingHomeBeforeItsDataArrivesKeepsTheNewScreen() {
        MainActivity main = start(new Intent());
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);   // the home data waits until the user has left
        // Drawer row 1 goes home and queues its data load; row 6 then opens settings before that
        // load runs.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 1);
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        // The home data arrives only after settings is shown, and must not replace it.
        background.runAll();
        idle();
        assertTrue(shown(main) instanceof SettingsFragment);
    }

    @Test
    public void aRecycledEventRowShowsItsOwnImageAndRating() {
        Event unrated = new Event(), rated = new Event();   // a place without a profile image or reviews, and one with both
        rated.setLogo("http://ws.cityguide.example/img/logo1.png");
        rated.setScore("4");
        MainActivity main = start(new Intent());
        ListView list = new ListView(main);
        HomeEventAdapter adapter = new HomeEventAdapter(main, new ArrayList<>(Arrays.asList(unrated, rated)));
        // The rated row is built first and then rebound to the unrated event, so any rating or
        // image left from the first binding would show.
        View row = adapter.getView(0, adapter.getView(1, null, list), list);   // the rated row, recycled
        // Rebinding resets the rating to zero and hides the profile image.
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgProfile).getVisibility());
        // Binding back to the rated event makes the image visible again.
        assertEquals(View.VISIBLE, adapter.getView(1, row, list).findViewById(R.id.imgProfile).getVisibility());
    }
}
