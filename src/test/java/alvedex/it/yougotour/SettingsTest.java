package alvedex.it.yougotour;

import static alvedex.it.yougotour.MainScreenTest.prefs;
import static alvedex.it.yougotour.MainScreenTest.start;
import static alvedex.it.yougotour.MainScreenTest.table;
import static alvedex.it.yougotour.MainScreenTest.tap;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import alvedex.stub.server.ReplacementServer;

/** Issue 12 item 2: the settings screen (drawer row 6). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void server() {
        ReplacementServer.ensureStarted();
        ReplacementServer.reset();
    }

    @Test
    public void showsTheLevelsTicksTheSavedOneAndSavesAnother() throws Exception {
        prefs().edit().putBoolean("isLogged", true).putString("idUtente", "1").putString("idTypeNotify", "2").commit();
        View settings = openSettings();
        assertEquals("Tutte le notifiche", text(settings, R.id.textView1));
        assertEquals("Solo eventi dei preferiti", text(settings, R.id.textView2));
        assertEquals("Nessuna notifica", text(settings, R.id.textView3));
        assertTicked(settings, false, true, false);

        box(settings, R.id.checkBox3).performClick();
        assertTicked(settings, false, false, true);
        assertEquals("1", prefs().getString("idTypeNotify", ""));
        assertEquals(settings.getContext().getString(R.string.setttingsOk), ShadowToast.getTextOfLatestToast());
        assertEquals("1", user("1").get("notify"));
    }

    @Test
    public void aRefusedSaveShowsTheErrorAndKeepsTheSavedLevel() throws Exception {
        prefs().edit().putBoolean("isLogged", true).putString("idUtente", "99").putString("idTypeNotify", "3").commit();
        View settings = openSettings();
        assertTicked(settings, true, false, false);
        box(settings, R.id.checkBox2).performClick();
        assertEquals(settings.getContext().getString(R.string.msgUploadKo), ShadowToast.getTextOfLatestToast());
        assertEquals("3", prefs().getString("idTypeNotify", ""));
    }

    private static View openSettings() {
        MainActivity main = start(null);
        tap((RecyclerView) main.findViewById(R.id.RecyclerView), 6);
        assertEquals(main.getString(R.string.settingTitleActionBar), main.getSupportActionBar().getTitle().toString());
        return MainScreenTest.shown(main).getView();
    }

    private static Map<String, String> user(String id) throws Exception {
        for (Map<String, String> u : table("users"))
            if (u.get("id").equals(id)) return u;
        throw new AssertionError("no user " + id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static CheckBox box(View root, int id) {
        return (CheckBox) root.findViewById(id);
    }

    private static void assertTicked(View root, boolean one, boolean two, boolean three) {
        assertEquals(one, box(root, R.id.checkBox1).isChecked());
        assertEquals(two, box(root, R.id.checkBox2).isChecked());
        assertEquals(three, box(root, R.id.checkBox3).isChecked());
    }
}
