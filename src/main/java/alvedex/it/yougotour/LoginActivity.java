/*
 * Signs a user in either with a username and password or through Facebook, and on success saves
 * the session and opens MainActivity. onCreate wires the views, creates the Facebook
 * CallbackManager and reads the stored session, while onResume jumps straight to MainActivity when
 * that session qualifies. Both login paths end in the same steps: set YouGoTourApplication.userId,
 * call saveSession, clear YouGoTourApplication.loginRequired, then start MainActivity. The
 * password path runs on a new thread and the Facebook path inside an asynchronous Graph callback,
 * so error messages are posted through runOnUiThread.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import alvedex.it.yougotour.util.ApiClient;
import alvedex.it.yougotour.util.ClientBuilder;
import alvedex.it.yougotour.model.User;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity
{
    private Button loginButton;
    /**
     * Filled only from the Graph response in loginWithFacebook and passed on to
     * ApiClient.loginWithFacebook; they start empty.
     */
    String userId = "";
    String userEmail = "";
    String userName = "";
    /**
     * Written by both login paths, from a worker thread or the Graph callback; null after a login
     * call means the server gave no user, which is reported as a login error.
     */
    private User loggedUser;
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreate; it must exist before loginWithFacebook registers on it and before
     * onActivityResult forwards results to it.
     */
    CallbackManager callbackManager;
    private EditText usernameField;
    private EditText passwordField;

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    private void loginWithFacebook()
    {
        // Runs on every Facebook button click and sets the permission list again, over the one
        // given in onCreate.
        List permissionNeeds = Arrays.asList("user_photos", "email", "user_birthday", "public_profile");
        facebookLoginButton.setReadPermissions(permissionNeeds);
        // Registers the callback that receives the Facebook login result
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                Bundle parameter = new Bundle();
                // The Graph me request returns only the fields listed here; id, email, first_name
                // and last_name are the ones read below.
                parameter.putString("fields", "id,name,email,gender, birthday,first_name,last_name");
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback()
                {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response)
                    {
                        Log.v("object.ToString", String.valueOf(object));
                        // If object is null, String.valueOf gives the text "null", the JSONObject
                        // constructor throws, obj stays null and the null check below skips all
                        // further work.
                        String val = String.valueOf(object);
                        JSONObject obj = null;
                        try
                        {
                            obj = new JSONObject(val);
                            Log.v("obj", obj.toString());
                        }
                        catch (Exception e)
                        {

                        }
                        if (object != null)
                        {
                            try
                            {
                                // getString throws JSONException when a key is absent, for example
                                // when no email comes back, and the catch below then shows the
                                // login error.
                                userId = obj.getString("id");
                                userEmail = obj.getString("email");
                                // The last name is read from the response's own JSON object rather
                                // than obj; first_name A and last_name B give "A B".
                                userName = obj.getString("first_name") + " " + response.getJSONObject().getString("last_name");
                                try
                                {
                                    ApiClient apiClient = new ApiClient();
                                    // login with fb on our server
                                    loggedUser = apiClient.loginWithFacebook(userId, userName, userEmail, getApplicationContext());
                                }
                                catch (Exception e)
                                {
                                    // The alert is shown, and the null check below then decides
                                    // whether MainActivity is still opened.
                                    LoginActivity.this.showLoginError(LoginActivity.this);
                                }

                                // Same success sequence as the password path; saveSession runs
                                // before loginRequired is cleared and MainActivity is started.
                                if (loggedUser != null)
                                {
                                    YouGoTourApplication.userId = loggedUser.getId();
                                    saveSession(loggedUser);
                                    YouGoTourApplication.loginRequired = false;
                                    Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                    startActivity(i);
                                }
                                else
                                {
                                    LoginActivity.this.showLoginError(LoginActivity.this);
                                }
                            }
                            catch (JSONException e)
                            {
                                LoginActivity.this.showLoginError(LoginActivity.this);
                            }
                        }
                        // Runs whatever the outcome, including when object was null.
                        Log.v("LoginActivity", response.toString());

                    }
                });
                request.setParameters(parameter);
                // executeAsync returns at once; onCompleted runs later, when the Graph response
                // arrives.
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                // A cancelled login is only logged; the user sees no message.
                Log.v("LoginActivity", "cancel");
            }

            @Override
            public void onError(FacebookException exception)
            {
                // Only the cause is logged, and no alert is shown.
                Log.v("LoginActivity", String.valueOf(exception.getCause()));
            }
        });
    }

    // used for facebook
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook login result never reaches the callback registered
        // in loginWithFacebook.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void showLoginError(Context context)
    {
        // Posted to the UI thread because callers include the login worker thread and the Graph
        // callback.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.showAlert(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.attenzione), LoginActivity.this.getResources().getString(R.string.attenzioneErrore));
            }
        });
    }

    private void showEmptyFieldsMessage()
    {
        // Shown when either field is empty; it too is posted because the check runs on the login
        // worker thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getApplicationContext(), getString(R.string.msgErrLogin), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveSession(User loggedUser)
    {
        // The same preference file and keys are read back in onCreate and onResume to decide on
        // auto-login.
        SharedPreferences prefs = getSharedPreferences("YouGoTourPreference", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear only takes effect at commit, and commit runs only on the non-null branch, so a
        // null user leaves the stored session untouched.
        editor.clear();

        try
        {
            if (loggedUser != null)
            {
                // A null id, username or group throws here, before commit, so nothing is written
                // and the catch shows the alert.
                editor.putString("idUtente", loggedUser.getId().toString());
                editor.putString("username", loggedUser.getUsername().toString());
                editor.putString("userGroup", loggedUser.getGroup().toString());
                editor.putBoolean("isLogged", true);
                // commit writes synchronously, so the session is stored before
                // ClientBuilder.configure runs; if configure throws, the prefs are already saved.
                editor.commit();
                new ClientBuilder().configure(loggedUser,this.getApplicationContext());
            }
            else
            {
                showLoginError(this);
            }

        }
        catch (Exception e)
        {
            AppUtils.showAlert(this, getResources().getString(R.string.attenzione), getResources().getString(R.string.attenzioneErrore));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before setContentView inflates the Facebook LoginButton, and the
        // CallbackManager is created right after.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        try
        {
            setContentView(R.layout.login_activity);
            // On API levels above Froyo the thread policy is set to permitAll, so nothing this
            // thread does is flagged by StrictMode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
            {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            usernameField = (EditText) findViewById(R.id.editTextUsername);
            passwordField = (EditText) findViewById(R.id.editTextPassword);
            // Both fields start empty each time the activity is created.
            usernameField.getText().clear();
            passwordField.getText().clear();
            usernameField.setText("");
            passwordField.setText("");
            TextView txtNewUser = (TextView) findViewById(R.id.txtNewUser);
            TextView txtNewAccount = (TextView) findViewById(R.id.txtNewAccount);
            // Both texts open the same registration page in a browser.
            txtNewUser.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example/app/register/index"));
                    startActivity(browserIntent);
                }
            });
            txtNewAccount.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://tours.example/app/register/index"));
                    startActivity(browserIntent);
                }
            });
            SharedPreferences prefs = getSharedPreferences("YouGoTourPreference", MODE_PRIVATE);
            // With no stored session, isLogged defaults to false and userGroup to an empty string,
            // so the check below fails.
            Boolean isLogged = prefs.getBoolean("isLogged", false);
            String userGroup = prefs.getString("userGroup", "");

            // Here only loginRequired is cleared; the move to MainActivity happens in onResume,
            // which runs after onCreate.
            if (!FeatureFlags.skipAutoLogin && isLogged && userGroup.equals("1"))
            {
                YouGoTourApplication.loginRequired = false;
            }

            // The soft keyboard is hidden at once and kept hidden when the window first gets
            // focus.
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            loginButton = (Button) findViewById(R.id.buttonLogin);
            facebookLoginButton = (LoginButton) findViewById(R.id.buttonLoginFacebook);
            loginButton.setOnClickListener(new View.OnClickListener()
                                           {
                                               @Override
                                               public void onClick(View v)
                                               {
                                                   // Each click starts a new thread, so ApiClient.login
                                                   // and saveSession run off the UI thread and errors
                                                   // reach the screen only through the runOnUiThread
                                                   // helpers.
                                                   Thread thread = new Thread(new Runnable()
                                                   {
                                                       @Override
                                                       public void run()
                                                       {
                                                           try
                                                           {
                                                               ApiClient apiClient = new ApiClient();
                                                               // The raw text is compared with an empty string, so
                                                               // a value of two spaces counts as filled in and is
                                                               // sent to the server.
                                                               if (!usernameField.getText().toString().equals(""))
                                                               {
                                                                   if (!passwordField.getText().toString().equals(""))
                                                                   {
                                                                       // A null result means the credentials were not
                                                                       // accepted; any exception from the call goes to the
                                                                       // catch and shows the same error.
                                                                       loggedUser = apiClient.login(usernameField.getText().toString(), passwordField.getText().toString(), getApplicationContext());
                                                                       if (loggedUser != null)
                                                                       {
                                                                           YouGoTourApplication.userId = loggedUser.getId();
                                                                           saveSession(loggedUser);
                                                                           YouGoTourApplication.loginRequired = false;
                                                                           Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                                                           startActivity(i);
                                                                       }
                                                                       else
                                                                       {
                                                                           LoginActivity.this.showLoginError(LoginActivity.this);
                                                                       }
                                                                   }
                                                                   else
                                                                   {
                                                                       showEmptyFieldsMessage();
                                                                   }
                                                               }
                                                               else
                                                               {
                                                                   showEmptyFieldsMessage();
                                                               }
                                                           }
                                                           catch (Exception ex)
                                                           {
                                                               LoginActivity.this.showLoginError(LoginActivity.this);
                                                           }
                                                       }
                                                   });
                                                   thread.start();
                                               }
                                           }
            );
            // These permissions apply until the first click, when loginWithFacebook replaces them.
            facebookLoginButton.setReadPermissions("user_friends", "public_profile", "email");
            facebookLoginButton.setOnClickListener(new View.OnClickListener()
                                                   {
                                                       @Override
                                                       public void onClick(View v)
                                                       {
                                                           // The click already arrives on the UI thread, so
                                                           // runOnUiThread runs loginWithFacebook straight
                                                           // away.
                                                           runOnUiThread(new Runnable()
                                                           {
                                                               @Override
                                                               public void run()
                                                               {
                                                                   loginWithFacebook();
                                                               }
                                                           });
                                                       }
                                                   }
            );
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Paired with activateApp in onResume, so Facebook app events cover only the time this
        // screen is in the foreground.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("YouGoTourPreference", MODE_PRIVATE);
        // Reads the same keys that saveSession writes and onCreate checks.
        Boolean isLogged = prefs.getBoolean("isLogged", false);
        String userGroup = prefs.getString("userGroup", "");
        // The saved session's auto-login: onCreate's check, applied on every resume
        if (!FeatureFlags.skipAutoLogin && isLogged && userGroup.equals("1"))
        {
            // The activity is not finished, so it stays on the back stack beneath MainActivity,
            // and returning to it with the session still stored opens MainActivity again.
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
        }
        AppEventsLogger.activateApp(this);
    }
}
