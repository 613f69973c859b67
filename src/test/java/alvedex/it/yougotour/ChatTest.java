/*
 * Drives MainActivity under Robolectric against ReplacementServer through the chat flows: the list
 * from drawer row 7, opening and sending in a conversation, going back, a chat started for a
 * place, and leaving a chat while it polls or loads. Each test logs a seed user in through the
 * preferences ClientBuilder reads. It then alternates user actions with await, which pumps the
 * main looper and gives background tasks real time. A screen counts as shown only when its tagged
 * fragment is visible.
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** Chat jobs against the replacement server: chat list, a chat (from the list and from a place), back to the list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ChatTest {

    /** Seed user mario (id 1); his one chat is with Trattoria da Luca (place 1, owner 3). */
    static void logIn(String userId) {
        // Resets the server's data so each login starts from the seed set. It then writes the id
        // under the same preferences file and key ClientBuilder uses, so the activity sees this
        // user as logged in.
        ReplacementServer.reset();
        RuntimeEnvironment.getApplication().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE)
                .edit().putString("idUtente", userId).commit();
        // The user is a member, not a guest, and no chat is marked pending at the start.
        YouGoTourApplication.isGuest = false;
        YouGoTourApplication.chatPending = false;
    }

    /** Runs the main looper (and its frames) until the condition holds; background tasks get real time. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 20 ms looper time plus 20 ms of sleep allow about 4 s of looper time and 4
        // s of wall time before giving up.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call())
                return;
            Thread.sleep(20);
        }
        // Checks the condition once more, so a last-moment success still passes; otherwise the
        // test fails with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** A tap on a drawer row, through the activity's own touch listener (well apart from any earlier tap). */
    static void tapDrawerRow(MainActivity activity, int position) {
        // Advances the looper one second before touching, so this tap stands apart from any
        // earlier gesture and pending work has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.RecyclerView);
        // Position 0 is the drawer header, so position 7 is the seventh title.
        View row = rv.getLayoutManager().findViewByPosition(position);
        // Aims at the row's centre: a row at y 200 with height 48 gives y 224.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Sends down and up at the same point, 20 ms apart, to the RecyclerView itself, so the
        // activity's touch listener handles the tap rather than a click on the row view.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Fragment shown(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that exists but is hidden, for example under another screen, counts as not
        // shown.
        return f != null && f.isVisible() ? f : null;
    }

    static View row(ListView list, int i) {
        // Builds a fresh view from the adapter with no recycled view, so the data at index i is
        // read even when that row is off screen.
        return list.getAdapter().getView(i, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static boolean sent(View bubble) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bubble.findViewById(R.id.imgProfile).getLayoutParams();
        // A bubble counts as sent when its profile image has the align-parent-right rule; a rule
        // that is not set is stored as 0.
        return lp.getRules()[RelativeLayout.ALIGN_PARENT_RIGHT] != 0;
    }

    /** Drawer row 7: the chat list, once its rows are in. */
    static ListView openChatList(MainActivity activity) throws Exception {
        tapDrawerRow(activity, 7);
        // Two waits: the fragment appears first and its rows arrive later, so an empty adapter is
        // not yet a result.
        await(() -> shown(activity, "fragmentListChat") != null);
        ListView chats = (ListView) shown(activity, "fragmentListChat").getView().findViewById(R.id.listResult);
        await(() -> chats.getAdapter() != null && chats.getAdapter().getCount() > 0);
        return chats;
    }

    @Before
    public void setUp() {
        logIn("1");
    }

    @Test
    public void chatListOpensAChatAndBackReturnsToTheList() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Drawer row 7 lists one row per conversation.
        ListView chats = openChatList(activity);
        // The seed data gives user 1 exactly one conversation, showing its latest message and an
        // unread marker.
        assertEquals(1, chats.getAdapter().getCount());
        View chatRow = row(chats, 0);
        assertEquals("Trattoria da Luca", text(chatRow, R.id.title));
        assertEquals("Sì, alle 20:30. Vi aspettiamo!", text(chatRow, R.id.txtMsg));
        assertEquals(View.VISIBLE, chatRow.findViewById(R.id.txtUnread).getVisibility());

        // A tap opens that chat, titled with the place's name, bubbles on the user's and the place's side.
        chats.performItemClick(chatRow, 0, 0);
        // The chat screen's NAME argument and the action bar title must both be the place's name.
        await(() -> shown(activity, "fragmentChat") != null);
        assertEquals("Trattoria da Luca", shown(activity, "fragmentChat").getArguments().getString("NAME"));
        assertEquals("Trattoria da Luca", activity.getSupportActionBar().getTitle().toString());
        View chat = shown(activity, "fragmentChat").getView();
        ListView bubbles = (ListView) chat.findViewById(R.id.listResult);
        // Two seed messages: the first is drawn on the user's side, the second on the place's
        // side.
        await(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() == 2);
        assertTrue(sent(row(bubbles, 0)));
        assertFalse(sent(row(bubbles, 1)));

        ((EditText) chat.findViewById(R.id.etChat)).setText("Perfetto, a stasera");
        chat.findViewById(R.id.imgSend).performClick();
        // The sent text must come back as a third bubble, on the user's side.
        await(() -> bubbles.getAdapter().getCount() == 3);
        assertEquals("Perfetto, a stasera", text(row(bubbles, 2), R.id.txtMsg));
        assertTrue(sent(row(bubbles, 2)));

        // Back from the chat returns to the chat list.
        activity.onBackPressed();
        await(() -> shown(activity, "fragmentListChat") != null);
        // Leaving the chat with back must leave no chat marked pending.
        assertFalse(YouGoTourApplication.chatPending);
    }

    @Test
    public void drawerRowsOpenTheirScreensAfterAChat() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = openChatList(activity);
        chats.performItemClick(row(chats, 0), 0, 0);
        await(() -> shown(activity, "fragmentChat") != null);

        // Opening the drawer (a state change it reports) leaves the chat for the chat list once; a row
        // then opens its own screen, and the drawer closing after the tap keeps it.
        activity.drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
        // Reporting a drag of the drawer is enough to leave the chat for the chat list.
        await(() -> shown(activity, "fragmentListChat") != null);
        // Drawer row 5 leads to the events list. The settling report after the tap must not send
        // the user back to the chat list.
        tapDrawerRow(activity, 5);
        activity.drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_SETTLING);
        await(() -> shown(activity, "fragmentListEventi") != null);
    }

    @Test
    public void chatWithAPlaceOpensAThreadAndKeepsIt() throws Exception {
        // Logs in as user 2 instead; logIn resets the server again.
        logIn("2");
        // Starts MainActivity straight into a chat: ISCHAT selects the chat, IDESERCENTE carries
        // "3", and NAME is the title to show.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("ISCHAT", true).putExtra("IDESERCENTE", "3").putExtra("NAME", "Caffè Centrale");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        await(() -> shown(activity, "fragmentChat") != null);
        assertEquals("Caffè Centrale", activity.getSupportActionBar().getTitle().toString());
        View chat = shown(activity, "fragmentChat").getView();
        ListView bubbles = (ListView) chat.findViewById(R.id.listResult);
        // Only the adapter is awaited, not rows, because this chat starts with no messages.
        await(() -> bubbles.getAdapter() != null);

        // A send the service fails says so, keeps the text and opens no thread.
        ReplacementServer.down(true);
        ((EditText) chat.findViewById(R.id.etChat)).setText("Avete posto fuori?");
        chat.findViewById(R.id.imgSend).performClick();
        // Checked right after the click with no await, so the failure toast must already be shown.
        // The typed text stays in the box.
        assertEquals(activity.getString(R.string.msgUploadKo), ShadowToast.getTextOfLatestToast());
        assertEquals("Avete posto fuori?", text(chat, R.id.etChat));
        ReplacementServer.down(false);

        for (String message : new String[] {"Buongiorno, siete aperti a Pasqua?", "E a Pasquetta?"}) {
            ((EditText) chat.findViewById(R.id.etChat)).setText(message);
            chat.findViewById(R.id.imgSend).performClick();
            // Each send waits until its own text is the last bubble, so the second send starts
            // only after the first is shown.
            await(() -> bubbles.getAdapter() != null && bubbles.getAdapter().getCount() > 0
                    && text(row(bubbles, bubbles.getAdapter().getCount() - 1), R.id.txtMsg).equals(message));
        }
        // Two bubbles, so the failed send added none.
        assertEquals(2, bubbles.getAdapter().getCount());

        // Back leads to the chat list, where both messages sit in the one new conversation.
        activity.onBackPressed();
        await(() -> shown(activity, "fragmentListChat") != null);
        ListView chats = (ListView) shown(activity, "fragmentListChat").getView().findViewById(R.id.listResult);
        await(() -> chats.getAdapter() != null && chats.getAdapter().getCount() > 0);
        // One conversation, titled with the place and showing the latest message.
        assertEquals(1, chats.getAdapter().getCount());
        assertEquals("Caffè Centrale", text(row(chats, 0), R.id.title));
        assertEquals("E a Pasquetta?", text(row(chats, 0), R.id.txtMsg));
    }

    /** Threads running the chat screen's polling loop. */
    static Set<Thread> pollers() {
        // Collects every live thread with a frame in a run method of a class nested in
        // ChatFragment, such as an anonymous Runnable.
        Set<Thread> found = new HashSet<>();
        Thread.getAllStackTraces().forEach((t, stack) -> {
            for (StackTraceElement f : stack)
                if (f.getClassName().startsWith(ChatFragment.class.getName() + "$") && f.getMethodName().equals("run"))
                    found.add(t);
        });
        return found;
    }

    @Test
    public void aChatLeftForANotificationStopsPolling() throws Exception {
        // Threads that were polling before this activity starts are recorded first, so only this
        // test's threads are checked.
        Set<Thread> before = pollers();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView chats = openChatList(main.get());
        chats.performItemClick(row(chats, 0), 0, 0);
        // Waits for the chat and for at least one poller thread not seen before.
        await(() -> shown(main.get(), "fragmentChat") != null && !before.containsAll(pollers()));
        Set<Thread> mine = pollers();
        mine.removeAll(before);

        // The event screen stacks over the chat; the chat's hidden screen stops polling.
        main.newIntent(new Intent().putExtra("ISNOTIFY", true).putExtra("idEvento", "1").putExtra("idLocale", "1"));
        // A notification intent for an event opens the events list over the chat.
        await(() -> shown(main.get(), "fragmentListEventi") != null);
        // Passes once every new poller thread has ended.
        await(() -> mine.stream().noneMatch(Thread::isAlive));
    }

    @Test
    public void aChatLeftBeforeItsMessagesLoad() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = openChatList(activity);
        // AsyncTask work is queued on this executor and runs only when runAll is called.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);   // the messages wait until the user has left the chat
        chats.performItemClick(row(chats, 0), 0, 0);
        await(() -> shown(activity, "fragmentChat") != null);
        activity.onBackPressed();
        // The messages load only now, after back has already left the chat.
        background.runAll();
        idle();
        // The title must still be the chat list's, so the late load of the chat that was left must
        // not retitle the action bar.
        assertEquals(activity.getString(R.string.chat), activity.getSupportActionBar().getTitle().toString());
    }
}
