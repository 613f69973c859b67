/*
 * Checks the notification settings screen reached through drawer row 6. openSettings stores a
 * session with a user id and a saved level, starts MainActivity and opens the screen; ticked reads
 * the three boxes as a string of 0s and 1s. Level and box run in reverse: level "2" ticks box 2
 * ("010"), "3" ticks box 1 ("100") and "1" ticks box 3 ("001").
 */
package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.find;
import static alvedex.it.yougotour.MainScreenTest.prefs;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.table;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** The settings screen (drawer row 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void server() {
        // Resetting keeps the notify value saved by one test from showing up in the users table of
        // the next.
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
    }

    @Test
    public void showsTheLevelsTicksTheSavedOneAndSavesAnother() throws Exception {
        View settings = openSettings("1", "2");
        assertEquals("Tutte le notifiche", ((TextView) settings.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Solo eventi dei preferiti", ((TextView) settings.findViewById(R.id.textView2)).getText().toString());
        assertEquals("Nessuna notifica", ((TextView) settings.findViewById(R.id.textView3)).getText().toString());
        assertEquals("010", ticked(settings));
        // Ticking box 3 unticks the others and saves level "1" both to preferences and to the
        // user's row on the server, with a setttingsOk toast.
        settings.findViewById(R.id.checkBox3).performClick();
        assertEquals("001", ticked(settings));
        assertEquals("1", prefs().getString("idTypeNotify", ""));
        assertEquals(settings.getContext().getString(R.string.setttingsOk), ShadowToast.getTextOfLatestToast());
        assertEquals("1", find(table("users"), "id", "1").get("notify"));
    }

    @Test
    public void aRefusedSaveShowsTheErrorAndKeepsTheSavedLevel() throws Exception {
        View settings = openSettings("99", "3");           // a user the server does not know
        assertEquals("100", ticked(settings));
        // A refused save shows msgUploadKo and leaves the saved level in preferences at "3".
        settings.findViewById(R.id.checkBox2).performClick();
        assertEquals(settings.getContext().getString(R.string.msgUploadKo), ShadowToast.getTextOfLatestToast());
        assertEquals("3", prefs().getString("idTypeNotify", ""));
    }

    private static View openSettings(String userId, String savedLevel) {
        prefs().edit().putBoolean("isLogged", true).putString("idUtente", userId).putString("idTypeNotify", savedLevel)
                .commit();
        MainActivity main = start(null);
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        assertEquals(main.getString(R.string.settingTitleActionBar), main.getSupportActionBar().getTitle().toString());
        return MainScreenTest.shown(main).getView();
    }

    private static String ticked(View settings) {
        // Boxes are read in order 1, 2, 3, so the first character is checkBox1.
        String boxes = "";
        for (int id : new int[] {R.id.checkBox1, R.id.checkBox2, R.id.checkBox3})
            boxes += ((CheckBox) settings.findViewById(id)).isChecked() ? "1" : "0";
        return boxes;
    }
}
