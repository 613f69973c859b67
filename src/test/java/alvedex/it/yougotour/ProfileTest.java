/*
 * Opens the profile from drawer row 2 of MainActivity and checks its text against the stub data
 * for user 1. It then uses the share tile and three list tiles, opening each list, waiting for its
 * rows and popping back so the profile shows again. Two tests hold background AsyncTasks with a
 * PausedExecutorService, leave the screen, then release the tasks, checking that late results do
 * not bring the left screen back.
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
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The profile from drawer row 2, for user 1 (Mario). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void loggedIn() {
        // Login state comes from HomeTest's setup, shared with the other screen tests.
        new HomeTest().loggedIn();
    }

    @Test
    public void profileShowsUserCountsAndOpensItsTiles() throws Exception {
        MainActivity main = start(new Intent());
        RecyclerView drawer = main.findViewById(R.id.RecyclerView);
        tap(drawer, 2);
        View profile = awaitScreen(main, ProfileFragment.class);
        // The user name arrives after the screen is shown, so the test waits for it before
        // checking the other counts.
        await(() -> text(profile, R.id.txtUserName).equals("Mario Rossi"));
        assertEquals("Il mio profilo", main.getSupportActionBar().getTitle().toString());
        assertEquals("Punteggio: 2", text(profile, R.id.txtPunteggio));
        assertEquals("Iscritto dal 2015-03-02", text(profile, R.id.txtDataIscrizione));
        assertEquals("(2)", text(profile, R.id.txtTotRecensioni));
        assertEquals("(2)", text(profile, R.id.txtTotPreferiti));
        assertEquals("(1)", text(profile, R.id.txtTotChat));

        profile.findViewById(R.id.frmContentBottom1).performClick();
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("YouGoTour http://ws.cityguide.example/app/invito?u=1&t=A", share.getStringExtra(Intent.EXTRA_TEXT));

        // Parallel arrays indexed by i: the tile clicked, the screen class it must open and the
        // number of rows that screen must load.
        Class<?>[] opened = {CommentListFragment.class, SearchResultFragment.class, ChatListFragment.class};
        int[] tiles = {R.id.frmContentBottom2, R.id.frmContentBottom, R.id.frmContentBottomChat};
        int[] rows = {2, 2, 1};
        for (int i = 0; i < tiles.length; i++) {
            // The tile is looked up again on each pass because the profile may be rebuilt after
            // the pop, and the click must wait until the tile has a listener.
            View tile = awaitScreen(main, ProfileFragment.class).findViewById(tiles[i]);
            await(tile::hasOnClickListeners);
            tile.performClick();
            idle();
            // The class's simple name is the failure message, so a wrong screen names the tile
            // that failed.
            assertTrue(opened[i].getSimpleName(), opened[i].isInstance(shown(main)));
            awaitList(shown(main).getView(), R.id.listResult, rows[i]);   // loaded before Back
            main.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void profileLeftBeforeItsDataArriveStaysLeft() throws Exception {
        MainActivity main = start(new Intent());
        PausedExecutorService tasks = new PausedExecutorService();
        // Installed before the tap so the profile's load is queued and cannot finish before the
        // screen is popped.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 2);
        main.getSupportFragmentManager().popBackStackImmediate();
        // The held load now runs with the profile already gone, and Home must stay shown.
        tasks.runAll();
        idle();
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    public void myReviewsLeftBeforeTheyLoad() throws Exception {
        MainActivity main = start(new Intent());
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 2);
        View tile = awaitScreen(main, ProfileFragment.class).findViewById(R.id.frmContentBottom2);
        await(tile::hasOnClickListeners);
        PausedExecutorService background = new PausedExecutorService();
        // The executor is swapped only after the profile has loaded, so only the reviews list's
        // load is held.
        ShadowPausedAsyncTask.overrideExecutor(background);   // my reviews wait until the user has left them
        tile.performClick();
        idle();
        assertTrue(shown(main) instanceof CommentListFragment);
        // Drawer row 6 opens settings while the reviews are still waiting; releasing them
        // afterwards must leave settings shown.
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        background.runAll();
        idle();
        assertTrue(shown(main) instanceof SettingsFragment);
    }
}
