/*
 * First of the six slides that UserGuideLayout adds to its flow. It only inflates userguide_uno
 * into the container without attaching it.
 */
package alvedex.it.yougotour;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import org.codepond.wizardroid.WizardStep;

public class UserGuideFragment1 extends WizardStep {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.userguide_uno, container, false);
    }
}
