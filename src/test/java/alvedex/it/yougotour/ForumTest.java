/*
 * Exercises the forum screens of MainActivity under Robolectric against the replacement server,
 * logged in through ChatTest.logIn as user 1 on a fixed 360 by 800 dp screen. The tests cover the
 * thread list with its search and its switch between all threads and the user's own, opening a
 * thread and answering it, creating a thread, how the two forum adapters handle avatars when rows
 * are recycled, and leaving a thread before its posts load. Fragments are found by tag through
 * ChatTest.shown, and every check on loaded data goes through await, which keeps running the main
 * looper until the condition holds. The activity field is replaced whenever a test starts a new
 * MainActivity from a started intent, so the helpers always work on the current one.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.ChatTest.await;
import static alvedex.it.yougotour.ChatTest.row;
import static alvedex.it.yougotour.ChatTest.shown;
import static alvedex.it.yougotour.ChatTest.tapDrawerRow;
import static alvedex.it.yougotour.ChatTest.text;
import static alvedex.it.yougotour.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import alvedex.it.yougotour.adapter.ForumAdapter;
import alvedex.it.yougotour.adapter.ForumListAdapter;
import alvedex.it.yougotour.model.ForumPost;

/** Forum jobs against the replacement server: list, search, my/all, a thread, new thread, answer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ForumTest {

    /**
     * The activity under test: setUp builds it and some tests swap in a new one, so the helpers
     * read this field rather than a local.
     */
    MainActivity activity;

    @Before
    public void setUp() {
        // The login comes before the activity is built, so MainActivity is created in the
        // logged-in state.
        ChatTest.logIn("1");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Waits for the community fragment, then for its list adapter to hold exactly count rows, and
     * returns that ListView. The fragment is looked up by tag at every call, so the helper still
     * works after the screen has been rebuilt.
     */
    ListView forumList(int count) throws Exception {
        await(() -> shown(activity, "fragmentCommunity") != null);
        ListView list = (ListView) shown(activity, "fragmentCommunity").getView().findViewById(R.id.listResultForum);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    /**
     * Waits until the toolbar menu holds action_favourite and then fires it as if tapped. The same
     * item starts a new thread on the forum list and an answer on a thread.
     */
    void toolbarItem() throws Exception {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.tool_bar);
        await(() -> toolbar.getMenu().findItem(R.id.action_favourite) != null);
        toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
    }

    @Test
    public void forumListSearchesAndFiltersByUser() throws Exception {
        // Drawer row 8 is the community screen, tagged fragmentCommunity.
        tapDrawerRow(activity, 8);
        forumList(2);
        View forum = shown(activity, "fragmentCommunity").getView();
        ((EditText) forum.findViewById(R.id.editSearchArgs)).setText("pizza");
        forum.findViewById(R.id.buttonFind).performClick();
        assertEquals("Miglior pizza in centro?", text(row(forumList(1), 0), R.id.title));

        ((EditText) forum.findViewById(R.id.editSearchArgs)).setText("");
        forum.findViewById(R.id.buttonFind).performClick();
        forumList(2);
        // rl2 switches between all threads and the user's own, and the label then names the other
        // choice: after switching to own threads it reads allArgs, after switching back it reads
        // myArgs.
        forum.findViewById(R.id.rl2).performClick();
        assertEquals("Miglior pizza in centro?", text(row(forumList(1), 0), R.id.title));
        assertEquals(activity.getString(R.string.allArgs), text(forum, R.id.txtMyArgs));
        forum.findViewById(R.id.rl2).performClick();
        forumList(2);
        assertEquals(activity.getString(R.string.myArgs), text(forum, R.id.txtMyArgs));
    }

    @Test
    public void searchLooksThroughTheThreadsTheListShows() throws Exception {
        tapDrawerRow(activity, 8);
        forumList(2);
        View forum = shown(activity, "fragmentCommunity").getView();
        ((EditText) forum.findViewById(R.id.editSearchArgs)).setText("navigli");   // Giulia's thread
        forum.findViewById(R.id.buttonFind).performClick();
        // The search finds a thread the user did not write.
        assertEquals("Aperitivo sui Navigli", text(row(forumList(1), 0), R.id.title));
        forum.findViewById(R.id.rl2).performClick();   // Mario's own threads: none on the Navigli
        // The switch reloads the user's own threads without applying the search text still in the
        // field, so the list shows one thread.
        forumList(1);
        // The same search run again now looks only through the user's own threads, so nothing
        // matches and the list is empty.
        forum.findViewById(R.id.buttonFind).performClick();
        forumList(0);
    }

    @Test
    public void threadOpensAndTakesAnAnswer() throws Exception {
        tapDrawerRow(activity, 8);
        ListView list = forumList(2);
        // The order of the two rows is not fixed, so the pizza thread's index is found from its
        // title.
        int pizza = text(row(list, 0), R.id.title).startsWith("Miglior") ? 0 : 1;
        list.getAdapter().getView(pizza, null, list).findViewById(R.id.rl1).performClick();
        // A row tap starts an activity rather than swapping a fragment, and its ID_THREAD extra is
        // the thread id.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("1", opened.getStringExtra("ID_THREAD"));

        // The started intent is replayed into a fresh MainActivity, which must open the thread
        // detail.
        activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        await(() -> shown(activity, "fragmentDetailForum") != null);
        View detail = shown(activity, "fragmentDetailForum").getView();
        ListView replies = (ListView) detail.findViewById(R.id.listDetailForum);
        // The thread has two replies before the answer.
        await(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 2);
        assertEquals("Miglior pizza in centro?", text(detail, R.id.title));
        assertEquals("Cerco una pizzeria napoletana vicino al Duomo.", text(detail, R.id.txtContentArg));
        assertEquals("Giulia Bianchi", text(row(replies, 0), R.id.txtUserName));
        assertEquals("Prova la Pizzeria Vesuvio in Corso Buenos Aires.", text(row(replies, 0), R.id.txtContentArgUser));

        // The toolbar item on a thread answers it.
        toolbarItem();
        // The answer form appears after the toolbar item is fired.
        await(() -> shown(activity, "fragmentAnswerForum") != null);
        View answer = shown(activity, "fragmentAnswerForum").getView();
        ((EditText) answer.findViewById(R.id.editTextTesto)).setText("Confermo, ottima pizza.");
        // Confirming returns to the detail, which reloads and must show three replies, the new
        // answer last.
        answer.findViewById(R.id.btnConferma).performClick();
        await(() -> shown(activity, "fragmentDetailForum") != null);
        ListView after = (ListView) shown(activity, "fragmentDetailForum").getView().findViewById(R.id.listDetailForum);
        await(() -> after.getAdapter() != null && after.getAdapter().getCount() == 3);
        assertEquals("Confermo, ottima pizza.", text(row(after, 2), R.id.txtContentArgUser));
    }

    @Test
    public void newThreadAppearsInTheForumList() throws Exception {
        tapDrawerRow(activity, 8);
        forumList(2);
        // On the forum list the toolbar item opens the new-thread form.
        toolbarItem();
        await(() -> shown(activity, "fragmentNewArgument") != null);
        View form = shown(activity, "fragmentNewArgument").getView();

        // Without a title the service refuses it, and the form stays open.
        form.findViewById(R.id.btnConferma).performClick();
        assertEquals(activity.getString(R.string.msgUploadKo), ShadowToast.getTextOfLatestToast());
        assertNotNull(shown(activity, "fragmentNewArgument"));

        ((EditText) form.findViewById(R.id.editTextTitle)).setText("Gelato in Brera");
        ((EditText) form.findViewById(R.id.editTextTesto)).setText("Consigli per una gelateria artigianale?");
        // After a successful post the form closes and the community list comes back with two rows,
        // the new thread at the top.
        form.findViewById(R.id.btnConferma).performClick();
        ListView mine = forumList(2);
        assertEquals("Gelato in Brera", text(row(mine, 0), R.id.title));

        // Drawer row 9 opens the same form with the drawer turned off.
        tapDrawerRow(activity, 9);
        // Drawer row 9 opens the form directly; the check then reads the static drawerEnabled
        // field, as the drawer itself is not inspected.
        await(() -> shown(activity, "fragmentNewArgument") != null);
        assertEquals(false, YouGoTourApplication.drawerEnabled);
    }

    /**
     * Returns the bitmap the ImageView shows, or null when it has no drawable; any other drawable
     * than a BitmapDrawable would throw ClassCastException here.
     */
    static Bitmap bitmap(ImageView view) {
        return view.getDrawable() == null ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnAvatar() throws Exception {
        // One post with an avatar URL and one without; both adapters get the same list.
        ForumPost withAvatar = new ForumPost();
        withAvatar.setUserImage("http://ws.cityguide.example/img/avatar1.png");
        ArrayList<ForumPost> posts = new ArrayList<>(Arrays.asList(withAvatar, new ForumPost()));
        // The same recycling checks run on both adapters that show forum avatars.
        for (BaseAdapter adapter : new BaseAdapter[] {new ForumListAdapter(activity, posts), new ForumAdapter(activity, posts)}) {
            // The first row is built fresh and its avatar download is awaited.
            View row = adapter.getView(0, null, null);
            ImageView avatar = (ImageView) row.findViewById(R.id.imgProfile);
            await(() -> bitmap(avatar) != null);
            adapter.getView(1, row, null);   // recycled for a post without avatar
            // Reusing the row for a post without avatar must clear the bitmap shown before.
            assertNull(bitmap(avatar));

            adapter.getView(0, row, null);   // and again before the download ends
            // Binding the row back to the post without avatar at once means the download started
            // just above ends for a row that now shows another post.
            adapter.getView(1, row, null);
            // A second fresh row starts another download of the same avatar, used only as a sign
            // that the earlier download has ended.
            ImageView other = (ImageView) adapter.getView(0, null, null).findViewById(R.id.imgProfile);
            await(() -> bitmap(other) != null);   // downloads run in turn, so the row's has ended too
            // The late download must not put its bitmap into the recycled row.
            assertNull(bitmap(avatar));
        }
    }

    @Test
    public void aThreadLeftBeforeItLoads() throws Exception {
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);   // the thread's posts wait until the user has left it
        // An ID_THREAD extra makes the activity open the thread detail directly.
        activity = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("ID_THREAD", "1")).setup().get();
        await(() -> shown(activity, "fragmentDetailForum") != null);
        // Back leaves the thread while its posts are still queued on the paused executor.
        activity.onBackPressed();
        // Only now do the queued tasks run; idle then delivers their results on the main thread to
        // a fragment that is no longer shown.
        background.runAll();
        idle();
        // The late result must neither fail nor bring the detail fragment back.
        assertNull(shown(activity, "fragmentDetailForum"));
    }
}
