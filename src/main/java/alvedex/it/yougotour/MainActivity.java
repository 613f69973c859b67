/*
 * Hosts the app's main screen: a single fragment container whose content is swapped by drawer-row
 * taps, the one toolbar action, public View click handlers, launch-intent extras and notification
 * intents. onCreate adds the home fragment and starts GCM registration, which hands the token to
 * registerUser. It starts BeaconService, routes any extras to a fragment, then builds the drawer
 * list and its toggle. Most navigation goes through replaceFragment, which empties the back stack
 * first, so afterwards the stack holds only the new entry. onCreateOptionsMenu writes the
 * searchMenu, communityMenu and forumMenu flags that onOptionsItemSelected reads; static flags on
 * YouGoTourApplication are shared with other screens.
 */
package alvedex.it.yougotour;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import alvedex.it.yougotour.adapter.RowAdapter;
import alvedex.it.yougotour.util.ClientBuilder;
import alvedex.it.yougotour.util.ApiClient;

public class MainActivity extends AppCompatActivity {

    /**
     * GCM token, written on the worker thread in registerGcm's doInBackground.
     */
    String registrationId;
    /**
     * Used in onCreate to cancel the app's notification with id 1.
     */
    NotificationManager notificationManager;
    private Toolbar toolbar;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    RecyclerView.LayoutManager layoutManager;
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    String userId;
    String eventId;
    String localeId;
    String shopName;
    GoogleCloudMessaging gcm;
    Integer retryCount = 0;
    /**
     * Set from the WIZARD extra; when true, onCreate opens the place screen for the resolved shop
     * instead of the guest or normal drawer branches.
     */
    boolean wizard = false;
    /**
     * An empty value means no shop was chosen; onCreate's wizard branch then falls back to
     * YouGoTourApplication.defaultShopId.
     */
    String shopId = "";
    /**
     * Set by onNewIntent when an ISNOTIFY intent arrives; onCreate reads it to open the event
     * list.
     */
    boolean notifyPending = false;
    /**
     * communityMenu, forumMenu and searchMenu are written by onCreateOptionsMenu and decide which
     * role onOptionsItemSelected gives the action_favourite item.
     */
    boolean communityMenu = false;
    boolean forumMenu = false;
    boolean searchMenu = false;
    /**
     * True only for one second after back is pressed on an empty back stack; a second back press
     * inside that window sends the user to the home screen.
     */
    boolean exitPending = false;

