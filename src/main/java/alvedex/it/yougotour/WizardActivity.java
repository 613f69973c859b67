package alvedex.it.yougotour;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class WizardActivity extends AppCompatActivity {

    String name;
    String userId;
    String shopId;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new wizard has posted no comment yet, so Next stays refused until step 1 posts one.
        if (savedInstanceState == null)
            YouGoTourApplication.commentId = "";
        setContentView(R.layout.wizard_activity);
        // Without extras all three fields stay null, and a null name is passed on.
        Bundle extras = getIntent().getExtras();
        if(extras !=null)
        {
            // These are the same keys RatingFragment and PhotoUploadFragment read from their host
            // intent.
            shopId = extras.getString("IDESERCENTE");
            userId = extras.getString("IDUTENTE");
            name = extras.getString("NAME");
            // the place MainActivity opens when the wizard finishes
            YouGoTourApplication.defaultShopId = shopId;
        }
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(name);
    }
}
