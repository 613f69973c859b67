package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import alvedex.it.yougotour.adapter.ForumListAdapter;
import alvedex.it.yougotour.adapter.HomeEventAdapter;
import alvedex.it.yougotour.model.HomeData;
import alvedex.it.yougotour.util.ClientBuilder;
import alvedex.it.yougotour.util.ApiClient;

/**
 * 
 * Fragment della pagina Home che mostra varie funzionalità legate ad alcune
 * sezioni del sito web di YouGoTour.
 * 
 */
public class HomeFragment extends BaseNavigationFragment {

	/** The user id */
	String userId = "";
	/** The latitude */
	String latitude;
	/** The longitude */
	String longitude;
	/** The homepage data object */
	HomeData data;
	
	/** The welcome text view */
	TextView welcomeText;
	/** The activities number near text view */
	TextView nearbyCountText;
	/** The search home-page link button */
	RelativeLayout searchLayout;
	/** The food home-page link button */
	RelativeLayout foodLayout;
	/** The events home-page link button */
	RelativeLayout eventsLayout;
	/** The community home-page link button */
	RelativeLayout communityLayout;
	/** The list of events */
	ListView eventsList;
	/** The list of forum */
	ListView forumList;
	/** The image view where is placed the cover image */
	ImageView coverImage;

	/**
	 * Creates a new instance of the fragment
	 */
	public static Fragment newInstance() {
		// Each call returns a fresh fragment with no arguments.
		return new HomeFragment();
	}

