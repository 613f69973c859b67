// Stand-in for the wizard library's step (org.a.a.e, library not served): one page of a wizard, a support Fragment.
package org.a.a;

import android.support.v4.app.Fragment;

public class e extends Fragment {
}
