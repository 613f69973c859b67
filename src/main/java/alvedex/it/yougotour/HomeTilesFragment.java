/*
 * Builds the home screen, loads the stored user's profile in the background and wires six tiles.
 * The user id comes from shared preferences. UserDataLoader fetches the profile into the
 * fragment's user field, then on the main thread fills the greeting, name and score and starts
 * CircleImageLoader for the avatar. Five tiles clear the back stack and replace the fragment
 * container with another screen, some first setting shared flags in YouGoTourApplication. The
 * sixth shares an app link through the system share sheet. With no network an alert is shown and
 * the header keeps its layout text.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import alvedex.it.yougotour.model.UserProfile;
import alvedex.it.yougotour.util.ApiClient;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Home screen: a greeting, the user's name, score and avatar, and tiles that each pop the whole
 * back stack before opening their screen.
 */
public class HomeTilesFragment extends BaseNavigationFragment {

	CircleImageView avatarView;
	TextView nameView;
	TextView scoreView;
	TextView greetingView;
	/**
	 * Written by UserDataLoader on its background thread and read in its onPostExecute on the main
	 * thread.
	 */
	UserProfile user;
	String userId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_search, container,
				false);

		setHomeEnabled(true);

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				"YouGoTour");

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"YouGoTourPreference", Context.MODE_PRIVATE);
		// Stays "" when no user id has been stored.
		userId = prefs.getString("idUtente", "");

		// Connection Check
		if (AppUtils.isNetworkAvailable(getActivity()
				.getApplicationContext())) {

			// Load the user's data
			UserDataLoader loader = new UserDataLoader(getActivity(), getActivity()
					.getApplicationContext());
			// onPostExecute is delivered on the main thread, which stays busy until this method
			// returns. So the view fields found below are already set when it runs.
			loader.execute("");

		} else {

			// Without a network no profile is requested, so no loader or dialog runs.
			AppUtils.showAlert(getActivity(), getString(R.string.attenzione),
					getString(R.string.resultSegnalazioneKo));
		}

		// Find components
		avatarView = (CircleImageView) rootView.findViewById(R.id.circleView);
		nameView = (TextView) rootView.findViewById(R.id.txtUserName);
		greetingView = (TextView) rootView.findViewById(R.id.txtSayHello);
		scoreView = (TextView) rootView.findViewById(R.id.homeTxtPunteggio);

		ImageView imgCerca = (ImageView) rootView.findViewById(R.id.imgCerca);
		ImageView imgEventi = (ImageView) rootView.findViewById(R.id.imgEventi);
		ImageView imgVotati = (ImageView) rootView.findViewById(R.id.imgVotati);
		ImageView imgProfilo = (ImageView) rootView
				.findViewById(R.id.imgProfilo);
		ImageView imgPreferiti = (ImageView) rootView
				.findViewById(R.id.imgPreferiti);
		ImageView imgPassaApp = (ImageView) rootView
				.findViewById(R.id.imgPassaApp);

		imgCerca.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SearchFoodFragment searchFragment = new SearchFoodFragment();
				popAllBackStack();
				replaceFragment(R.id.fragment_container, searchFragment, true,
						"fragmentSearchFood");
			}
		});

		imgEventi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Sets loadAllEvents and clears the merchantName that PlaceFragment stores, so the
				// list is not tied to a merchant opened earlier.
				YouGoTourApplication.loadAllEvents = true;
				YouGoTourApplication.merchantName = "";
				EventListFragment eventListFragment = new EventListFragment();
				popAllBackStack();
				replaceFragment(R.id.fragment_container, eventListFragment,
						true, "fragmentListEventi");
			}
		});

		imgVotati.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Nothing in this file clears this flag again.
				YouGoTourApplication.showVotedLocali = true;

				ResultListFragment resultListFragment = new ResultListFragment();
				popAllBackStack();
				replaceFragment(R.id.fragment_container, resultListFragment,
						true, "fragmentResultSearch");
			}
		});

		imgProfilo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				ProfileFragment profileFragment = new ProfileFragment();
				popAllBackStack();
				replaceFragment(R.id.fragment_container, profileFragment, true,
						"fragmentProfilo");
			}
		});

		imgPreferiti.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				SearchResultFragment searchResultFragment = new SearchResultFragment();
				popAllBackStack();
				replaceFragment(R.id.fragment_container, searchResultFragment,
						true, "fragmentListPreferiti");
			}
		});

		imgPassaApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The link is built from the stored user id, which is "" when none was saved.
				ApiClient api = new ApiClient();
				String link = api.getAppLink(userId);

				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, "YouGoTour " + link);
				shareIntent.setType("text/plain");
				// ACTION_SEND with text/plain lets the user pick any app that accepts shared text;
				// the message is the app name, a space and the link.
				startActivity(shareIntent);
			}
		});

		return rootView;
	}

	/**
	 * 
	 * Inner class to load image thumbnail from Web.
	 * 
	 */
	private class CircleImageLoader extends AsyncTask<String, Void, Bitmap> {

		/**
		 * The view the downloaded avatar is drawn into, captured when the task is created.
		 */
		CircleImageView avatarView;

		public CircleImageLoader(CircleImageView avatarView) {

			this.avatarView = avatarView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {

			Bitmap bitmap = null;
			// Only the first URL passed to execute is used.
			String imgUrl = urls[0];

			try {
				URL url = new URL(imgUrl);
				InputStream in = url.openStream();
				bitmap = BitmapFactory.decodeStream(in);
				// When the download or decode fails, bitmap stays null and showBitmap then clears
				// the avatar image.
				in.close();
			} catch (Exception e) {

				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {

			showBitmap(result);
		}

		protected void showBitmap(Bitmap result) {

			avatarView.setImageBitmap(result);
		}
	}

	/**
	 * Fetches the user profile in the background, then fills the header views behind a
	 * "Loading..." dialog.
	 */
	private class UserDataLoader extends AsyncTask<String, Void, String> {

		/**
		 * Built in the constructor, shown in onPreExecute and dismissed in onPostExecute.
		 */
		private ProgressDialog progressDialog;
		private Activity activity;

		@Override
		protected String doInBackground(String... params) {

			try {

				ApiClient api = new ApiClient();
				// Any exception here is printed, and the task still goes on to onPostExecute.
				user = api.getProfile(userId);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// The result is not used; the profile reaches the main thread through the user field.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

			// Populate the views
			if (progressDialog.isShowing()) {
				// The dialog is closed before the views are filled, so it goes away even if
				// filling them throws.
				progressDialog.dismiss();
			}

			// Image View (User Avatar)
			if (user.getAvatarUrl() != null) {
				// The avatar loads in a second task, started only after the profile has arrived.
				CircleImageLoader imageLoader = new CircleImageLoader(
						avatarView);
				imageLoader.execute(user.getAvatarUrl());
			}

			// User score
			if (!"".equals(user.getScore())) {
				// An empty score is shown as 0; any other text is shown unchanged.
				scoreView.setText(getString(R.string.homeTxtPunteggio) + " "
						+ user.getScore());
			} else {
				scoreView.setText(getString(R.string.homeTxtPunteggio) + " 0");
			}

			Date date = new Date();
			// The hour is in the device's local time zone, 0 to 23. From 18 it is evening and 13
			// to 17 is afternoon. Everything else is morning, so 12:45 (hour 12) and 02:00 both
			// give "Buongiorno".
			int hour = date.getHours();

			if (hour >= 18) {
				greetingView.setText("Buonasera");
			} else if (hour > 12 && hour < 18) {
				greetingView.setText("Buon pomeriggio");
			} else {
				greetingView.setText("Buongiorno");
			}

			if (!"".equals(user.getName())) {
				// An empty name leaves the layout's existing text in place.
				nameView.setText(user.getName());
			}

		}

		@Override
		protected void onPreExecute() {

			// onPreExecute runs on the main thread before doInBackground starts, so the dialog is
			// visible while the profile loads.
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		public UserDataLoader(Activity activity, Context applicationContext) {

			this.activity = activity;
			// The dialog is built on the fragment's activity; the activity argument is only
			// stored.
			progressDialog = new ProgressDialog(getActivity());
		}
	}
}
