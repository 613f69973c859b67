/*
 * Drives the event screens of MainActivity under Robolectric against the replacement server, as
 * the user set up by HomeTest. The tests cover the full event list opened from a home tile and its
 * two sort orders, a single event opened from a home preview row or from a notification intent,
 * the buttons on an event row, and an event link shown in a web view. Each test starts the
 * activity and waits with the shared await helpers until the wanted fragment is shown and its list
 * adapter holds the expected number of rows. It then clicks views and checks either the row texts
 * or the intents the clicks started, in the order they were started.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.HomeTest.awaitList;
import static alvedex.it.yougotour.HomeTest.awaitScreen;
import static alvedex.it.yougotour.HomeTest.nextStarted;
import static alvedex.it.yougotour.HomeTest.text;
import static alvedex.it.yougotour.MainScreenTest.await;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The events: the list and its sorting, one event, a row's place, chat, photos and share, the event link (a place's own events are in PlaceTest). */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @Before
    public void loggedIn() {
        // Reuses HomeTest's setup, so every test here starts from the same server data, stored
        // user id, last-known location and cleared chat-list flag.
        new HomeTest().loggedIn();
    }

    /**
     * Joins the txtTitolo text of every adapter row, each followed by '|', so a whole ordering is
     * compared as one string; an empty adapter gives an empty string. Rows are built with getView
     * and a null convertView, so the ListView itself need not be laid out.
     */
    static String titles(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(text(list.getAdapter().getView(i, null, list), R.id.txtTitolo)).append('|');
        return s.toString();
    }

    @Test
    public void allEventsFromHomeTileSortByNameAndDate() throws Exception {
        YouGoTourApplication.defaultShopId = "1";   // a place page was open before
        MainActivity main = start(new Intent());
        View home = awaitScreen(main, HomeFragment.class);
        // The home previews are awaited before the tile is clicked, so the home screen has
        // finished loading when it is left.
        awaitList(home, R.id.listEvents, 4);
        home.findViewById(R.id.rl7).performClick();
        View screen = awaitScreen(main, EventListFragment.class);
        ListView list = awaitList(screen, R.id.listResult, 4);
        assertEquals("Eventi", main.getSupportActionBar().getTitle().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Inizio: 2030-06-05 18:00", text(row, R.id.txtData));
        assertEquals("Fine: 2030-06-05 21:00", text(row, R.id.txtDataFine));
        assertEquals("Aperitivo con buffet nel dehors.", text(row, R.id.txtTesto));
        assertEquals("0 m", text(row, R.id.txtDistanza));

        // menu_item sorts by name, so the expected string is the four titles in alphabetical
        // order; await polls because the new order may only show after the looper has run.
        screen.findViewById(R.id.menu_item).performClick();
        await(() -> titles(list).equals("Aperitivo in piazza|Menu del risotto|Serata jazz|Sushi night|"));
        // menu_item1 sorts by date: compared with the name order, only the two middle events
        // change places.
        screen.findViewById(R.id.menu_item1).performClick();
        await(() -> titles(list).equals("Aperitivo in piazza|Serata jazz|Menu del risotto|Sushi night|"));
    }

    @Test
    public void oneEventFromAHomePreviewAndFromANotification() throws Exception {
        ListView preview = awaitList(awaitScreen(start(new Intent()), HomeFragment.class), R.id.listEvents, 4);
        preview.getAdapter().getView(1, null, preview).findViewById(R.id.rl1).performClick();
        Intent open = nextStarted();   // Serata jazz
        // The started intent is fed into a fresh MainActivity, which must show an event list
        // holding just that one event.
        ListView list = awaitList(awaitScreen(start(open), EventListFragment.class), R.id.listResult, 1);
        assertEquals("Serata jazz|", titles(list));

        // A controller is kept, not just the activity, so newIntent can deliver the notification
        // to an activity that is already running instead of starting a new one.
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = running.get();
        awaitScreen(main, HomeFragment.class);
        // ISNOTIFY together with idEvento and idLocale must switch the running activity from home
        // to an event list holding only that event.
        running.newIntent(new Intent().putExtra("ISNOTIFY", true).putExtra("idEvento", "4").putExtra("idLocale", "5"));
        assertEquals("Sushi night|", titles(awaitList(awaitScreen(main, EventListFragment.class), R.id.listResult, 1)));
    }

    @Test
    public void eventRowOpensPlaceChatPhotosAndShares() throws Exception {
        MainActivity main = start(new Intent());
        // Drawer position 5 opens the event list, as in ROWS of MainScreenTest.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 5);
        ListView list = awaitList(awaitScreen(main, EventListFragment.class), R.id.listResult, 4);
        View jazz = list.getAdapter().getView(1, null, list);   // Trattoria da Luca, chat enabled, a photo
        jazz.findViewById(R.id.rlVisitLocal).performClick();
        // Visiting the place starts an activity that carries the place id in IDESERCENTE.
        assertEquals("1", nextStarted().getStringExtra("IDESERCENTE"));
        jazz.findViewById(R.id.rlChat).performClick();
        Intent chat = nextStarted();
        assertTrue(chat.getBooleanExtra("ISCHAT", false));
        assertEquals("Serata jazz", chat.getStringExtra("NAME"));
        // tbl is the photo strip; its click starts GalleryActivity with the event image URL in
        // imageEvento.
        jazz.findViewById(R.id.tbl).performClick();
        Intent photos = nextStarted();
        assertEquals(GalleryActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals("http://ws.cityguide.example/img/ev1.png", photos.getStringExtra("imageEvento"));
        // The share text is built from event name, place name, start time and event link.
        jazz.findViewById(R.id.rlConsiglia).performClick();
        assertEquals("Serata jazz @ Trattoria da Luca, 2030-06-07 20:30 http://www.trattoriadaluca.example/jazz",
                nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        View sushi = list.getAdapter().getView(3, null, list);   // Sushi Po: no chat, no photo
        // Without chat the chat button is INVISIBLE and keeps its space, while without a photo the
        // strip is GONE.
        assertEquals(View.INVISIBLE, sushi.findViewById(R.id.rlChat).getVisibility());
        assertEquals(View.GONE, sushi.findViewById(R.id.tbl).getVisibility());
    }

    @Test
    public void eventLinkShowsThePage() throws Exception {
        String url = "http://www.trattoriadaluca.example/jazz";
        // An EventURL extra makes the activity open an InformationFragment whose WebView loads
        // that URL; the shadow records the last loaded URL, as no page is fetched.
        MainActivity main = start(new Intent().putExtra("EventURL", url));
        WebView page = awaitScreen(main, InformationFragment.class).findViewById(R.id.webview);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());

        // WebViewActivity takes its URL from the data of an ACTION_VIEW intent, not from an extra.
        WebViewActivity banner = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        assertEquals(url, shadowOf((WebView) banner.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
