/*
 * Drives the place screen of MainActivity against the stub ReplacementServer: a place opens when
 * the activity starts with IDESERCENTE and NAME extras, and its text, toolbar item, tiles and
 * report button are then exercised. Effects on the server are checked by reading its tables
 * (favourites, places, chats, messages) through table and find. The package-visible static helpers
 * open a place, test a favourite row, read the toolbar title and pop back to the place screen.
 * PlaceFragment.isFavorite is a static flag, so it is reset after login in @Before. Several tests
 * swap AsyncTask's executor for a PausedExecutorService to hold a background load and check what
 * happens when its screen is left first.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.HomeTest.awaitList;
import static alvedex.it.yougotour.HomeTest.awaitScreen;
import static alvedex.it.yougotour.HomeTest.nextStarted;
import static alvedex.it.yougotour.HomeTest.text;
import static alvedex.it.yougotour.MainScreenTest.await;
import static alvedex.it.yougotour.MainScreenTest.idle;
import static alvedex.it.yougotour.MainScreenTest.shown;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.table;
import static alvedex.it.yougotour.MainScreenTest.find;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.RatingBar;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** The place page, its tiles, reporting an unpublished place, adding a missing one (user 1). */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest {

    @Before
    public void loggedIn() {
        new SearchTest().loggedIn();
        // Being static, the flag would otherwise keep the value left by an earlier test in the
        // same process.
        PlaceFragment.isFavorite = false;
    }

    /**
     * The one-element array hands the started activity back to the caller alongside the returned
     * view; each call starts a new activity and overwrites main[0].
     */
    static View openPlace(MainActivity[] main, String id, String name) throws Exception {
        main[0] = start(new Intent().putExtra("IDESERCENTE", id).putExtra("NAME", name));
        return awaitScreen(main[0], PlaceFragment.class);
    }

    /**
     * Scans every favourites row and returns true on the first whose user and place both match as
     * strings; an empty table gives false.
     */
    static boolean favourite(String user, String place) throws Exception {
        for (Map<String, String> f : table("favourites"))
            if (f.get("user").equals(user) && f.get("place").equals(place))
                return true;
        return false;
    }

    static String title(MainActivity main) {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.tool_bar)).getTitle());
    }

    @Test
    public void placePageShowsItsDataAndTheFavouriteItemTogglesIt() throws Exception {
        MainActivity[] main = new MainActivity[1];
        View page = openPlace(main, "1", "Trattoria da Luca");
        assertEquals("Trattoria da Luca", text(page, R.id.txtHeader));
        assertEquals("Via Torino 21, Milan\no", text(page, R.id.txtIndirizzo));
        assertEquals("+39 02 1234567", text(page, R.id.txtTelefono));
        assertTrue(text(page, R.id.txtContentCenter).startsWith("Risotto giallo"));
        assertEquals(4.5f, ((RatingBar) page.findViewById(R.id.ratingBar)).getRating(), 0f);
        assertEquals("Recensioni (3)", text(page, R.id.txtContentMenuBottom1));
        assertEquals("Eventi (2)", text(page, R.id.txtContentMenuBottom5));
        assertEquals("Galleria (2)", text(page, R.id.txtContentMenuBottom3));
        assertTrue(PlaceFragment.isFavorite);   // Mario's favourite: the toolbar item shows it

        Toolbar toolbar = main[0].findViewById(R.id.tool_bar);
        // The test waits for the favourite item to be in the toolbar menu before invoking it.
        await(() -> toolbar.getMenu().findItem(R.id.action_favourite) != null);
        // The first press removes the existing favourite and shows msgRemovePref; the second adds
        // it back and shows msgOkPref.
        toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
        assertEquals(main[0].getString(R.string.msgRemovePref), ShadowToast.getTextOfLatestToast());
        assertTrue(!favourite("1", "1"));
        toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
        assertEquals(main[0].getString(R.string.msgOkPref), ShadowToast.getTextOfLatestToast());
        assertTrue(favourite("1", "1"));
        // Finds the message row by its text, takes its chat id, looks that chat up and expects its
        // place to be 1, tying the re-add to a chat message for this place.
        assertEquals("1", find(table("chats"), "id", find(table("messages"), "text", "Ciao, ora sei tra i miei preferiti. ").get("chat")).get("place"));
    }

    @Test
    public void favouriteItemShowsTheOpenedPlacesOwnState() throws Exception {
        MainActivity[] main = new MainActivity[1];
        openPlace(main, "1", "Trattoria da Luca");   // Mario's favourite
        // Place 2 opens after place 1 has set the static flag to true, so the icon must come from
        // place 2's own state and not from the leftover flag.
        openPlace(main, "2", "Pizzeria Vesuvio");    // not one
        Toolbar toolbar = main[0].findViewById(R.id.tool_bar);
        await(() -> toolbar.getMenu().findItem(R.id.action_favourite) != null);
        assertEquals(R.mipmap.newaddfavourites,
                shadowOf(toolbar.getMenu().findItem(R.id.action_favourite).getIcon()).getCreatedFromResId());
    }

    @Test
    public void placeTilesOpenHoursGalleryReviewsEventsChatShareCallAndNavigate() throws Exception {
        MainActivity[] main = new MainActivity[1];
        View page = openPlace(main, "1", "Trattoria da Luca");
        page.findViewById(R.id.frmInnerContentRight).performClick();
        Intent dial = nextStarted();
        // Action and URI are joined into one string so a single assertion checks both.
        assertEquals(Intent.ACTION_DIAL + " tel:+39 02 1234567", dial.getAction() + " " + dial.getData());
        page.findViewById(R.id.frmInnerContentLeft).performClick();
        assertEquals("google.navigation:q=Via Torino 21, Milano", nextStarted().getData().toString());
        page.findViewById(R.id.frmContentBottom6).performClick();
        assertEquals("YouGoTour http://ws.cityguide.example/app/invito?u=1&t=A",
                nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.frmContentBottom2).performClick();
        Intent gallery = nextStarted();
        assertEquals(GalleryActivity.class.getName() + " 1",
                gallery.getComponent().getClassName() + " " + gallery.getStringExtra("IDESERCENTE"));
        // Robolectric does not launch activities from startActivity, so the gallery is built from
        // the captured intent.
        Activity photos = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        // The lambda returns null until the pager has an adapter, so await yields the pager once
        // it is ready.
        ViewPager pager = await(() -> ((ViewPager) photos.findViewById(R.id.view_pager)).getAdapter() != null
                ? (ViewPager) photos.findViewById(R.id.view_pager) : null);
        assertEquals(2, pager.getAdapter().getCount());   // the place's two photos

        page.findViewById(R.id.frmContentBottom1).performClick();
        // The hours screen is a DialogFragment tagged "Orari"; the wait ends only when both the
        // fragment and its dialog exist.
        Dialog hours = await(() -> {
            DialogFragment f = (DialogFragment) main[0].getSupportFragmentManager().findFragmentByTag("Orari");
            return f != null ? f.getDialog() : null;
        });
        assertEquals("Chiuso", text(hours.getWindow().getDecorView(), R.id.txtHourLun));
        assertEquals("12:00 14:30 19:00 23:00", text(hours.getWindow().getDecorView(), R.id.txtHourMar));
        assertEquals("19:00 23:30", text(hours.getWindow().getDecorView(), R.id.txtHourSab));
        assertEquals("info@trattoriadaluca.example", text(hours.getWindow().getDecorView(), R.id.textViewMail));
        // Dismissed and idled so the dialog is gone before the next tile is clicked.
        hours.dismiss();
        idle();

        page.findViewById(R.id.frmContentBottom).performClick();
        awaitList(awaitScreen(main[0], CommentListFragment.class), R.id.listResult, 3);
        // The reviews list keeps the place's name as the toolbar title.
        assertEquals("Trattoria da Luca", title(main[0]));
        // page is reassigned after each Back because the place screen may come back with a new
        // view, and clicks must go to the one now shown.
        page = back(main[0]);
        page.findViewById(R.id.frmContentBottom4).performClick();
        awaitScreen(main[0], ReviewFragment.class);
        assertEquals("Nuova recensione Trattoria da Luca", title(main[0]));
        page = back(main[0]);
        page.findViewById(R.id.frmContentBottom5).performClick();
        awaitList(awaitScreen(main[0], EventListFragment.class), R.id.listResult, 2);
        page = back(main[0]);
        page.findViewById(R.id.frmContentBottomChat).performClick();
        awaitScreen(main[0], ChatFragment.class);
        // The chat screen receives the place id as its IDESERCENTE argument.
        assertEquals("1", shown(main[0]).getArguments().getString("IDESERCENTE"));
    }

    static View back(MainActivity main) throws Exception {
        // popBackStackImmediate pops synchronously; awaitScreen then returns the place fragment's
        // view, possibly recreated.
        main.getSupportFragmentManager().popBackStackImmediate();
        return awaitScreen(main, PlaceFragment.class);
    }

    @Test
    public void unpublishedPlaceShowsItsReportsAndTheButtonReportsIt() throws Exception {
        MainActivity[] main = new MainActivity[1];
        View page = openPlace(main, "4", "Osteria dei Navigli");
        assertEquals("Osteria dei Navigli", text(page, R.id.txtHeader));
        // Place 4 is unpublished, so its page shows the report count and the report button instead
        // of the usual tiles.
        assertEquals("Questo locale è stato segnalato 2 volte", text(page, R.id.txtContentCenter1));
        page.findViewById(R.id.buttonSegnalaLocale).performClick();
        String ok = main[0].getString(R.string.resultSegnalazioneOk);
        await(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
        // Only the row with id 4 is checked; if no row matched, no assertion would run.
        for (Map<String, String> place : table("places"))
            if (place.get("id").equals("4"))
                assertEquals("3", place.get("reports"));
    }

    @Test
    public void addButtonOnTheResultListOpensTheReportPageForTheUser() throws Exception {
        MainActivity main = start(new Intent());
        // Drawer row 4 opens the result list, which must show 4 rows before its add button is
        // used.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 4);
        View list = awaitScreen(main, ResultListFragment.class);
        awaitList(list, R.id.listResult, 4);
        list.findViewById(R.id.buttonAddLocale).performClick();
        idle();
        WebView web = awaitScreen(main, ReportFragment.class).findViewById(R.id.webview);
        // The report page is a WebView whose last loaded URL ends in the logged-in user's id, 1.
        assertEquals("https://travelapp.example/app/mobile/segnala/1", shadowOf(web).getLastLoadedUrl());
        assertEquals(main.getString(R.string.addLocale), title(main));
    }

    @Test
    public void placeTheServerFailsOnShowsTheConnectionAlertAndAnUnknownOneItsReportPage() throws Exception {
        // With the stub server failing, loading the place must end in an alert carrying
        // msgUploadKo; the wait polls the message of the latest alert dialog.
        ReplacementServer.down(true);
        MainActivity main = start(new Intent().putExtra("IDESERCENTE", "1").putExtra("NAME", "Trattoria da Luca"));
        String failed = main.getString(R.string.msgUploadKo);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        // The server is switched back on before the next place is opened.
        ReplacementServer.down(false);
        // Id 99 is not among the stub places, yet the page still shows the name passed in the
        // extras and offers the report button.
        View page = openPlace(new MainActivity[1], "99", "Da Gino");
        assertEquals("Da Gino", text(page, R.id.txtHeader));
        assertTrue(page.findViewById(R.id.buttonSegnalaLocale) != null);
    }

    @Test
    public void placeLeftWhileItsReportIsSentStillConfirmsIt() throws Exception {
        MainActivity[] main = new MainActivity[1];
        openPlace(main, "4", "Osteria dei Navigli").findViewById(R.id.buttonSegnalaLocale).performClick();
        // Polls the stub table until the report has been stored, so the screen is left only after
        // the server side is done.
        while (!"3".equals(find(table("places"), "id", "4").get("reports")))
            Thread.sleep(50);
        Thread.sleep(300);                                   // the result is posted, not yet shown
        main[0].getSupportFragmentManager().popBackStackImmediate();
        String ok = main[0].getString(R.string.resultSegnalazioneOk);
        // The confirmation toast must still appear although the place screen was popped before it
        // was shown.
        await(() -> ok.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void galleryWithoutPhotosAndGalleryLeftWhileLoading() throws Exception {
        Intent gallery = new Intent(RuntimeEnvironment.getApplication(), GalleryActivity.class)
                .putExtra("IDESERCENTE", "4").putExtra("IDUTENTE", "1");   // Osteria dei Navigli: no photos
        Activity photos = Robolectric.buildActivity(GalleryActivity.class, gallery).setup().get();
        ViewPager pager = await(() -> ((ViewPager) photos.findViewById(R.id.view_pager)).getAdapter() != null
                ? (ViewPager) photos.findViewById(R.id.view_pager) : null);
        assertEquals(0, pager.getAdapter().getCount());

        PausedExecutorService background = new PausedExecutorService();
        // The override stays in force for the rest of the test, so the second gallery's load never
        // runs.
        ShadowPausedAsyncTask.overrideExecutor(background);   // closed while its load waits: the loading dialog goes with it
        ActivityController<GalleryActivity> left = Robolectric.buildActivity(GalleryActivity.class, gallery).setup();
        // The latest dialog is the loading dialog that the second gallery shows during setup.
        Dialog loading = ShadowDialog.getLatestDialog();
        // Destroying the activity while its load is still queued must also close that dialog.
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }
}
