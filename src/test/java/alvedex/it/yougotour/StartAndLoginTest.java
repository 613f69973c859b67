/*
 * Checks the app's start and sign-in: splash routing, the six-page user guide, password and
 * Facebook login, the register links and automatic login from a saved session. Each test resets
 * ReplacementServer, and session state is read from the same preference file the app writes.
 * nextOf removes the next recorded started intent, so calling it again checks that nothing else
 * was started. Login answers arrive from background work, so tests poll with await until an
 * intent, alert or toast appears.
 */
package alvedex.it.yougotour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.login.LoginManager;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** Start, user guide, login with password and Facebook, register link, auto-login. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Before
    public void server() {
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
    }

    @Test
    public void firstStartShowsGuideLaterStartsOneLogin() {
        // Without USERGUIDE_IS_SEEN the splash opens the guide; once the flag is set it opens
        // login, and only once.
        assertEquals(UserGuideActivity.class.getName(), nextOf(startSplash()).getComponent().getClassName());
        prefs().edit().putBoolean("USERGUIDE_IS_SEEN", true).commit();
        Activity splash = startSplash();
        assertEquals(LoginActivity.class.getName(), nextOf(splash).getComponent().getClassName());
        assertNull(nextOf(splash));
    }

    @Test
    public void guideSwipesSixPagesAndLastNextOpensLogin() {
        // The guide is built from the intent the splash started.
        Activity guide = Robolectric.buildActivity(UserGuideActivity.class, nextOf(startSplash())).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.wizard_pager);
        Button next = (Button) guide.findViewById(R.id.wizard_next_button);
        assertEquals(6, pager.getAdapter().getCount());
        // On pages 0 to 4 the next button has no text; each swipe moves one page on, and only on
        // page 5 does it read "Login".
        for (int page = 1; page < 6; page++) {
            assertEquals("", next.getText().toString());
            swipeLeft(pager);
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals("Login", next.getText().toString());
        next.performClick();
        assertEquals(LoginActivity.class.getName(), nextOf(guide).getComponent().getClassName());
        // Finishing the guide marks it as seen, so a later splash goes straight to login.
        assertEquals(LoginActivity.class.getName(), nextOf(startSplash()).getComponent().getClassName());
    }

    @Test
    public void passwordLoginSavesSessionAndOpensMain() throws Exception {
        Activity login = typeAndLogin("mario", "mario2015");
        // Login runs in the background, so the started MainActivity intent is awaited; the session
        // saved afterwards holds user id 1, the username, group 1 and the logged-in flag.
        assertEquals(MainActivity.class.getName(), await(() -> nextOf(login)).getComponent().getClassName());
        assertEquals("1", prefs().getString("idUtente", ""));
        assertEquals("mario", prefs().getString("username", ""));
        assertEquals("1", prefs().getString("userGroup", ""));
        assertTrue(prefs().getBoolean("isLogged", false));
    }

    @Test
    public void refusedLoginShowsAlertAndStays() throws Exception {
        Activity login = typeAndLogin("mario", "wrong");
        // A wrong password shows the attenzioneErrore alert and starts no activity.
        AlertDialog alert = await(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(login.getString(R.string.attenzioneErrore), shadowOf(alert).getMessage().toString());
        assertNull(nextOf(login));
    }

    @Test
    public void emptyFieldShowsToast() throws Exception {
        Activity login = typeAndLogin("mario", "");
        // An empty password gives the msgErrLogin toast and starts no activity.
        assertEquals(login.getString(R.string.msgErrLogin), await(ShadowToast::getTextOfLatestToast));
        assertNull(nextOf(login));
    }

    @Test
    public void facebookLoginSignsInTheStandInAccount() throws Exception {
        // The Facebook button signs in the account set on LoginManager; the server gives it user
        // id 2 and the username checked below.
        LoginManager.setStandInAccount("100200300", "Giulia Bianchi", "giulia.bianchi@example.com");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.buttonLoginFacebook).performClick();
        assertEquals(MainActivity.class.getName(), await(() -> nextOf(login)).getComponent().getClassName());
        assertEquals("2", prefs().getString("idUtente", ""));
        assertEquals("giulia", prefs().getString("username", ""));
    }

    @Test
    public void registerLinksOpenRegisterPage() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Both links open the register page in a browser through ACTION_VIEW; each click is
        // checked with its own nextOf.
        for (int id : new int[] {R.id.txtNewUser, R.id.txtNewAccount}) {
            login.findViewById(id).performClick();
            Intent browser = nextOf(login);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("http://tours.example/app/register/index", browser.getDataString());
        }
    }

    @Test
    public void savedGroupOneSessionLogsInWithoutTyping() {
        // A saved group-1 session opens MainActivity during setup, exactly once; with group 2 the
        // login screen stays and waits for typing.
        prefs().edit().putBoolean("isLogged", true).putString("userGroup", "1").putString("idUtente", "1").commit();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextOf(login).getComponent().getClassName());
        assertNull(nextOf(login));                                       // not a second one from onResume
        prefs().edit().putString("userGroup", "2").commit();             // other groups type their password
        assertNull(nextOf(Robolectric.buildActivity(LoginActivity.class).setup().get()));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
    }

    private static Activity startSplash() {
        Activity splash = Robolectric.buildActivity(YouGoTourSplashScreen.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return splash;
    }

    /**
     * Returns null when no intent is left; each call consumes one.
     */
    private static Intent nextOf(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity typeAndLogin(String username, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.buttonLogin).performClick();
        return login;
    }

    /** Runs the main looper until the worker threads' result shows, for up to 10 s. */
    private static <T> T await(Callable<T> result) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.call();
            if (value != null) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result after 10 s");
    }

    /** A finger dragged from the right edge to the left edge of the pager. */
    private static void swipeLeft(ViewPager pager) {
        // Starting 10 px from the right edge, ten moves 10 ms apart each cover a tenth of the
        // width minus 20 px, ending 10 px from the left; for a 480 px pager that is 46 px per
        // move. The up event comes at 110 ms.
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, right = pager.getWidth() - 10, left = 10;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = right - (right - left) * i / 10;
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, left, y, 0));
        // One second of looper time lets the pager finish its settling scroll, so getCurrentItem
        // already shows the new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }
}