    /**
     * Replaces the container content without clearing the back stack, so the new entry stacks on
     * top of existing ones. It is used by onNewIntent, which can run while the activity is in the
     * background, hence commitAllowingStateLoss.
     */
    private void showFragment(int containerViewId,
                              Fragment fragment, boolean sendBackStack, String fragmentTag) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        fragmentTransaction.replace(containerViewId, fragment,
                fragmentTag);
        if (sendBackStack)
            fragmentTransaction.addToBackStack(null);
        // Asynchronous commit: unlike replaceFragment, nothing forces it to run at once, so the
        // fragment is not findable by tag until the main thread processes it.
        fragmentTransaction.commitAllowingStateLoss();

    }

    /**
     * Empties the back stack, replaces the container content and optionally records one entry. The
     * pops queued by clearBackStack and this replace run in queue order, so when sendBackStack is
     * true the stack ends with exactly this entry, and when it is false it ends empty.
     */
    private void replaceFragment(int containerViewId,
                                 Fragment fragment, boolean sendBackStack, String fragmentTag) {


        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();

        clearBackStack();
        fragmentTransaction.replace(containerViewId, fragment, fragmentTag);
        if (sendBackStack)
            fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();


        // Forces the queued pops and this replace to run now, so code right after the call, such
        // as findFragmentByTag or onCreateOptionsMenu, sees the new fragment.
        getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * Runs on a worker thread and reads the stored user id there, into a local so the userId
     * field stays the UI thread's. "" is sent when no id is stored.
     */
    private void registerUser(String registrationID) {
        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... regId) {
                String registrationID = regId[0];
                // The same preference file clearPreferences empties.
                SharedPreferences pref = getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
                String userId = pref.getString("idUtente", "");
                ApiClient apiClient = new ApiClient();
                apiClient.registerDevice(registrationID, userId);
                return null;
            }

        }.execute(registrationID);
    }


    /**
     * Only builds the toggle; onCreate registers it with drawerLayout through setDrawerListener
     * and calls syncState. toolbar and drawerLayout must already be assigned, since the toggle is
     * built from them. For guests, the callbacks turn any drawer use into navigation instead of
     * showing the menu.
     */
    private void setupDrawer() {

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.openDrawer, R.string.closeDrawer) {

            //Drawer state changed
            @Override
            public void onDrawerStateChanged(int newState) {
                // The community and chat requests are consumed by resetting their flags, so each opens once.
                if (YouGoTourApplication.isGuest && YouGoTourApplication.communityPending) {
                    drawerLayout.closeDrawers();
                    YouGoTourApplication.communityPending = false;
                    ForumFragment communityFragment = new ForumFragment();
                    clearBackStack();
                    replaceFragment(
                            R.id.fragment_container,
                            communityFragment, true, "fragmentCommunity");
                }
                if (YouGoTourApplication.chatPending) {
                    drawerLayout.closeDrawers();
                    YouGoTourApplication.chatPending = false;
                    ChatListFragment chatFragment = new ChatListFragment();
                    clearBackStack();
                    replaceFragment(
                            R.id.fragment_container,
                            chatFragment, true, "fragmentListChat");
                }
                // onDrawerStateChanged fires for each transition (dragging, settling, idle). For a
                // guest, one drawer gesture can therefore clear the keywords and call
                // onBackPressed more than once.
                if (YouGoTourApplication.isGuest) {
                    YouGoTourApplication.getFilters().setKeywords("");
                    drawerLayout.closeDrawers();
                    onBackPressed();


                }
            }

            //Open menu
            @Override
            public void onDrawerOpened(View drawerView) {

                //Guest
                if (YouGoTourApplication.isGuest) {
                    drawerLayout.closeDrawers();
                    SearchFoodFragment searchFragment = new SearchFoodFragment();
                    clearBackStack();
                    replaceFragment(R.id.fragment_container,
                            searchFragment, true, "fragmentSearchFood");

                }
                //Normal menu
                else {
                    super.onDrawerOpened(drawerView);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

    }

    /**
     * popBackStack only queues a pop, so during the loop fmSize and getBackStackEntryAt(i) read
     * the unchanged stack. Example with three entries: the queued pop of entry 0, inclusive,
     * removes all three when it runs, and the two later pops find no matching id and do nothing.
     * The pops take effect when replaceFragment calls executePendingTransactions.
     */
    private void clearBackStack() {

        FragmentManager fm = getSupportFragmentManager();
        int fmSize = getSupportFragmentManager().getBackStackEntryCount();

        for (int i = 0; i < fmSize; i++) {
            fm.popBackStack(getSupportFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

    }

    /**
     * Uses add without a back stack entry, so home is the base layer. Once every entry is popped,
     * the stack is empty and onBackPressed arms the exit window.
     */
    private void showHomeFragment() {
        Fragment fragment = HomeFragment.newInstance();
        this.getSupportFragmentManager().beginTransaction().add(
                R.id.fragment_container, fragment).commit();

    }

    /**
     * clear() empties every key of the file, including the idUtente key that registerUser and
     * onCreate read. Editor.clear() is applied before the removals when committing, whatever the
     * call order. commit() writes synchronously before the logout flow starts LoginActivity.
     */
    private void clearPreferences() {
        SharedPreferences sharedPref = getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("username");
        editor.remove("userGroup");
        editor.remove("isLogged");
        editor.clear();
        editor.commit();
    }

    /**
     * Runs in three steps. onPreExecute shows a blocking dialog on the UI thread; doInBackground
     * obtains a GCM token; onPostExecute dismisses the dialog and either forwards the token to
     * registerUser or shows msgUploadKo. onCreate does not wait for it.
     */
    private void registerGcm() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = null;
                try {
                    if (gcm == null) {
                        // onCreate already creates the instance, so this is normally skipped; it
                        // guards the case where the field is still null.
                        gcm = GoogleCloudMessaging.getInstance(
                                MainActivity.this);
                    }
                    // register blocks until GCM answers; an IOException skips the assignment and
                    // leaves msg null, which selects the failure toast.
                    registrationId = gcm.register(
                            "YOUR_GCM_SENDER_ID");
                    msg = registrationId;

                } catch (IOException ex) {
                    // Registration failed: null is returned
                }
                return msg;
            }

            // Lives in the task object so onPreExecute and onPostExecute share the same dialog.
            private ProgressDialog progressDialog = null;

            @Override
            protected void onPreExecute() {

                // Indeterminate and not cancelable, so the user cannot dismiss it; it stays until
                // onPostExecute runs.
                progressDialog = ProgressDialog.show(MainActivity.this, "",
                        "Loading, please wait...", true, false);

            }

            @Override
            protected void onPostExecute(String result) {
                // Dismissed before branching, so both the success and the failure path close the
                // dialog.
                progressDialog.dismiss();

                if (result != null) {
                    registerUser(result);
                } else {
                    Toast.makeText(MainActivity.this,
                            getString(R.string.msgUploadKo), Toast.LENGTH_LONG)
                            .show();
                }
            }
        }.execute(null, null, null);
    }

    /*
    * Disable menù gesture
    */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Consumes only the release of the menu key. The press still reaches super, where
        // onKeyDown returns false for it, and every other key passes through unchanged.
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                if (action == KeyEvent.ACTION_UP) {
                    return true;
                }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {


        // This launches the home screen but does not finish the activity, and execution continues
        // below. With an empty stack, the else branch also shows the toast and re-arms the window.
        if (exitPending) {
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }

        FragmentManager fm = getSupportFragmentManager();
        // Only the top entry is popped per press, so back walks down the stack one screen at a
        // time.
        int fmSize = getSupportFragmentManager().getBackStackEntryCount();
        if (fmSize > 0) {
            // topEntryId is the id of the top entry; popping it inclusive removes that entry.
            int topEntryId = getSupportFragmentManager().getBackStackEntryAt(fmSize - 1).getId();

            //Back to result list
            // Support 28.0.0 lists only the added fragments, so the screen on top is the last one.
            if (getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getBackStackEntryCount() == 2 && !getSupportFragmentManager().getFragments().isEmpty() &&
                    getSupportFragmentManager().getFragments().get(getSupportFragmentManager().getFragments().size() - 1).getTag() != null &&
                    getSupportFragmentManager().getFragments().
                            get(getSupportFragmentManager().getFragments().size() - 1).getTag().equals("fragmentSchedaEsercente")) {

                // Returning from the place screen to the result list sets the shared
                // showVotedLocali flag before the pop. The else below then queues the same pop
                // again; once the first has run, that id matches no entry.
                YouGoTourApplication.showVotedLocali = true;


                fm.popBackStack(topEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);


            }

            //Back to contact list
            if (YouGoTourApplication.chatPending) {
                YouGoTourApplication.chatPending = false;
                ChatListFragment chatFragment = new ChatListFragment();
                clearBackStack();
                replaceFragment(
                        R.id.fragment_container,
                        chatFragment, true, "fragmentListChat");
            }
            //Back normal
            else {
                fm.popBackStack(topEntryId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }



        } else {

            // Empty stack: the first press arms a one-second window. Example: back at 0 ms arms
            // it, back at 600 ms goes to the home screen, and back at 1200 ms finds the window
            // expired and arms it again.
            exitPending = true;
            Toast.makeText(this, getString(R.string.exitToApp), Toast.LENGTH_SHORT).show();
            // The Handler binds to the main looper, so the reset runs on the UI thread that reads
            // exitPending.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 1000);

        }


    }


    /**
     * Has the public void (View) signature that android:onClick handlers need. It opens search as
     * the only back stack entry.
     */
    public void onCiboButtonClicked(View view) {

        Fragment fragment = new SearchFoodFragment();
        int containerViewId = R.id.fragment_container;
        String fragmentTag = "fragmentSearchFood";
        boolean sendBackStack = true;

        replaceFragment(containerViewId,
                fragment, sendBackStack, fragmentTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception in onCreate is caught and only printed. A failure partway leaves later
        // steps, such as the drawer list, the toolbar and the toggle, unset.
        try {


            super.onCreate(savedInstanceState);


            setContentView(R.layout.activity_main);

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels the notification with id 1 each time the activity is created.
            notificationManager.cancel(1);

            // Home is added first as the base. Any later replaceFragment call in this method
            // replaces it with the screen chosen from extras or flags.
            showHomeFragment();

            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(this);
            }

            // Asynchronous, so onCreate keeps running while the progress dialog is shown.
            registerGcm();

            if (notifyPending) {
                Bundle bundle = new Bundle();
                EventListFragment eventListFragment = new EventListFragment();
                bundle.putString("idEvento", eventId);
                bundle.putString("idLocale", localeId);
                eventListFragment.setArguments(bundle);
                replaceFragment(R.id.fragment_container, eventListFragment, true, "fragmentListEventi");
            }

            // Runs on every onCreate; if the service is already running, startService only
            // delivers another start command to it.
            startService(new Intent(getApplicationContext(), BeaconService.class));


            // userId keeps the stored id, but YouGoTourApplication.userId is overwritten on the next line by the
            // ClientBuilder id. Only the ClientBuilder value survives in the application field.
            SharedPreferences preferences = getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
            userId = preferences.getString("idUtente", "");
            YouGoTourApplication.userId = userId;

            YouGoTourApplication.userId = new ClientBuilder().build(getApplicationContext()).getId();


            //----Open the fragment requested by the launching intent----///
            Bundle b = getIntent().getExtras();
            // Each matching block below calls replaceFragment, so when several keys are present
            // the last matching block decides the screen. Example: an intent with ISCHAT and
            // IDESERCENTE first opens PlaceFragment, then ChatFragment, which stays.
            if (b != null) {

                // Opening a shop from an intent takes the user out of guest mode, which also
                // changes which drawer branch runs later.
                if (b.containsKey("IDESERCENTE") || b.containsKey("NAME")) {
                    YouGoTourApplication.isGuest = false;
                    Fragment fragment = new PlaceFragment();
                    int containerViewId = R.id.fragment_container;
                    String fragmentTag = "fragmentSchedaEsercente";
                    boolean sendBackStack = true;

                    Bundle extras = new Bundle();
                    shopId = b.getString("IDESERCENTE", "");
                    // getString with a default returns "" when the key is missing, so shopId and
                    // shopName are never null after this block.
                    shopName = b.getString("NAME", "");
                    extras.putString("IDESERCENTE", shopId);
                    extras.putString("NAME", shopName);
                    fragment.setArguments(extras);

                    replaceFragment(containerViewId,
                            fragment, sendBackStack, fragmentTag);
                }

                // IDESERCENTE is required here, so the block above has always run first and
                // shopName already holds the NAME extra or "".
                if (b.containsKey("ISCHAT") && b.containsKey("IDESERCENTE")) {

                    Fragment fragment = new ChatFragment();
                    int containerViewId = R.id.fragment_container;
                    String fragmentTag = "fragmentChat";
                    boolean sendBackStack = true;

                    Bundle extras = new Bundle();

                    shopId = b.getString("IDESERCENTE", "");
                    extras.putString("IDESERCENTE", shopId);
                    extras.putString("NAME", shopName);
                    fragment.setArguments(extras);

                    replaceFragment(containerViewId,
                            fragment, sendBackStack, fragmentTag);
                }

                // An intent that matches this block also matches the next one, which opens the
                // list again and additionally sets showSingleEvent.
                if (b.containsKey("idEvento") && b.containsKey("idLocale") && b.containsKey("EventoHome")) {
                    Bundle bundle = new Bundle();
                    eventId = b.getString("idEvento", "");
                    localeId = b.getString("idLocale", "");
                    Fragment eventListFragment = new EventListFragment();
                    // userId here is the id read from preferences, not the ClientBuilder id stored
                    // in YouGoTourApplication.userId.
                    bundle.putString("idUtente", userId);
                    bundle.putString("idEvento", eventId);
                    bundle.putString("idLocale", localeId);
                    eventListFragment.setArguments(bundle);
                    replaceFragment(R.id.fragment_container, eventListFragment, true, "fragmentListEventi");
                }

                if (b.containsKey("idEvento") && b.containsKey("idLocale")) {
                    Bundle bundle = new Bundle();
                    eventId = b.getString("idEvento", "");
                    localeId = b.getString("idLocale", "");
                    Fragment eventListFragment = new EventListFragment();
                    bundle.putString("idUtente", userId);
                    bundle.putString("idEvento", eventId);
                    bundle.putString("idLocale", localeId);
                    eventListFragment.setArguments(bundle);
                    YouGoTourApplication.showSingleEvent = true;
                    replaceFragment(R.id.fragment_container, eventListFragment, true, "fragmentListEventi");
                }


                if (b.containsKey("ID_THREAD")) {
                    String idThread = b.getString("ID_THREAD", "");
                    ForumDetailFragment forumDetailFragment = new ForumDetailFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("ID_THREAD", idThread);
                    forumDetailFragment.setArguments(bundle);
                    clearBackStack();
                    replaceFragment(R.id.fragment_container, forumDetailFragment, true, "fragmentDetailForum");
                }

                // WIZARD opens no fragment here; the wizard branch after the drawer setup uses the
                // shopId and userId assigned in this block.
                if (b.containsKey("WIZARD")) {

                    // getBoolean returns false if the key holds no boolean, which leaves the
                    // wizard branch off.
                    wizard = b.getBoolean("WIZARD");
                    shopId = YouGoTourApplication.defaultShopId;
                    userId = YouGoTourApplication.userId;

                }

                // cameraPending is a shared flag set before ReviewFragment is created. For guests
                // the same screen is opened again in the guest branch below.
                if(b.containsKey("ISCAMERA"))
                {
                    YouGoTourApplication.cameraPending = true;
                    ReviewFragment fragment = new ReviewFragment();
                    int containerViewId = R.id.fragment_container;
                    String fragmentTag = "FragmentReview";
                    boolean sendBackStack = true;
                    replaceFragment(containerViewId, fragment, sendBackStack, fragmentTag);
                }

                if(b.containsKey("EventURL"))
                {
                    Bundle bundle = new Bundle();
                    // The link is passed under the URL key. The guest branch below passes the
                    // whole extras bundle instead, where the link is still under EventURL.
                    bundle.putString("URL", b.getString("EventURL"));
                    InformationFragment fragment = new InformationFragment();
                    fragment.setArguments(bundle);
                    replaceFragment( R.id.fragment_container, fragment , true, "FragmentOpenLinks");
                }

            }


            String[] titles = getResources().getStringArray(R.array.navDrawerMenu);
            // Passed to RowAdapter alongside titles, which presumably lists one entry per icon.
            // The touch handler acts on adapter positions 1 to 10, ten positions for these ten
            // icons; position 0 only closes the drawer.
            int[] icons = {R.mipmap.home, R.mipmap.profilo, R.mipmap.newfvourites, R.drawable.starm, R.mipmap.eventlist, R.mipmap.settings, R.mipmap.fumetto, R.mipmap.community, R.mipmap.info, R.mipmap.logout};


            recyclerView = (RecyclerView) findViewById(R.id.RecyclerView);
            recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), LinearLayout.VERTICAL));
            recyclerView.setHasFixedSize(true);

            adapter = new RowAdapter(titles, icons, "", "");

            recyclerView.setAdapter(adapter);
            // Returns true only on a completed single tap, so the touch listener navigates on taps
            // and lets scrolls and long presses through.
            final GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
            layoutManager = new LinearLayoutManager(this);
            // Must be assigned before setupDrawer, which passes toolbar to the toggle.
            toolbar = (Toolbar) findViewById(R.id.tool_bar);
            setSupportActionBar(toolbar);
            toolbar.setTitle("YouGoTour");
            getSupportActionBar().setTitle("YouGoTour");
            recyclerView.setLayoutManager(layoutManager);


            drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);


            // This branch never calls setupDrawer, so drawerToggle is still null at the listener
            // setup below and the fallback toggle is built there.
            if (wizard || YouGoTourApplication.shopRestorePending)
            {

                // Consumed here so a later creation does not reopen the shop.
                YouGoTourApplication.shopRestorePending = false;
                Fragment fragment = new PlaceFragment();
                int containerViewId = R.id.fragment_container;
                String fragmentTag = "fragmentSchedaEsercente";
                boolean sendBackStack = true;

                Bundle extras = new Bundle();
                // Example: a shop intent without IDESERCENTE leaves shopId "", so the default shop
                // is shown.
                if (shopId.equals("")) {
                    shopId = YouGoTourApplication.defaultShopId;
                }
                extras.putString("IDESERCENTE", shopId);
                extras.putString("NAME", shopName);
                fragment.setArguments(extras);

                replaceFragment(containerViewId,
                        fragment, sendBackStack, fragmentTag);

            }

            else {

                if (YouGoTourApplication.isGuest) {



                    if(b != null && b.containsKey("ISCAMERA"))
                    {
                        setupDrawer();
                        YouGoTourApplication.cameraPending = true;
                        ReviewFragment fragment = new ReviewFragment();
                        int containerViewId = R.id.fragment_container;
                        String fragmentTag = "FragmentReview";
                        boolean sendBackStack = true;
                        replaceFragment(containerViewId, fragment, sendBackStack, fragmentTag);

                    }

                    else if(b != null && b.containsKey("EventURL"))
                    {

                        InformationFragment fragment = new InformationFragment();
                        fragment.setArguments(b);
                        replaceFragment( R.id.fragment_container, fragment , true, "FragmentOpenLinks");
                    }

                    else {

                        setupDrawer();
                        SearchFoodFragment searchFragment = new SearchFoodFragment();
                        // The guest home is search, and it is left as the only back stack entry.
                        clearBackStack();
                        replaceFragment(R.id.fragment_container,
                                searchFragment, true, "fragmentSearchFood");

                    }
                }
                //Normal menu
                else {
                    setupDrawer();
                }
            }
            // The listener intercepts touches before the rows get them. A completed tap on a row
            // closes the drawer and opens the screen mapped to the row's adapter position. Each
            // target except logout is shown through clearBackStack and replaceFragment as the only
            // entry. Returning true consumes the tap even for unmapped positions.
            recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {


                @Override
                public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                    View view = rv.findChildViewUnder(e.getX(), e.getY());

                    if (view != null && gestureDetector.onTouchEvent(e)) {

                        drawerLayout.closeDrawers();

                        // touch the item

                        if (rv.getChildAdapterPosition(view) == 1) {
                            Fragment fragment = new HomeFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentHomepage";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);

                        }

                        if (rv.getChildAdapterPosition(view) == 2) {
                            Fragment fragment = new ProfileFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentProfilo";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);

                        }

                        if (rv.getChildAdapterPosition(view) == 3) {
                            Fragment fragment = new SearchResultFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentListPreferiti";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);

                        }

                        if (rv.getChildAdapterPosition(view) == 4) {
                            Fragment fragment = new ResultListFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentResultSearch";
                            boolean sendBackStack = true;

                            // Shared flags such as showVotedLocali, loadAllEvents and hideDrawer
                            // are set before the fragment is created, so it can read them when it
                            // starts.
                            YouGoTourApplication.showVotedLocali = true;
                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);

                        }

                        if (rv.getChildAdapterPosition(view) == 5) {
                            YouGoTourApplication.loadAllEvents = true;
                            Fragment fragment = new EventListFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentListEventi";
                            boolean sendBackStack = true;
                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);
                        }

                        if (rv.getChildAdapterPosition(view) == 6) {
                            Fragment fragment = new SettingsFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentSettings";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);
                        }


                        if(rv.getChildAdapterPosition(view) == 7) {
                            Fragment fragment = new ChatListFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentListChat";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);
                        }

                        if (rv.getChildAdapterPosition(view) == 8) {
                            Fragment fragment = new ForumFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentCommunity";
                            boolean sendBackStack = true;

                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);
                        }


                        if (rv.getChildAdapterPosition(view) == 9) {

                            YouGoTourApplication.hideDrawer = true;
                            Fragment fragment = new NewThreadFragment();
                            int containerViewId = R.id.fragment_container;
                            String fragmentTag = "fragmentNewArgument";
                            boolean sendBackStack = true;
                            clearBackStack();
                            replaceFragment(containerViewId,
                                    fragment, sendBackStack, fragmentTag);


                        }
                        // Logout: the Facebook session is ended when a LoginManager instance
                        // exists, preferences are cleared, and LoginActivity starts with
                        // CLEAR_TASK, which removes this activity's task. Apart from logOut, both
                        // branches do the same.
                        if (rv.getChildAdapterPosition(view) == 10) {

                            if (LoginManager.getInstance() != null) {

                                LoginManager.getInstance().logOut();
                                clearPreferences();
                                Intent loginIntent = new Intent(MainActivity.this,
                                        LoginActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(loginIntent);

                            } else {
                                clearPreferences();
                                Intent loginIntent = new Intent(MainActivity.this,
                                        LoginActivity.class);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(loginIntent);
                            }


                        }

                        return true;
                    }

                    // false leaves the event to RecyclerView, so drawer scrolling keeps working.
                    return false;

                }

                @Override
                public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                }

                @Override
                public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                }


            });

            // drawerToggle may be null here when setupDrawer was skipped. The toggle is also
            // published to YouGoTourApplication so other screens can reach it.
            drawerLayout.setDrawerListener(drawerToggle);
            YouGoTourApplication.drawerToggle = drawerToggle;
            if (drawerToggle != null) {
                // syncState aligns the toolbar's drawer icon with the drawer's current open or
                // closed state.
                drawerToggle.syncState();
            } else {


                // Fallback toggle for the paths that skipped setupDrawer. For guests, every drawer
                // state change or open replaces the screen with search under the tag
                // fragmentSearch, not fragmentSearchFood. onCreateOptionsMenu looks for neither
                // tag.
                drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                        toolbar, R.string.openDrawer, R.string.closeDrawer) {
                    //Drawer state changed
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        //Guest
                        if (YouGoTourApplication.isGuest) {

                            drawerLayout.closeDrawers();
                            YouGoTourApplication.getFilters().setKeywords("");

                            SearchFoodFragment searchFragment = new SearchFoodFragment();
                            clearBackStack();
                            replaceFragment(R.id.fragment_container,
                                    searchFragment, true, "fragmentSearch");
                        }
                    }

                    //Open menu
                    @Override
                    public void onDrawerOpened(View drawerView) {


                        //Guest
                        if (YouGoTourApplication.isGuest) {
                            drawerLayout.closeDrawers();
                            SearchFoodFragment searchFragment = new SearchFoodFragment();
                            clearBackStack();
                            replaceFragment(R.id.fragment_container,
                                    searchFragment, true, "fragmentSearch");

                        }
                        //Normal menu
                        else {
                            super.onDrawerOpened(drawerView);
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        super.onDrawerClosed(drawerView);
                    }
                };
                drawerLayout.setDrawerListener(drawerToggle);
                YouGoTourApplication.drawerToggle = drawerToggle;
                drawerToggle.syncState();
            }
        } catch (Exception ex) {
            // Only printed, so the activity stays open even when setup failed.
            ex.printStackTrace();
        }
    }

    /**
     * The single action_favourite item plays one of three roles: search, favourite toggle, or new
     * thread/answer. The role depends on which tagged fragments exist and are in the state checked
     * by isVisible(). Later blocks overwrite the flags set by earlier ones, so the community/detail checks
     * take precedence.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {


        PlaceFragment placefragment = (PlaceFragment) getSupportFragmentManager().findFragmentByTag(
                "fragmentSchedaEsercente");

        ForumFragment communityFragment = (ForumFragment) getSupportFragmentManager().findFragmentByTag(
                "fragmentCommunity");

        ForumDetailFragment detailFragment = (ForumDetailFragment) getSupportFragmentManager().findFragmentByTag(
                "fragmentDetailForum");

        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag(
                "fragmentHomepage");

        // None of the four tagged fragments exist, which gives the search role. If one exists but
        // none of the blocks matches, nothing is inflated, communityMenu and forumMenu are
        // cleared, and searchMenu keeps its previous value.
        if (placefragment == null && communityFragment == null && detailFragment == null && homeFragment == null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_favourite).setIcon(
                    R.drawable.iconsearchwhite);
            communityMenu = false;
            forumMenu = false;
            searchMenu = true;
        }

        if (homeFragment != null && homeFragment.isVisible()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_favourite).setIcon(
                    R.drawable.iconsearchwhite);
            communityMenu = false;
            forumMenu = false;
            searchMenu = true;
        }

        // Both icon branches leave all three flags false, which onOptionsItemSelected treats as
        // the favourite toggle. The static PlaceFragment.isFavorite only picks the icon.
        if (placefragment != null && placefragment.isVisible()) {

            getMenuInflater().inflate(R.menu.menu_main, menu);
            if (PlaceFragment.isFavorite) {
                menu.findItem(R.id.action_favourite).setIcon(
                        R.mipmap.newfvourites);
                searchMenu = false;
                communityMenu = false;
                forumMenu = false;
            } else {
                menu.findItem(R.id.action_favourite).setIcon(
                        R.mipmap.newaddfavourites);
                searchMenu = false;
                communityMenu = false;
                forumMenu = false;
            }

        }

        // Runs after the earlier blocks and overwrites their flags. A visible forum list gives the
        // new-thread role, and a visible thread detail gives the answer role.
        if (communityFragment != null && communityFragment.isVisible()) {

            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_favourite).setIcon(
                    R.mipmap.whitereview);
            communityMenu = true;
            searchMenu = false;
            forumMenu = false;

        } else if (detailFragment != null && detailFragment.isVisible()) {

            getMenuInflater().inflate(R.menu.menu_main, menu);
            menu.findItem(R.id.action_favourite).setIcon(
                    R.mipmap.whitereview);
            communityMenu = false;
            forumMenu = true;
            searchMenu = false;
        } else {
            forumMenu = false;
            communityMenu = false;
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * onDistanzaClicked, onPriceClicked and onTypeClicked all open SearchListFragment under the
     * same tag. Only the argument key differs (GETDISTANCE, GETPRICE or GETCATEGORY); its value
     * repeats the key.
     */
    public void onDistanzaClicked(View view) {

        Fragment fragment = new SearchListFragment();
        int containerViewId = R.id.fragment_container;
        String fragmentTag = "fragmentListSearch";
        boolean sendBackStack = true;

        Bundle extras = new Bundle();

        extras.putString("GETDISTANCE", "GETDISTANCE");
        fragment.setArguments(extras);

        replaceFragment(containerViewId,
                fragment, sendBackStack, fragmentTag);

    }

    public void onFindClicked(View view) {

        // The three filter values are read before any change, so the null checks below test the
        // values as they were on entry.
        String type = YouGoTourApplication.getFilters().getType();
        String price = YouGoTourApplication.getFilters().getPrice();
        String distance = YouGoTourApplication.getFilters().getDistance();
        // getFragments() must not be empty here, since get(0) throws on an empty list. The
        // fragment's activity is this activity, so the lookup searches the whole screen.
        Fragment firstFragment = getSupportFragmentManager().getFragments().get(0);
        if (firstFragment != null) {
            EditText text = (EditText) firstFragment.getActivity()
                    .findViewById(R.id.txtSearch);
            YouGoTourApplication.getFilters().setKeywords(text.getText().toString());
            // A typed keyword replaces the other filters. Example: keywords "pizza" sets type "",
            // price "" and distance "0"; if type was null on entry, it is set to "" a second time
            // below.
            if (!text.getText().toString().equals("")) {
                YouGoTourApplication.getFilters().setType("");
                YouGoTourApplication.getFilters().setPrice("");
                YouGoTourApplication.getFilters().setDistance("0");
            }
        } else {
            YouGoTourApplication.getFilters().setKeywords("");
        }


        // Reset missing filters to their defaults

        if (type == null) {
            YouGoTourApplication.getFilters().setType("");
        }
        if (price == null) {
            YouGoTourApplication.getFilters().setPrice("");
        }
        if (distance == null) {
            YouGoTourApplication.getFilters().setDistance("0");
        }


        Fragment fragment = new ResultListFragment();
        int containerViewId = R.id.fragment_container;
        String fragmentTag = "fragmentResultSearch";
        boolean sendBackStack = true;

        replaceFragment(containerViewId,
                fragment, sendBackStack, fragmentTag);

    }

    /*
* Disable the Menu gesture
*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Returning false without calling super marks the menu key as unhandled, so the superclass
        // never sees the press.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Only ISNOTIFY intents are handled, and the intent is not passed to setIntent, so getIntent()
     * keeps returning the launching intent. The event list is stacked over the current screen
     * without clearing the stack, so back returns to where the user was.
     */
    @Override
    protected void onNewIntent(Intent i) {
        Bundle bundle = i.getExtras();


        if (bundle != null && bundle.containsKey("ISNOTIFY")) {

            eventId = bundle.getString("idEvento");
            localeId = bundle.getString("idLocale");
            notifyPending = true;
            YouGoTourApplication.showSingleEvent = true;
            Fragment eventListFragment = new EventListFragment();
            Bundle arguments = new Bundle();
            arguments.putString("idEvento", eventId);
            arguments.putString("idLocale", localeId);
            eventListFragment.setArguments(arguments);
            showFragment(R.id.fragment_container, eventListFragment, true, "fragmentListEventi");

        }
        super.onNewIntent(i);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_favourite) {

            //------------Search-----------//
            if (searchMenu) {
                // The flag is cleared at once; onCreateOptionsMenu sets it again when the menu is
                // rebuilt.
                searchMenu = false;
                SearchFoodFragment searchFragment = new SearchFoodFragment();
                clearBackStack();
                replaceFragment(R.id.fragment_container,
                        searchFragment, true, "fragmentSearchFood");

            }
            //--------Favourite--------//
            else if (!communityMenu && !forumMenu) {

                // toggleFavorite uses the application defaults for shop and user. The message
                // below goes to the same shop from this activity's userId.
                ApiClient client = new ApiClient();
                boolean result = client.toggleFavorite(YouGoTourApplication.defaultShopId, YouGoTourApplication.userId);
                // result decides the icon and the shared favouriteSet flag.
                if (result) {
                    item.setIcon(R.mipmap.newfvourites);
                    Toast.makeText(getApplicationContext(), getString(R.string.msgOkPref), Toast.LENGTH_SHORT).show();
                    // The sendChatThread result is discarded.
                    client.sendChatThread(userId, YouGoTourApplication.defaultShopId, "Ciao, ora sei tra i miei preferiti. ");
                    YouGoTourApplication.favouriteSet = true;
                } else {

                    YouGoTourApplication.favouriteSet = false;
                    item.setIcon(R.mipmap.newaddfavourites);
                    Toast.makeText(getApplicationContext(), getString(R.string.msgRemovePref), Toast.LENGTH_SHORT).show();
                }
            }
            //--------Review-----------//
            else if (communityMenu) {
                Fragment fragment = new NewThreadFragment();
                int containerViewId = R.id.fragment_container;
                String fragmentTag = "fragmentNewArgument";
                boolean sendBackStack = true;

                replaceFragment(containerViewId,
                        fragment, sendBackStack, fragmentTag);
            }

            //--------Comment-----------//
            else if (forumMenu) {

                Fragment fragment = new AnswerForumFragment();
                int containerViewId = R.id.fragment_container;
                String fragmentTag = "fragmentAnswerForum";
                boolean sendBackStack = true;

                // Unlike the new-thread branch above, which relies only on replaceFragment's own
                // clearing, this branch calls clearBackStack explicitly first.
                clearBackStack();
                replaceFragment(containerViewId,
                        fragment, sendBackStack, fragmentTag);
            }

        }
        // super is reached for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    public void onPriceClicked(View view) {

        Fragment fragment = new SearchListFragment();
        int containerViewId = R.id.fragment_container;
        String fragmentTag = "fragmentListSearch";
        boolean sendBackStack = true;

        Bundle extras = new Bundle();

        extras.putString("GETPRICE", "GETPRICE");
        fragment.setArguments(extras);

        replaceFragment(containerViewId,
                fragment, sendBackStack, fragmentTag);

    }

    /**
     * The superclass is not called, so this activity writes nothing into outState, including
     * fragment and view state. On recreation, onCreate adds home and routes extras again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    public void onTypeClicked(View view) {

        Fragment fragment = new SearchListFragment();
        int containerViewId = R.id.fragment_container;
        String fragmentTag = "fragmentListSearch";
        boolean sendBackStack = true;

        Bundle extras = new Bundle();

        extras.putString("GETCATEGORY", "GETCATEGORY");
        fragment.setArguments(extras);

        replaceFragment(containerViewId,
                fragment, sendBackStack, fragmentTag);

    }

    /**
     * Delegates unchanged to the superclass.
     */
    @Override
    public void startActivityForResult(Intent i, int requestCode, Bundle options) {
        super.startActivityForResult(i, requestCode, options);
    }


}
