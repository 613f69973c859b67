// Stand-in for WizarDroid's step (org.codepond.wizardroid.WizardStep; the library is not served): one page of a wizard, a support Fragment.
package org.codepond.wizardroid;

import android.support.v4.app.Fragment;

public class WizardStep extends Fragment {
}
