/*
 * Two-step comment wizard made of RatingFragment and then PhotoUploadFragment. Next is refused
 * until step one has stored a comment id. Finishing thanks the user and then opens MainActivity.
 */
package alvedex.it.yougotour;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;
import org.codepond.wizardroid.WizardFlow;
import org.codepond.wizardroid.layouts.BasicWizardLayout;

public class WizardComments extends BasicWizardLayout {


    @Override
    public void onWizardComplete() {

        Toast.makeText(getActivity(),getString(R.string.msgThanks),Toast.LENGTH_LONG).show();
        Handler handler = new Handler();
        // The 1500 ms delay lets the thank-you toast appear before MainActivity is started with
        // WIZARD set to true.
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("WIZARD",true);
                startActivity(intent);
            }
        }, 1500);
    }

    @Override
    public WizardFlow onSetup() {
        setNextButtonText("Avanti");
        setBackButtonText("Indietro");
        setFinishButtonText("Termina");


        return new WizardFlow.Builder()
                .addStep(RatingFragment.class)
                .addStep(PhotoUploadFragment.class)
                .create();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.wizard_next_button) {
            // The id is empty from the time WizardActivity starts fresh until RatingFragment posts
            // a comment, so Next is blocked on step one. Every other button goes straight to
            // super.
            if(YouGoTourApplication.commentId.equals("")){
                Toast.makeText(getActivity(),getString(R.string.stepUnoMsg),Toast.LENGTH_LONG).show();
            }else{
                super.onClick(v);
            }

        }else{
            super.onClick(v);
        }

    }
}
