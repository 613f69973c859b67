/*
 * Shows a list of places (Merchant objects) fetched in the background and bound to a
 * ResultsAdapter; tapping a row opens PlaceFragment and the floating button opens ReportFragment.
 * onCreateView decides which loads to start. LastLocationTask fills the shared latitude and
 * longitude fields from the last network location. SearchResultsTask searches with the filters
 * kept in YouGoTourApplication, or with coordinates passed as arguments. NearbyLoadTask loads
 * voted places when the application's showVotedLocali flag is set. Each task replaces the shared
 * results field on its background thread, and onPostExecute then shows either the list or an empty
 * state on the UI thread.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.AdapterView;

import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

import alvedex.it.yougotour.adapter.ResultsAdapter;
import alvedex.it.yougotour.model.Merchant;
import alvedex.it.yougotour.util.ApiClient;

public class ResultListFragment extends Fragment {
	/**
	 * Coordinates as decimal-degree strings, filled from the arguments or by LastLocationTask and
	 * sent to ApiClient by both search tasks.
	 */
	String latitude;
	String longitude;
	/**
	 * Search radius sent to searchLocali: "5" for homepage launches, otherwise read from the
	 * filters, and blanked for a keyword search.
	 */
	String distance;
	ListView resultList;
	/**
	 * Holds the last loaded places; doInBackground of each task replaces it, and it can become
	 * null on a failed request, which displayResults turns into an empty list.
	 */
	ArrayList<Merchant> results = new ArrayList<Merchant>();
	ResultsAdapter adapter;
	private Activity act;
	FloatingActionButton addLocaleButton;
	/**
	 * True when the arguments carry isFromHomepage; the search then uses the passed coordinates
	 * with no filters, and the filter-based search at the end of onCreateView is skipped.
	 */
	boolean fromHomepage = false;
	String userId;

	/**
	 * Pops, by id and inclusively, each back stack entry counted before the loop starts.
	 */
	private void clearBackStack() {
		FragmentManager manager = getFragmentManager();
		int count = getFragmentManager().getBackStackEntryCount();
		for (int i = 0; i < count; i++) {
			manager.popBackStack(getFragmentManager().getBackStackEntryAt(i).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	/**
	 * Swaps the fragment in container contId; with addToStack the transaction goes on the back
	 * stack, so Back returns to the fragment it replaced.
	 */
	private void replaceFragment(int contId, Fragment fragment, boolean addToStack, String tag) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(contId, fragment, tag);

		if (addToStack) {
			transaction.addToBackStack(null);
		}

		transaction.commit();
	}

	/**
	 * Posts AppUtils.showAlert to the UI thread, so it can be called from background code; the
	 * alert is shown on getActivity().
	 */
	private void showAlert(final Activity act, final String title, final String msg) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AppUtils.showAlert(getActivity(), title, msg);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.result_list, container, false);
		resultList = (ListView) view.findViewById(R.id.listResult);
		addLocaleButton = (FloatingActionButton) view.findViewById(R.id.buttonAddLocale);
		// Ties the button's showing and hiding to the list's scrolling.
		addLocaleButton.attachToListView(resultList);

		addLocaleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				ReportFragment fragment = new ReportFragment();

				// Earlier back stack entries are popped first, then the report screen is pushed as
				// a new entry.
				clearBackStack();
				replaceFragment(R.id.fragment_container, fragment,
						true, "fragmentAddLocale");
			}
		});

		// The user id is read from private preferences, "" when none is stored, and is sent with
		// every request below.
		SharedPreferences pref = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
		userId = pref.getString("idUtente", "");
		// Resets the shared merchant name, which other screens put into their titles.
		YouGoTourApplication.merchantName = "";
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("YouGoTour");
		act = getActivity();

		Bundle extras = getArguments();
		if (extras != null) {
			fromHomepage = extras.getBoolean("isFromHomepage", false);
			if (fromHomepage) {
				latitude = extras.getString("latitudine", "");
				longitude = extras.getString("longitudine", "");
				// Homepage searches use a fixed radius of "5" with the argument coordinates;
				// category, price and keywords stay empty in SearchResultsTask.
				distance = "5";
				try {
					if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
						new SearchResultsTask(getActivity(), getActivity()
								.getApplicationContext()).execute("");

					} else {
						showAlert(
								getActivity(),
								getString(R.string.attenzione),
								getString(R.string.msgUploadKo));
					}
				} catch (Exception e) {
					showAlert(getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
				}

			}
		}

		// Started on every path where the network is available. execute() queues tasks on
		// AsyncTask's default serial executor, so in the filter branch below the location is read
		// before the search runs; on the homepage path the search was queued first and uses the
		// argument coordinates.
		if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

			new LastLocationTask(getActivity(), getActivity()
					.getApplicationContext()).execute("");

		} else {
			showAlert(getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
		}

		// Voted-places mode is a one-shot flag, cleared here so the next visit falls back to a
		// normal search; the title becomes the drawer menu entry at index 3.
		if (YouGoTourApplication.showVotedLocali) {
			try {
				if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

					YouGoTourApplication.merchantName = "";

					Resources res = getResources();
					String[] menuTitles = res.getStringArray(R.array.navDrawerMenu);

					((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(menuTitles[3]);
					YouGoTourApplication.showVotedLocali = false;

					new NearbyLoadTask(getActivity(), getActivity()
							.getApplicationContext()).execute("");
				} else {
					showAlert(getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
				}
			} catch (Exception e) {
				showAlert(getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
			}

		} else if (!fromHomepage) {
			try {
				if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {

					new SearchResultsTask(getActivity(), getActivity()
							.getApplicationContext()).execute("");

				} else {
					showAlert(
							getActivity(),
							getString(R.string.attenzione),
							getString(R.string.msgUploadKo));
				}
			} catch (Exception e) {
				showAlert(getActivity(), getString(R.string.attenzione), getString(R.string.msgUploadKo));
			}
		}

		resultList.setClickable(false);

		// A tap on a row opens that place's page, as on the favourites list.
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Rows are Merchant items from the adapter; the id goes as a string under
				// IDESERCENTE and the name under NAME, the same keys ReviewFragment's cancel
				// button uses to reopen a place.
				Merchant place = (Merchant) parent.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				bundle.putString("IDESERCENTE", String.valueOf(place.getId()));
				bundle.putString("NAME", place.getName());
				PlaceFragment placeFragment = new PlaceFragment();
				placeFragment.setArguments(bundle);
				replaceFragment(R.id.fragment_container, placeFragment, true, "fragmentSchedaEsercente");
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	// Loads the voted locali
	private class NearbyLoadTask extends AsyncTask<String, String, String> {

		/**
		 * Activity captured at construction; displayResults uses it for the adapter and the alert.
		 */
		private Activity activity;
		private ProgressDialog progressDialog;

		public NearbyLoadTask(Activity act, Context applicationContext) {
			super();
			this.activity = act;
			// Shown in onPreExecute and dismissed in displayResults.
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				ApiClient client = new ApiClient();
				// Page "1" with up to "100" items. A failed request gives null; on an exception,
				// results keeps its previous list.
				results = client.getVotedLocali(latitude, longitude, "1", "100", userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The return value is unused; the data travels through the results field.
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String args) {

			displayResults(args);
		}

		protected void displayResults(String args) {
			// Dismissed first, so it closes on success, empty result and failure alike.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// A failed request gives no list: the user is told, and the list shows as empty.
			if (results == null) {
				results = new ArrayList<Merchant>();
				AppUtils.showAlert(activity, activity.getString(R.string.attenzione), activity.getString(R.string.msgUploadKo));
			}

			// Zero places hides the list but keeps the add button visible, so the user can still
			// report a new place.
			if (results.size() > 0) {
				// Set the adapter only if there is at least one record
				adapter = new ResultsAdapter(activity, results);
				resultList.setVerticalScrollBarEnabled(true);
				resultList.setAdapter(adapter);
				resultList.setVisibility(View.VISIBLE);
				addLocaleButton.setVisibility(View.VISIBLE);
			}

			else {

				resultList.setVisibility(View.GONE);
				addLocaleButton.setVisibility(View.VISIBLE);
			}
		}

	}

	private class SearchResultsTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;

		public SearchResultsTask(Activity act, Context applicationContext) {
			super();
			// Overwrites the fragment's act field; displayResults falls back to it when
			// getActivity() returns null.
			ResultListFragment.this.act = act;
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				ApiClient client = new ApiClient();

				// Defaults used as they stand by a homepage search: no category, price or
				// keywords, start index "0", page size "100".
				String category = "";
				String price = "";
				String keywords = "";
				String indexList = "0";
				String pageSize = "100";

				if (!fromHomepage) {

					// Read all filter values from Application.
					YouGoTourApplication application = (YouGoTourApplication) getActivity()
							.getApplication();
					distance = (application.getFilters()
							.getDistance());

					category = (application.getFilters()
							.getCategory());

					price = (application.getFilters()
							.getPrice());

					// Keywords typed into the search box win once: useSearchKeywords is cleared
					// after reading, so the next search uses the stored filter keywords instead.
					if (YouGoTourApplication.useSearchKeywords) {
						keywords = YouGoTourApplication.searchKeywords;
						YouGoTourApplication.useSearchKeywords = false;
					}

					else {
						YouGoTourApplication.useSearchKeywords = false;
						keywords = application.getFilters()
								.getKeywords();
					}

					// A null keyword value is normalised to "" here and in the shared field, so
					// the checks below never see null.
					if (keywords == null) {
						keywords = "";
						YouGoTourApplication.searchKeywords = "";
					}

					// Evitare che mostri "Cerca un locale"
					if (keywords != null
							&& !keywords.equals("")
							&& !keywords.equals(getString(R.string.findLocal))) {
						/*
						 * If text is present in keywords box use it, else use
						 * filters
						 */
						distance = "";
						// A keyword search drops radius and category and sets price to "0", the
						// value the check below treats as unset, so only the keywords and position
						// narrow the results.
						category = "";
						price = "0";
						YouGoTourApplication.searchKeywords = keywords;
					}

					// Clears the shared keywords when a filter value is set, so keywords are sent
					// only for a keyword search.
					if (distance != "" || category != "" || price != "0")
						YouGoTourApplication.searchKeywords = "";

					results = client.searchLocali(latitude, longitude,
							distance, price, category, indexList,
							pageSize, YouGoTourApplication.searchKeywords, userId);

					// An empty result alerts with resultMsg through runOnUiThread, since this runs
					// off the UI thread. If results is null, size() throws, the catch below
					// absorbs it, and displayResults shows the failure alert.
					if (results.size() == 0) {
						getActivity()
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AppUtils.showAlert(
												getActivity(),
												getString(R.string.attenzione),
												getString(R.string.resultMsg));
									}
								});
					}
				} else {

					// Homepage search: the fixed radius and the argument coordinates, with empty
					// filters and keywords.
					results = client.searchLocali(latitude, longitude,
							distance, price, category, indexList,
							pageSize, keywords, userId);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String args) {

			displayResults(args);
		}

		protected void displayResults(String args) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A failed request gives no list: the user is told, and the list shows as empty.
			if (results == null) {
				results = new ArrayList<Merchant>();
				AppUtils.showAlert(act, act.getString(R.string.attenzione), act.getString(R.string.msgUploadKo));
			}
			if (results.size() > 0) {
				// Set the adapter only if there is at least one record

				if (getActivity() != null) {
					adapter = new ResultsAdapter(getActivity(), results);
				} else {
					adapter = new ResultsAdapter(act, results);
				}

				YouGoTourApplication application = (YouGoTourApplication) act
						.getApplication();
				// After a non-empty result, the stored filter keywords are cleared so they do not
				// carry into the next search.
				application.getFilters().setKeywords("");

				resultList.setVerticalScrollBarEnabled(true);
				resultList.setAdapter(adapter);
				resultList.setVisibility(View.VISIBLE);
				addLocaleButton.setVisibility(View.VISIBLE);
			}

			else {

				resultList.setVisibility(View.GONE);
				addLocaleButton.setVisibility(View.VISIBLE);
			}
		}

	}

	private class LastLocationTask extends AsyncTask<String, String, String> {

		private ProgressDialog progressDialog;

		public LastLocationTask(Activity act, Context applicationContext) {
			super();
			ResultListFragment.this.act = act;
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected String doInBackground(String... args) {
			try {

				LocationManager lm = (LocationManager) getActivity()
						.getApplication()
						.getSystemService(Context.LOCATION_SERVICE);

				LocationListener locationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						// Called when a new location is found by the network
						// location provider.
						double lat, longit;
						lat = location.getLatitude();
						longit = location.getLongitude();
					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onProviderDisabled(String provider) {
					}
				};

				// Only the fix cached by the network provider is read; no new fix is requested, so
				// it can be stale or null.
				Location location = lm
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (location != null) {
					// Getting longitude of the current location
					longitude = Location.convert(location.getLongitude(),
							Location.FORMAT_DEGREES);

					// Getting latitude of the current location
					latitude = Location.convert(location.getLatitude(),
							Location.FORMAT_DEGREES);

					// Location.convert formats with the default locale, which can use a comma as
					// the decimal separator; replacing it turns "45,4642" into "45.4642" for the
					// API.
					longitude = longitude.replaceAll(",", ".");
					latitude = latitude.replaceAll(",", ".");
				} else {
					// Without a cached fix, both coordinates become "0.0", and the search uses
					// that as its position.
					latitude = Double.toString(0.0);
					longitude = Double.toString(0.0);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String args) {

			hideProgress(args);
		}

		/**
		 * Only closes the dialog; the coordinates are already in the shared fields.
		 */
		protected void hideProgress(String args) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}
}
