/*
 * Shows a single-choice list of distances, prices or categories loaded through ApiClient, and
 * hands the chosen one to a SearchFoodFragment. The mode comes from the arguments: each of the
 * keys GETDISTANCE, GETPRICE and GETCATEGORY turns its mode on only when its value equals the key
 * itself, then starts a matching AsyncTask if the network is up. Each task fills the shared
 * results list off the main thread and installs a new CellAdapter. A row tap writes into the
 * application-wide filters at once; OK bundles the pick and mode flags and replaces this fragment.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import alvedex.it.yougotour.adapter.CellAdapter;
import alvedex.it.yougotour.model.Category;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;
import java.util.List;

public class SearchListFragment extends Fragment {

    /**
     * Holds the distance, price or category string of the last tapped row; it stays null until a
     * row is tapped.
     */
    String selectedValue;
    ListView listView;
    Button okButton;
    CellAdapter adapter;
    /**
     * Boxed flags that stay null unless the arguments select a mode; the click listener and the OK
     * button unbox them, so a mode key must be supplied before a row is tapped or OK is pressed.
     */
    Boolean distanceMode, priceMode, categoryMode;
    /**
     * Shared by all three load tasks; it starts empty and is replaced whole by a task's fetch, so
     * a failed fetch leaves the previous contents in place.
     */
    ArrayList<Category> results = new ArrayList<>();
    /**
     * Public so other code can read the last tapped row; it is also the serializable model passed
     * on to SearchFoodFragment.
     */
    public Category selectedItem;

    /**
     * Invoca onResume() sull'ultimo fragment non nullo gestito dal FragmentManager
     */
    private void resumeTopFragment() {
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            List<Fragment> list = fm.getFragments();
            // Walks from the end because the last non-null entry is taken as the topmost fragment;
            // null slots in the list are skipped.
            for (int i = list.size() - 1; i >= 0; i--) {
                Fragment f = list.get(i);
                if (f != null) {
                    // onResume is called directly, outside the normal lifecycle, and on that one
                    // fragment alone.
                    f.onResume();
                    break;
                }
            }
        }
    }

    /**
     * Chiamato per sostituire il fragment attivo contenuto nel parent con un nuovo fragment
     * @param containerViewId  :  id del parent
     * @param fragment  :  nuovo fragment da sostituire
     * @param backStack  :  indica se aggiunge o meno al backstack
     */
    private void replaceFragment(int containerViewId, Fragment fragment, boolean backStack) {
        // The transaction is begun before the top fragment is resumed and committed last, so the
        // manual onResume runs before the replacement takes effect.
        FragmentTransaction t = getFragmentManager().beginTransaction();
        resumeTopFragment();
        t.replace(containerViewId, fragment);
        // With backStack true, pressing back restores this list; the entry gets no name.
        if (backStack)
            t.addToBackStack(null);
        t.commit();
    }

    /**
     * Mostra un messaggio informativo
     * @param activity :  parent
     * @param title  :  titolo del messaggio
     * @param msg  :  corpo del messaggio
     */
    private void showMessage(Activity activity, final String title, final String msg){
        // The activity parameter is not used; the alert always goes to getActivity() and is posted
        // to the UI thread, so the method can be called from a background thread.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                AppUtils.showAlert(getActivity(), title, msg);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.search_list, container, false);
        listView = (ListView) mainView.findViewById(R.id.listSearch);
        // Single choice keeps one row highlighted, matching the single value kept in
        // selectedValue.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        Bundle arguments = getArguments();

        if (arguments != null) {
            //distanze
            String distance = arguments.getString("GETDISTANCE");

            // The value must equal the key name itself; any other value, or an absent key, leaves
            // this mode off.
            if (distance != null && (distance.equals("GETDISTANCE"))) {
                distanceMode = true;
                priceMode = false;
                categoryMode = false;

                // Without a connection no task starts, the list stays empty and only the warning
                // is shown.
                boolean available = AppUtils.isNetworkAvailable(SearchListFragment.this.getActivity().getApplicationContext());
                if (available) {
                    new DistanceLoadTask(SearchListFragment.this.getActivity(), SearchListFragment.this.getActivity().getApplicationContext()).execute("");
                } else {
                    showMessage(SearchListFragment.this.getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
                }
            }

            //prezzi
            String price = arguments.getString("GETPRICE");

            // The three checks are independent, not else-if: if several keys are present each
            // starts its own task, the last matched key sets the mode flags, and results holds
            // whichever fetch ended last.
            if (price != null && (price.equals("GETPRICE"))) {
                distanceMode = false;
                priceMode = true;
                categoryMode = false;
                boolean available = AppUtils.isNetworkAvailable(SearchListFragment.this.getActivity().getApplicationContext());
                if (available) {
                    new PriceLoadTask(SearchListFragment.this.getActivity(), SearchListFragment.this.getActivity().getApplicationContext()).execute("");
                } else {
                    showMessage(SearchListFragment.this.getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
                }
            }

            //categorie
            String categories = arguments.getString("GETCATEGORY");

            if (categories != null && (categories.equals("GETCATEGORY"))) {
                distanceMode = false;
                priceMode = false;
                categoryMode = true;
                boolean available = AppUtils.isNetworkAvailable(SearchListFragment.this.getActivity().getApplicationContext());
                if (available) {
                    new CategoryLoadTask(SearchListFragment.this.getActivity(), SearchListFragment.this.getActivity().getApplicationContext()).execute("");
                } else {
                    showMessage(SearchListFragment.this.getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
                }

            }
        }



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                view.setSelected(true);

                // The cast ties this list to an adapter whose items are Category objects.
                SearchListFragment.this.selectedItem = (Category) listView.getItemAtPosition(position);

                // Each tap writes its own filter and leaves the others as they were.
                if (distanceMode) {
                    // The row's distance becomes the filter value and its distanceValue the label;
                    // keywords are reset to the fixed search text so the search runs on filters.
                    YouGoTourApplication app = (YouGoTourApplication) SearchListFragment.this.getActivity().getApplication();
                    app.getFilters().setDistance(SearchListFragment.this.selectedItem.distance);
                    app.getFilters().setDistanceLabel(SearchListFragment.this.selectedItem.distanceValue);
                    SearchListFragment.this.selectedItem.setSelectedDistance(SearchListFragment.this.selectedItem.distance);
                    app.getFilters().setKeywords("Cerca Locale");

                    selectedValue = SearchListFragment.this.selectedItem.distance;
                }

                if (priceMode) {
                    // Same pattern for price: price as the value, priceValue as the label, and the
                    // fixed keywords.
                    YouGoTourApplication app = (YouGoTourApplication) SearchListFragment.this.getActivity().getApplication();
                    app.getFilters().setPrice(SearchListFragment.this.selectedItem.price);
                    app.getFilters().setPriceLabel(SearchListFragment.this.selectedItem.priceValue);
                    SearchListFragment.this.selectedItem.setSelectedPrice(SearchListFragment.this.selectedItem.price);
                    app.getFilters().setKeywords("Cerca Locale");

                    selectedValue = SearchListFragment.this.selectedItem.price;
                }

                if (categoryMode) {
                    YouGoTourApplication app = (YouGoTourApplication) SearchListFragment.this.getActivity().getApplication();
                    app.getFilters().setCategory(SearchListFragment.this.selectedItem.category);
                    app.getFilters().setTypeLabel(SearchListFragment.this.selectedItem.type);
                    // These keywords are overwritten below by "Cerca Locale". The row's own type
                    // survives only on the item, through setSelectedType.
                    app.getFilters().setKeywords(SearchListFragment.this.selectedItem.type);

                    SearchListFragment.this.selectedItem.setSelectedCategory(SearchListFragment.this.selectedItem.category);
                    SearchListFragment.this.selectedItem.setSelectedType(SearchListFragment.this.selectedItem.type);

                    app.getFilters().setKeywords("Cerca Locale");

                    // selectedValue takes the category, so the OK bundle carries it as
                    // ItemSelected.
                    selectedValue = SearchListFragment.this.selectedItem.category;
                }
            }
        });

        okButton = (Button) mainView.findViewById(R.id.buttonOK);

        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no row was tapped, ItemSelected and SearchListModel are both null.
                Bundle bundle = new Bundle();
                bundle.putString("ItemSelected", selectedValue);
                bundle.putSerializable("SearchListModel", SearchListFragment.this.selectedItem);
                bundle.putBoolean("IsDistance", distanceMode);
                // Category mode has no flag of its own in the bundle; it shows up as IsDistance
                // and IsPrice both false.
                bundle.putBoolean("IsPrice", priceMode);


                SearchFoodFragment searchFood = new SearchFoodFragment();
                searchFood.setArguments(bundle);
                // The replacement is put on the back stack, so back returns to this list.
                SearchListFragment.this.replaceFragment(R.id.fragment_container, searchFood, true);
            }
        });

        return mainView;
    }


    /**
     * All three tasks share one flow: onPreExecute shows a progress dialog, doInBackground fetches
     * into the outer results field, onPostExecute dismisses the dialog and rebuilds the adapter on
     * the UI thread. The String result is always null and never read.
     */
    private class PriceLoadTask extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private Activity activity;

        public PriceLoadTask(Activity activity, Context context) {
            this.activity = activity;
            // The dialog is built from getActivity(), not the activity argument; the context
            // argument is ignored.
            this.progressDialog = new ProgressDialog(getActivity());
        }


        @Override
        protected String doInBackground(String... params) {
            return loadPrices(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Loading...");
            this.progressDialog.show();
        }

        protected String loadPrices(String... params) {
            ApiClient client;
            // Any exception is printed and swallowed, so the list is still rebuilt from whatever
            // results held before, at first an empty list.
            try {
                client = new ApiClient();
                results = client.getPrices();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showResults(String result) {
            // The isShowing check avoids dismissing a dialog that is already closed.
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // A new adapter is made on each load, bound to the results object the fetch just
            // returned.
            adapter = new CellAdapter(activity, results);

            listView.setVerticalScrollBarEnabled(true);
            listView.setAdapter(adapter);
        }
    }

    /**
     * Same flow as PriceLoadTask, fetching distances instead of prices.
     */
    private class DistanceLoadTask extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private Activity activity;

        public DistanceLoadTask(Activity activity, Context context) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(getActivity());
        }


        @Override
        protected String doInBackground(String... params) {
            return loadDistances(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Loading...");
            this.progressDialog.show();
        }

        protected String loadDistances(String... params) {


            ApiClient client;
            try {
                client = new ApiClient();

                // A thrown exception skips this assignment and keeps the old results.
                results = client.getDistances();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void showResults(String result) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // Runs on the UI thread after the fetch, so touching the ListView here is allowed.
            adapter = new CellAdapter(activity, results);
            listView.setVerticalScrollBarEnabled(true);
            listView.setAdapter(adapter);

        }
    }

    /**
     * Same flow again, fetching categories.
     */
    private class CategoryLoadTask extends AsyncTask<String, String, String> {

        private ProgressDialog progressDialog;
        private Activity activity;

        public CategoryLoadTask(Activity activity, Context context) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(getActivity());
        }


        @Override
        protected String doInBackground(String... params) {

            return loadCategories(params);
        }

        @Override
        protected void onPostExecute(String result) {
            showResults(result);
        }

        @Override
        protected void onPreExecute() {
            this.progressDialog.setMessage("Loading...");
            this.progressDialog.show();
        }

        protected String loadCategories(String... params) {
            ApiClient client;
            try {
                client = new ApiClient();
                // As in the other tasks, a failure leaves results untouched and the list shows the
                // old or empty contents.
                results = client.getCategories();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showResults(String result) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }

            // The adapter is built with the activity passed to the constructor, while the progress
            // dialog used getActivity().
            adapter = new CellAdapter(activity, results);


            listView.setVerticalScrollBarEnabled(true);
            // Setting the adapter replaces the list contents, so the list shows the results of
            // whichever task ran this last.
            listView.setAdapter(adapter);

        }
    }
}
