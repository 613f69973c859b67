package alvedex.it.yougotour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

public class UserGuideLayout extends org.a.a.b.a_2 {
    String title="";

    /**
     * Sets USERGUIDE_IS_SEEN, which the splash screen reads to skip the guide. commit() writes
     * synchronously. A swallowed failure shows the guide again next launch.
     */
    private void saveGuideSeen() {
        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                "YouGoTourPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        try {
            editor.putBoolean("USERGUIDE_IS_SEEN", true);
            // salva le impostazioni
            editor.commit();
        } catch (Exception e) {
        }
    }

    @Override
    public org.a.a.c_2 a() {


        org.a.a.c_2 slides = new org.a.a.c_2.a_2()
                .a(UserGuideFragment1.class)
                .a(UserGuideFragment2.class)
                .a(UserGuideFragment3.class)
                .a(UserGuideFragment4.class)
                .a(UserGuideFragment5.class)
                .a(UserGuideFragment6.class)

                .a();

        c("");
        a("Login");
        b("Login");

        return slides;
    }

    @Override
    public void O() {
        saveGuideSeen();
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @Override
    public String b(){
        // While title is empty, the empty title is returned; only a non-empty title defers to the
        // parent.
        if(title.equals("")){
            return title;
        }else{
            return super.b();
        }
    }

    @Override
    public void onClick(View v) {
        // Both wizard buttons record the guide as seen before any navigation.
        if (v.getId() == R.id.wizard_next_button) {
            saveGuideSeen();
            // This matches the visible text, so it must equal the label text exactly.
            if(((Button)v).getText().equals("Login")){
                startActivity(new Intent(getActivity(), LoginActivity.class));
            }
        }

        if (v.getId() == R.id.wizard_previous_button) {
            saveGuideSeen();
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }
}