	/**
	 * Show an alert dialog window.
	 * 
	 * @param activity
	 *            the current visual context
	 * @param title
	 *            the alert dialog title
	 * @param text
	 *            the alert dialog text
	 */
	private void showMessage(Activity activity, String title, String text) {
		// The arguments are copied into final locals so the anonymous Runnable can capture them.
		final String localTitle = title;
		final String localText = text;

		// The alert is posted through runOnUiThread so it can be requested from any thread. On the
		// UI thread it runs at once.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showAlert(getActivity(), localTitle, localText);
			}
		});
	}

	/**
	 * Used to open the fragment with its view with a given UI layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		/* The fragment view */
		View layout = inflater.inflate(R.layout.homepage, container, false);
		setHomeEnabled(true);
		setHasOptionsMenu(true);
		((AppCompatActivity) getActivity())
				.getSupportActionBar().setTitle(getResources().getString(R.string.hpTitle));

		// get the preferences for the current user
		userId = getActivity()
				.getSharedPreferences("YouGoTourPreference",
						Context.MODE_PRIVATE).getString("idUtente", "");

		YouGoTourApplication.userId = new ClientBuilder()
				.with(getActivity().getApplicationContext()).getUserId();

		// initialization
		welcomeText = (TextView) layout.findViewById(R.id.txtBenvenuto);
		nearbyCountText = (TextView) layout
				.findViewById(R.id.txtTotAttivitaVicine);
		searchLayout = (RelativeLayout) layout.findViewById(R.id.rl2);
		foodLayout = (RelativeLayout) layout.findViewById(R.id.rl4);
		eventsLayout = (RelativeLayout) layout.findViewById(R.id.rl7);
		communityLayout = (RelativeLayout) layout.findViewById(R.id.rl10);
		eventsList = (ListView) layout.findViewById(R.id.listEvents);
		forumList = (ListView) layout.findViewById(R.id.listForum);
		coverImage = (ImageView) layout.findViewById(R.id.imgCopertina);

		// listener on search layout
		searchLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Search list fragment */
				Fragment fragment = new ResultListFragment();
				// latitude and longitude are passed as they stand. They are null until
				// LocationTask has stored a value, and "0.0" when the device had no last known
				// fix.
				Bundle args = new Bundle();
				args.putBoolean("isFromHomepage", true);
				args.putString("latitudine", latitude);
				args.putString("longitudine", longitude);
				fragment.setArguments(args);

				popAllBackStack();
				replaceFragment(R.id.fragment_container, fragment, true,
						"fragmentResultSearch");
			}
		});

		// listener on search food layout
		foodLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Search food fragment */
				Fragment fragment = new SearchFoodFragment();

				popAllBackStack();
				replaceFragment(R.id.fragment_container, fragment, true,
						"fragmentSearchFood");
			}
		});

		// listener on events layout
		eventsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Events list fragment */
				YouGoTourApplication.loadAllEvents = true;
				Fragment fragment = new EventListFragment();

				popAllBackStack();
				replaceFragment(R.id.fragment_container, fragment, true,
						"fragmentListEventi");
			}
		});

		// listener on community layout
		communityLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/* Community list fragment */
				Fragment fragment = new ForumFragment();

				popAllBackStack();
				replaceFragment(R.id.fragment_container, fragment, true,
						"fragmentCommunity");
			}
		});
		
		//if the device is connected 
		if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext()))
			new LocationTask(getActivity(), getActivity().getApplicationContext()).execute("");
		else
			showMessage(getActivity(), getString(R.string.attenzione),
					getString(R.string.msgUploadKo));

		// if the device is connected
		if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
			// invoke web service to read or write data
			new HomeLoadTask(getActivity(), getActivity().getApplicationContext())
					.execute("");
		} else
			showMessage(getActivity(), getString(R.string.attenzione),
					getString(R.string.msgUploadKo));

		// not clickable list
		eventsList.setClickable(false);
		forumList.setClickable(false);
		return layout;
	}

	/**
	 * 
	 * Background task to download HomePage data.
	 * 
	 */
	private class HomeLoadTask extends
			AsyncTask<String, Void, String> {

		// the progress bar
		private ProgressDialog progressDialog;
		// the current visual context
		private Activity activity;

		/**
		 * 
		 * Instantiates a new home page load task.
		 * 
		 * @param activity
		 *            the current visual context.
		 * @param applicationContext
		 *            the current application context.
		 */
		public HomeLoadTask(Activity activity, Context applicationContext) {
			this.activity = activity;
			// The dialog is built on getActivity(), not on the activity argument, so the task must
			// be created while the fragment is attached.
			progressDialog = new ProgressDialog(getActivity());
		}

		/**
		 * Method that is executed in background and that takes the HomePage
		 * data.
		 * 
		 * @param params
		 *            the task parameters (not used)
		 */
		protected String loadHomeData(String... params) {
			try {
				final ApiClient client = new ApiClient();
				// This reads the latitude and longitude fields that LocationTask writes;
				// onCreateView starts that task before this one.
				// Only a successful call replaces data. On any exception the previous value stays,
				// which is null on a first load, and updateHomeViews then only closes the dialog.
				data = client.getHomepage(latitude,
						longitude, userId);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			// The result is always null; the loaded page reaches the UI through the data field.
			return null;
		}

		/**
		 * Method that is executed after loading.
		 * 
		 * @param loadResult
		 *            the background result
		 */
		protected void updateHomeViews(String loadResult) {
			// dismiss the progress bar
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// This runs on the UI thread after doInBackground, so the views may be changed here,
			// unless the user has left the screen and the fragment is detached.
			if (data != null && getActivity() != null) {
				// if homepage image is not empty
				if (data.getImageUrl() != null) {
					// HomePage image
					final HomeImageTask imageTask = new HomeImageTask(coverImage);
					// The cover bitmap loads in its own task. The link listener below is attached
					// whether or not that download succeeds.
					imageTask.execute(data.getImageUrl());
					// A listener is attached only for a non-empty link, so with an empty link the
					// cover ignores taps.
					if (!data.getLinkUrl().equals("")) {						
						// listener on cover image to open the related link
						coverImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(v.getContext(), WebViewActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								// The link is read from data when the user taps, not when the
								// listener is attached.
								intent.setData(Uri.parse(data.getLinkUrl()));
								startActivity(intent);
							}
						});
					}
				}

				// homepage text
				welcomeText.setText(getString(R.string.ciao) + " "
						+ data.getUserName() + "," + getString(R.string.ciao2));
				// The count is joined with a space; for example, 12 gives "12 " followed by the
				// attivitavicine string.
				nearbyCountText.setText(data.getNearbyCount() + " "
						+ getString(R.string.attivitavicine));

				// if the events list is not empty
				if (data.getEvents() != null) {
					// Events list
					final HomeEventAdapter eventAdapter = new HomeEventAdapter(getActivity(), data
							.getEvents());
					// A null events list leaves any earlier adapter in place.
					eventsList.setVerticalScrollBarEnabled(true);
					eventsList.setAdapter(eventAdapter);
				}

				// if the forum list is not empty
				if (data.getForumPosts() != null) {
					// Forum list
					final ForumListAdapter forumAdapter = new ForumListAdapter(getActivity(), data
							.getForumPosts());
					// A null forum list leaves any earlier adapter in place.
					forumList.setVerticalScrollBarEnabled(true);
					forumList.setAdapter(forumAdapter);
				}

				// if there are new incoming messages
				if (data.hasNewChats()
						&& !YouGoTourApplication.chatListOpenedFromDialog
						&& !YouGoTourApplication.chatDialogSuppressed) {
					//Alert dialog
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					// set a title
					builder.setTitle("Info");
					// set a description
					builder.setMessage(getActivity().getResources()
							.getString(R.string.newChat));

					// set "OK" button
					// go to chat list list
					builder.setPositiveButton("LEGGI ORA",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// While this flag stays true, later home loads skip the
									// new-chat dialog.
									YouGoTourApplication.chatListOpenedFromDialog = true;
									Fragment fragment = new ChatListFragment();
									popAllBackStack();
									replaceFragment(R.id.fragment_container,
											fragment, true, "fragmentListChat");
								}
							});

					// set "DOPO" button
					// close the dialog
					builder.setNegativeButton("DOPO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// DOPO changes no flag, so the dialog is offered again on the
									// next home load that reports new chats.
									dialog.cancel();
								}
							});

					final AlertDialog dialog = builder.create();

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							dialog.show();
						}
					});
					dialog.show();
				}
				
			}
		}

		/**
		 * Method that is executed before the background task.
		 */
		@Override
		protected void onPreExecute() {
			// Create progress bar
			progressDialog.setMessage("Loading...");
			// The dialog is shown on the UI thread before doInBackground starts. It is closed in
			// updateHomeViews only if it is still showing.
			progressDialog.show();
		}

		/**
		 * Implementation DoInBackground.
		 */
		@Override
		protected String doInBackground(String... urls) {
			// urls holds the single empty string passed to execute and is ignored.
			return loadHomeData(urls);
		}

		/**
		 * Implementation onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			updateHomeViews(result);
		}

	}

	/**
	 * 
	 * Background task to fetch the current user location.
	 * 
	 */
	private class LocationTask extends
			AsyncTask<String, Void, String> {

		// the progress bar
		private ProgressDialog progressDialog;
		// the current visual context
		private Activity activity;

		/**
		 * Instantiates a new location task.
		 * 
		 * @param activity
		 *            the current visual context.
		 * @param applicationContext
		 *            the application context.
		 */
		public LocationTask(Activity activity, Context applicationContext) {
			this.activity = activity;
			// The dialog is built on getActivity(), so the task must be created while the fragment
			// is attached.
			progressDialog = new ProgressDialog(getActivity());
		}

		/**
		 * Method that is executed in background and that takes the last known
		 * location.
		 * 
		 * @param params
		 *            the task parameters (not used)
		 */
		protected String fetchLocation(String... params) {
			try {

				// Get the location manager
				LocationManager locationManager = (LocationManager) getActivity()
						.getApplication().getSystemService(
								Context.LOCATION_SERVICE);

				/* Location listener (never registered) */
				LocationListener locationListener = new LocationListener() {
					public void onLocationChanged(Location location) {
						location.getLongitude();
						location.getLatitude();
					}

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onProviderDisabled(String provider) {
					}
				};

				// Only the network provider's cached fix is read and no update is requested, so
				// this returns at once with whatever fix the system holds, or null.
				Location myLocation = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				if (myLocation != null) {
					// set the longitude value
					longitude = Location.convert(myLocation.getLongitude(),
							Location.FORMAT_DEGREES);
					// set the latitude value
					latitude = Location.convert(myLocation.getLatitude(),
							Location.FORMAT_DEGREES);

					// Location.convert formats with the default locale, which can produce a
					// decimal comma; for example, "9,1859" becomes "9.1859".
					longitude = longitude.replaceAll(",", ".");
					latitude = latitude.replaceAll(",", ".");

				} else {
					// With no last known fix, both coordinates become "0.0".
					latitude = Double.toString(0);
					longitude = Double.toString(0);
				}

			} catch (final Exception e) {
				// On an exception, such as a SecurityException when location permission is
				// missing, latitude and longitude keep their earlier values, which are null on a
				// first run.
				e.printStackTrace();
			}
			return null;

		}

		/**
		 * Method that is executed after the location is fetched.
		 * 
		 * @param s
		 *            After execution a string output is returned.
		 */
		protected void dismissDialog(String s) {
			// dismiss the progress bar
			if (progressDialog.isShowing()) {
				// The string result is always null and unused; only the dialog is closed.
				progressDialog.dismiss();
			}
		}

		/**
		 * Method that is executed before the location loading.
		 */
		@Override
		protected void onPreExecute() {
			// Create progress bar
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		/**
		 * Implementation DoInBackground.
		 */
		@Override
		protected String doInBackground(String... urls) {
			return fetchLocation(urls);
		}

		/**
		 * Implementation onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			dismissDialog(result);
		}
	}

	/**
	 * Async task per il caricamento dell'immagine di copertina
	 */
	private class HomeImageTask extends
	AsyncTask<String, Void, Bitmap> {

		ImageView imageView = null;
		
		public HomeImageTask(ImageView imageView) {
			this.imageView = imageView;
		}
		
		/**
		 * Method that is executed in background and that takes the image.
		 */
		protected Bitmap loadBitmap(String... params) {
			Bitmap bitmap = null;
			// Only the first parameter is read; execute passes the cover image URL.
			String param = params[0];

			try {

				URL url = new URL(param);
				// decodeStream returns null for data it cannot decode, and on any exception bitmap
				// also stays null.
				InputStream in = url.openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
			return bitmap;
		}

		/**
		 * Method that is executed after the image is loaded.
		 * 
		 * @param bitmap The HomePage remote image.
		 */
		protected void showBitmap(Bitmap bitmap) {
			
			// A null bitmap clears the image view.
			imageView.setImageBitmap(bitmap);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			return loadBitmap(urls);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			showBitmap(bitmap);
		}
	}
}
