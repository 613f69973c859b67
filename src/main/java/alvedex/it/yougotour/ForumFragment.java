/*
 * Lists forum threads, searches them, switches between all threads and the user's own, and opens
 * one of them. Every load goes through LoadForumsTask, which copies userId and searchText when it
 * is created. It fetches with ApiClient.getForum in the background, resets both fields to "" and
 * shows the result through ForumListAdapter. showingAll is true while the list is filtered by the
 * stored user id; the row label switches between the allArgs and myArgs strings to match. Tapping
 * a thread empties the back stack and opens ForumDetailFragment with the id read from the row's
 * view.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alvedex.it.yougotour.adapter.ForumListAdapter;
import alvedex.it.yougotour.model.ForumPost;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class ForumFragment extends BaseNavigationFragment {

    EditText searchInput;
    TextView argsLabel;
    ListView forumList;
    ForumListAdapter adapter;
    /**
     * Replaced by each load that finishes its fetch.
     */
    ArrayList<ForumPost> forums = new ArrayList<ForumPost>();
    LoadForumsTask loadTask;
    String userId = "";
    SharedPreferences preferences;
    String searchText = "";
    String defaultUserId = "";
    boolean showingAll = false;
    public static Boolean sLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentForum = inflater.inflate(R.layout.fragment_forum, container, false);
        setHasOptionsMenu(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.YGTCommunity));

        searchInput = (EditText) fragmentForum.findViewById(R.id.editSearchArgs);
        Button findButton = (Button) fragmentForum.findViewById(R.id.buttonFind);
        forumList = (ListView) fragmentForum.findViewById(R.id.listResultForum);
        RelativeLayout myArgsRow = (RelativeLayout) fragmentForum.findViewById(R.id.rl2);
        argsLabel = (TextView) fragmentForum.findViewById(R.id.txtMyArgs);

        Bundle arguments = getArguments();
        if (arguments != null) {

            // With arguments, the first load is filtered by the given ID_UTENTE, and preferences
            // stays null on this path.
            userId = arguments.getString("ID_UTENTE");

            if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                loadTask = new LoadForumsTask(getActivity(), getActivity().getApplicationContext());
                loadTask.execute("");
            }

        } else {
            // Without arguments userId is still "", so the first load has no user filter.
            preferences = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
            defaultUserId = preferences.getString("idUtente", "");

            if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                loadTask = new LoadForumsTask(getActivity(), getActivity().getApplicationContext());
                loadTask.execute("");
            }

        }


        // The search keeps the current filter: own threads while showingAll is true, all threads
        // otherwise.
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                    searchText = searchInput.getText().toString();
                    // Each task takes userId and searchText when it is created, and its background
                    // load then resets them to "". Both must therefore be set again right before
                    // each new task: the search looks through the user's own threads only while
                    // that filter is on.
                    userId = showingAll ? preferences.getString("idUtente", "") : "";
                    loadTask = new LoadForumsTask(getActivity(), getActivity().getApplicationContext());
                    loadTask.execute("");
                }
            }
        });

        // Each tap flips the filter and reloads, so the label always shows the other choice.
        myArgsRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!showingAll) {
                    // preferences is loaded here before showingAll can become true, which also
                    // covers the find button's read of preferences on the arguments path.
                    if (preferences == null) {
                        preferences = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
                    }
                    userId = preferences.getString("idUtente", "");
                    argsLabel.setText(getResources().getString(R.string.allArgs));
                    showingAll = true;

                    if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                        loadTask = new LoadForumsTask(getActivity(), getActivity().getApplicationContext());
                        loadTask.execute("");
                    }

                } else {
                    userId = "";
                    showingAll = false;
                    argsLabel.setText(getResources().getString(R.string.myArgs));

                    if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
                        loadTask = new LoadForumsTask(getActivity(), getActivity().getApplicationContext());
                        loadTask.execute("");
                    }
                }
            }
        });

        forumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parents, View view, int position,
                                    long id) {

                view.setSelected(true);

                // The thread id comes from the tapped row's idForum view, not from the forums list
                // by position.
                TextView idForum = (TextView) view.findViewById(R.id.idForum);
                String idThread = idForum.getText().toString();

                final Fragment nextFragment = new ForumDetailFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ID_THREAD", idThread);
                nextFragment.setArguments(arguments);

                // The back stack is emptied before the detail screen replaces this one.
                popAllBackStack();
                replaceFragment(R.id.fragment_container, nextFragment, true, "fragmentDetailForum");

            }
        });

        return fragmentForum;
    }

    private class LoadForumsTask extends AsyncTask<String, // Param type
            Void, // Progress type
            String // Result type
            > {

        /**
         * Used only as the adapter's context when getActivity() is null at the end of the load.
         */
        private Activity activity;
        /**
         * The dialog is created together with the task, so a task can only be built while getActivity()
         * returns non-null.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());
        /** The filters when the task was created; an earlier task's reset no longer clears them. */
        private String taskUserId = userId, taskSearchText = searchText;

        public LoadForumsTask(Activity a, Context context) {
            activity = a;
        }

        protected String loadForums(String... args) {

            try {

                //Call the web service
                ApiClient apiClient = new ApiClient();
                // The copies taken at creation are sent, so a reset by an earlier task cannot
                // change this request.
                forums = apiClient.getForum(taskUserId, taskSearchText);

                // The reset runs only when getForum returns without throwing. After a failure, the
                // fields keep their values.
                userId = "";
                searchText = "";

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showForums(String result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            // When getActivity() is null, the adapter falls back to the activity given at construction.
            if (getActivity() == null) {
                adapter = new ForumListAdapter(activity, forums);
            } else {
                adapter = new ForumListAdapter(getActivity(), forums);
            }
            forumList.setVerticalScrollBarEnabled(true);
            // Each load sets a new adapter, so the list shows only the latest result.
            forumList.setAdapter(adapter);
        }

        @Override
        protected String doInBackground(String... args) {
            return loadForums(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showForums(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

    }

}
