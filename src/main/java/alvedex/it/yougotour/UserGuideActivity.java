/*
 * Shows the user guide screen from its layout, then clears the text of the button with id
 * wizard_next_button right after the content view is set.
 */
package alvedex.it.yougotour;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;

public class UserGuideActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userguide_activity);


        Button nextButton = (Button)findViewById(R.id.wizard_next_button);
        nextButton.setText("");
    }
}
