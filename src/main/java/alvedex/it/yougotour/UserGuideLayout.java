/*
 * Runs the six-slide user guide and sends the user on to LoginActivity. Before doing so, it writes
 * USERGUIDE_IS_SEEN, the flag YouGoTourSplashScreen reads to skip the guide on later starts.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.layouts.BasicWizardLayout;

public class UserGuideLayout extends BasicWizardLayout {
    String title="";

    /**
     * commit writes the flag synchronously, and any exception is dropped, leaving the guide to
     * show again next time.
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
    public WizardFlow onSetup() {


        WizardFlow slides = new WizardFlow.Builder()
                .addStep(UserGuideFragment1.class)
                .addStep(UserGuideFragment2.class)
                .addStep(UserGuideFragment3.class)
                .addStep(UserGuideFragment4.class)
                .addStep(UserGuideFragment5.class)
                .addStep(UserGuideFragment6.class)

                .create();

        setBackButtonText("");
        setNextButtonText("Login");
        setFinishButtonText("Login");

        return slides;
    }

    @Override
    public void onWizardComplete() {
        saveGuideSeen();
        startActivity(new Intent(getActivity(), LoginActivity.class));
    }

    @Override
    public String getNextButtonLabel(){
        // While title holds its initial empty value, the next label is empty. The base label is
        // used only once title has text.
        if(title.equals("")){
            return title;
        }else{
            return super.getNextButtonLabel();
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks never reach super.onClick. Next saves the flag on every press but starts
        // LoginActivity only when its text reads Login, while back always saves the flag and goes
        // to LoginActivity.
        if (v.getId() == R.id.wizard_next_button) {
            saveGuideSeen();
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
