/*
 * Splash screen that initialises the Facebook SDK, waits 3000 ms, then opens the user guide or
 * LoginActivity depending on USERGUIDE_IS_SEEN, which UserGuideLayout sets.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.facebook.FacebookSdk;

public class YouGoTourSplashScreen extends Activity {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        FacebookSdk.sdkInitialize(getApplicationContext());

        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                SharedPreferences sharedPref = getSharedPreferences(
                        "YouGoTourPreference", Context.MODE_PRIVATE);

                // A missing key reads as false, so a first install always sees the guide.
                Boolean isSeen = sharedPref.getBoolean("USERGUIDE_IS_SEEN", false);


                if(!isSeen) {
                    Intent intent = new Intent(YouGoTourSplashScreen.this, UserGuideActivity.class) ;
                    startActivity(intent);
                    // Both branches finish the splash, so Back from the next screen does not
                    // return here.
                    finish();
                    }else{
                    Intent intent = new Intent(YouGoTourSplashScreen.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }

            }}, 3000);

    }
}
