/*
 * Checks the food search and the lists reached from the home tiles and drawer rows, against
 * ReplacementServer with a logged-in user 1. pick drives a filter label through SearchListFragment
 * and back, and find types text and presses find, expecting either a list of a given size or the
 * no-result alert. Screens are awaited through the helpers in HomeTest and MainScreenTest. The
 * filters are held in a static SearchFilters object, so setup blanks every field and
 * showVotedLocali; otherwise a value picked in one test would narrow the next test's searches.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.HomeTest.awaitList;
import static alvedex.it.yougotour.HomeTest.awaitScreen;
import static alvedex.it.yougotour.HomeTest.text;
import static alvedex.it.yougotour.MainScreenTest.await;
import static alvedex.it.yougotour.MainScreenTest.idle;
import static alvedex.it.yougotour.MainScreenTest.shown;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import alvedex.it.yougotour.model.Merchant;
import alvedex.stub.server.ReplacementServer;

/** Filter pickers, search, nearby places, most voted, favourites (user 1, fix at the Duomo). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void loggedIn() {
        // Reuses HomeTest's setup, then adds the logged-in flag and group 1 to the session.
        new HomeTest().loggedIn();
        MainScreenTest.prefs().edit().putBoolean("isLogged", true).putString("userGroup", "1").commit();
        YouGoTourApplication.SearchFilters filters = YouGoTourApplication.getFilters();
        filters.setDistance("");
        filters.setPrice("");
        filters.setCategory("");
        filters.setKeywords("");
        YouGoTourApplication.showVotedLocali = false;
    }

    /** The food search screen, reached from its home tile. */
    static View searchScreen(MainActivity main) throws Exception {
        // The rl4 home tile opens SearchFoodFragment; both screens are awaited because they load
        // asynchronously.
        awaitScreen(main, HomeFragment.class).findViewById(R.id.rl4).performClick();
        return awaitScreen(main, SearchFoodFragment.class);
    }

    /** Taps a filter label, picks the row at a position, presses OK: back on the search screen. */
    static View pick(MainActivity main, View search, int label, int rows, int position) throws Exception {
        // rows is the number of choices the picker must show before a row is clicked; for example,
        // pick(main, search, R.id.txtType, 4, 1) waits for four categories and picks the second,
        // which the search screen then shows as "Pizzeria".
        search.findViewById(label).performClick();
        ListView list = awaitList(awaitScreen(main, SearchListFragment.class), R.id.listSearch, rows);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shown(main).getView().findViewById(R.id.buttonOK).performClick();
        idle();
        return awaitScreen(main, SearchFoodFragment.class);
    }

    /**
     * Every name is followed by '|', so one result reads "Pizzeria Vesuvio|" and the order of the
     * results is part of the compared string.
     */
    static String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            s.append(((Merchant) list.getAdapter().getItem(i)).getName()).append('|');
        return s.toString();
    }

    /**
     * rows of 0 means no list is expected: the method waits for the alert carrying resultMsg and
     * returns null; otherwise it waits for a result list of exactly that size.
     */
    static ListView find(MainActivity main, View search, String text, int rows) throws Exception {
        ((EditText) search.findViewById(R.id.txtSearch)).setText(text);
        search.findViewById(R.id.buttonFind).performClick();
        if (rows == 0) {   // no place found: the search says so
            String none = main.getString(R.string.resultMsg);
            await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && none.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
            return null;
        }
        return awaitList(awaitScreen(main, ResultListFragment.class), R.id.listResult, rows);
    }

    @Test
    public void filterPickersShowThePickedValues() throws Exception {
        MainActivity main = start(new Intent());
        View search = pick(main, searchScreen(main), R.id.txtType, 4, 1);
        assertEquals("Pizzeria", text(search, R.id.txtType));
        // A second pick must not reset the first: the type still reads "Pizzeria", and the text
        // field keeps its findLocal hint.
        search = pick(main, search, R.id.txtDistanza, 5, 2);
        assertEquals("5 km", text(search, R.id.txtDistanza));
        assertEquals("Pizzeria", text(search, R.id.txtType));
        assertEquals(main.getString(R.string.findLocal), ((EditText) search.findViewById(R.id.txtSearch)).getHint());
        search = pick(main, search, R.id.txtPrice, 3, 0);
        assertEquals("€ (up to 15 €)", text(search, R.id.txtPrice));
    }

    @Test
    public void eachPickerSetsItsOwnFilterAndTheSearchUsesThemAll() throws Exception {
        MainActivity main = start(new Intent());
        // Each picker sets only its own filter; the labels show all three choices together, and
        // the search sends them all, so no place matches.
        View search = pick(main, searchScreen(main), R.id.txtDistanza, 5, 0);
        search = pick(main, search, R.id.txtPrice, 3, 2);
        search = pick(main, search, R.id.txtType, 4, 0);
        assertEquals("1 km | €€€ (over 30 €) | Restaurant", text(search, R.id.txtDistanza) + " | "
                + text(search, R.id.txtPrice) + " | " + text(search, R.id.txtType));
        find(main, search, "", 0);   // the one such place, Osteria dei Navigli, is 1.7 km away
    }

    @Test
    public void findSendsFiltersOrTextAndARowOpensThePlace() throws Exception {
        MainActivity main = start(new Intent());
        View search = pick(main, searchScreen(main), R.id.txtType, 4, 0);   // Ristorante
        // The type filter alone, with empty text, returns the two restaurants, and the result
        // screen shows buttonAddLocale.
        ListView list = find(main, search, "", 2);
        assertEquals("Trattoria da Luca|Osteria dei Navigli|", names(list));
        assertEquals(View.VISIBLE, shown(main).getView().findViewById(R.id.buttonAddLocale).getVisibility());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
        View place = awaitScreen(main, PlaceFragment.class);
        assertEquals("Trattoria da Luca", text(place, R.id.txtHeader));

        // A fresh MainActivity for each text search; "vesuvio" matches one place and "nessuno"
        // none, which ends in the no-result alert.
        MainActivity next = start(new Intent());
        list = find(next, searchScreen(next), "vesuvio", 1);
        assertEquals("Pizzeria Vesuvio|", names(list));
        MainActivity again = start(new Intent());
        find(again, searchScreen(again), "nessuno", 0);
    }

    @Test
    public void nearbyTileListsThePlacesWithin5Km() throws Exception {
        MainActivity main = start(new Intent());
        View home = awaitScreen(main, HomeFragment.class);
        awaitList(home, R.id.listEvents, 4);   // the home screen has its position
        home.findViewById(R.id.rl2).performClick();
        // The nearby tile lists four places within 5 km, in the order compared below.
        ListView list = awaitList(awaitScreen(main, ResultListFragment.class), R.id.listResult, 4);
        assertEquals("Caffè Centrale|Trattoria da Luca|Osteria dei Navigli|Pizzeria Vesuvio|", names(list));
    }

    @Test
    public void mostVotedRowListsPublishedPlacesByScore() throws Exception {
        MainActivity main = start(new Intent());
        // Drawer row 4 is most voted; its title is navDrawerMenu entry 3, so drawer positions are
        // one higher than menu indices.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 4);
        ListView list = awaitList(awaitScreen(main, ResultListFragment.class), R.id.listResult, 4);
        assertEquals("Trattoria da Luca|Caffè Centrale|Pizzeria Vesuvio|Sushi Po|", names(list));
        assertEquals(main.getResources().getStringArray(R.array.navDrawerMenu)[3],
                ((Toolbar) main.findViewById(R.id.tool_bar)).getTitle());
    }

    @Test
    public void favouritesRowListsFavouritesAndARowOpensThePlace() throws Exception {
        MainActivity main = start(new Intent());
        // Drawer row 3 opens the favourites in SearchResultFragment; clicking position 1 opens
        // that place's screen.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 3);
        ListView list = awaitList(awaitScreen(main, SearchResultFragment.class), R.id.listResult, 2);
        assertEquals("Trattoria da Luca|Caffè Centrale|", names(list));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 3);
        assertEquals("Caffè Centrale", text(awaitScreen(main, PlaceFragment.class), R.id.txtHeader));
    }

    @Test
    public void leavingAListBeforeItLoadsKeepsTheNewScreen() throws Exception {
        MainActivity main = start(new Intent());
        View home = awaitScreen(main, HomeFragment.class);
        awaitList(home, R.id.listEvents, 4);                 // the home screen has its position
        // Background tasks are held in a PausedExecutorService, so the nearby list's load waits
        // while the user moves to the price picker and then to settings (drawer row 6).
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);   // each list waits until the user has left it
        home.findViewById(R.id.rl2).performClick();          // nearby places
        idle();
        main.onPriceClicked(null);                           // the price picker
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        // Running the held loads afterwards must not replace the screen the user went to; settings
        // must still be shown under its tag.
        background.runAll();
        idle();
        assertEquals("fragmentSettings", shown(main).getTag());
    }

    @Test
    public void aFailedSearchSaysSoAndShowsNoList() throws Exception {
        MainActivity main = start(new Intent());
        View search = searchScreen(main);
        // The server goes down after the search screen has loaded, so only the find call and the
        // most-voted load fail.
        ReplacementServer.down(true);
        String failed = main.getString(R.string.msgUploadKo);
        Callable<Boolean> saysFailed = () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        search.findViewById(R.id.buttonFind).performClick();
        await(saysFailed);
        // Clearing the latest dialog makes the second wait need a new alert rather than the one
        // from the failed find.
        ShadowAlertDialog.reset();
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 4);   // most voted
        await(saysFailed);
        // A failed load leaves listResult hidden rather than showing an empty or stale list.
        assertEquals(View.GONE, shown(main).getView().findViewById(R.id.listResult).getVisibility());
    }
}
