/*
 * Shows the profile of the user whose id is stored under "idUtente" in the "YouGoTourPreference"
 * shared preferences. When the network is available, onCreateView starts ProfileLoadTask, which
 * fetches a UserProfile through ApiClient in the background; its result is published only after
 * onCreateView returns, so the view fields looked up after execute are set before showProfile uses
 * them. showProfile fills the labels, starts ImageLoadTask for the avatar and wires the four
 * bottom frames to the review list, the favourites results, a share intent and the chat list.
 * Navigation goes through replaceFragment, which resumes the top fragment, replaces the container
 * and adds the change to the back stack.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import alvedex.it.yougotour.model.UserProfile;
import alvedex.it.yougotour.util.ApiClient;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class ProfileFragment extends Fragment {

	FrameLayout bottomFrame;
	FrameLayout bottomFrame1;
	FrameLayout bottomFrame2;
	FrameLayout bottomFrameChat;

	TextView userNameView;

	TextView menuBottom1Text;

	TextView menuBottom3Text;
	TextView scoreView;
	TextView registrationDateView;
	TextView favouritesCountView;
	TextView reviewsCountView;

	CircleImageView avatarView;

	TextView chatCountView;

	/**
	 * An empty string when no id is stored; used for the profile fetch, the share link and copied
	 * to YouGoTourApplication.userId before opening the review list.
	 */
	String userId;

	/**
	 * Written by fetchProfile on the background thread and read on the main thread by showProfile
	 * and by the click listeners, which see the profile as loaded at that time.
	 */
	UserProfile profile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_profilo, container,
				false);

		userId = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE)
				.getString("idUtente", "");

		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.myProfile));

		// Without a network no task starts: the layout keeps its default texts and the bottom
		// frames get no click listeners.
		if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext())) {
			// esegue la creazione del task
			ProfileLoadTask prfTask = new ProfileLoadTask(getActivity(),
					getActivity().getApplicationContext());

			// esegue un thread che va in background e chiama il sito web per
			// scaricare le informazioni relative ad
			// un profilo
			prfTask.execute(new String[] { "" });

		} else {
			AppUtils.showAlert(getActivity(),getString(R.string.attenzione), getString(R.string.attenzioneErrore));
		}

		userNameView = (TextView) rootView.findViewById(R.id.txtUserName);
		scoreView = (TextView) rootView.findViewById(R.id.txtPunteggio);
		registrationDateView = (TextView) rootView
				.findViewById(R.id.txtDataIscrizione);
		favouritesCountView = (TextView) rootView
				.findViewById(R.id.txtTotPreferiti);
		reviewsCountView = (TextView) rootView
				.findViewById(R.id.txtTotRecensioni);
		chatCountView = (TextView) rootView.findViewById(R.id.txtTotChat);

		menuBottom1Text = (TextView) rootView
				.findViewById(R.id.txtContentMenuBottom1);
		menuBottom3Text = (TextView) rootView
				.findViewById(R.id.txtContentMenuBottom3);

		avatarView = (CircleImageView) rootView.findViewById(R.id.circleView);

		bottomFrame2 = (FrameLayout) rootView
				.findViewById(R.id.frmContentBottom2);
		bottomFrame = (FrameLayout) rootView
				.findViewById(R.id.frmContentBottom);
		bottomFrame1 = (FrameLayout) rootView
				.findViewById(R.id.frmContentBottom1);
		bottomFrameChat = (FrameLayout) rootView
				.findViewById(R.id.frmContentBottomChat);

		return rootView;
	}

	/**
	 * Raw AsyncTask, so parameters and result travel as Object and are cast in each callback.
	 */
	private class ProfileLoadTask extends AsyncTask {

		private ProgressDialog progressDialog;
		private Activity activity;

		public ProfileLoadTask(Activity activity, Context context) {
			this.activity = activity;
			progressDialog = new ProgressDialog(getActivity());
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is always null; showProfile works from the profile field.
			showProfile((String) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchProfile((String[]) params);
		}

		/**
		 * Any exception is printed and swallowed, leaving profile unchanged (null on a first
		 * load), and showProfile then fills nothing.
		 */
		protected String fetchProfile(String... param) {

			try {

				ApiClient apiclient = new ApiClient();
				profile = apiclient.getProfile(userId);

			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;

		}

		protected void showProfile(String nothing) {

			if (progressDialog.isShowing())
				progressDialog.dismiss();

			// A screen left before the task ends is not filled in.
			if (profile != null && isAdded()) {
				// Empty strings leave the layout's default text in place rather than blanking it.
				if (!profile.getUserName().equals("")) {
					userNameView.setText(profile.getUserName());
				}

				if (!profile.getScore().equals(""))
					scoreView.setText(getString(R.string.punteggio) + " " + profile.getScore());

				if (!profile.getRegistrationDate().equals(""))
					registrationDateView.setText(getString(R.string.iscrittoDal) + " "
							+ profile.getRegistrationDate());

				// Counts are strings: null or "0" show "(0)", anything else is wrapped as is, e.g.
				// "12" becomes "(12)".
				if (profile.getFavouritesCount() != null && !profile.getFavouritesCount().equals("0"))
					favouritesCountView.setText("(" + profile.getFavouritesCount() + ")");
				else
					favouritesCountView.setText("(0)");

				if (profile.getReviewsCount() != null && !profile.getReviewsCount().equals("0"))
					reviewsCountView.setText("(" + profile.getReviewsCount() + ")");
				else
					reviewsCountView.setText("(0)");

				if (profile.getChatCount() != null && !profile.getChatCount().equals("0"))
					chatCountView.setText("(" + profile.getChatCount() + ")");
				else
					chatCountView.setText("(0)");

				// The avatar is downloaded by its own task so the labels appear without waiting
				// for the image.
				if (profile.getAvatarUrl() != null) {
					new ImageLoadTask(avatarView).execute(new String[] { profile.getAvatarUrl() });
				}

				bottomFrame2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// A missing or "0" review count shows an alert instead of opening an empty
						// list.
						if (profile.getReviewsCount() != null && !profile.getReviewsCount().equals("0")) {
							Fragment fragComment = new CommentListFragment();

							// passo l'id dell'utente a YouGoTourApplication
							YouGoTourApplication.userId = userId;
							// chiama il fragment list di tutti i commenti
							Bundle args = new Bundle();
							// Marks the comment list as opened from the profile rather than from a
							// shop.
							args.putBoolean("ISPROFILO", true);
							fragComment.setArguments(args);

							replaceFragment(R.id.fragment_container,
									fragComment, true);

						} else {
							showDialogOnUiThread(getActivity(),
									getString(R.string.attenzione), getString(R.string.noCom));
						}

					}
				});

				bottomFrame.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Same check as the reviews frame, using the favourites count.
						if (profile.getFavouritesCount() != null
								&& !profile.getFavouritesCount().equals("0")) {

							SearchResultFragment fragSearchFavorite = new SearchResultFragment();

							replaceFragment(R.id.fragment_container,
									fragSearchFavorite, true);

						} else {
							showDialogOnUiThread(getActivity(),
									getString(R.string.attenzione), getString(R.string.noFav));
						}

					}
				});

				// quando clicco su condividi mi ritorna un giro di parole che
				// rimanda alla mia applicazione
				bottomFrame1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final ApiClient service = new ApiClient();

						// genera un testo da mandare agli amici od altri

						String link = service.getAppLink(userId);

						Intent share = new Intent();
						share.setAction(Intent.ACTION_SEND);
						// The link is appended after the "YouGoTour " prefix; a null link would
						// appear as the text "null".
						share.putExtra(Intent.EXTRA_TEXT, "YouGoTour " + link);
						share.setType("text/plain");
						startActivity(share);

					}
				});

				bottomFrameChat.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ChatListFragment fragChatList = new ChatListFragment();

						replaceFragment(R.id.fragment_container,
								fragChatList, true);

					}
				});

			}

		}

	}

	// *****************Task in background****************

	private class ImageLoadTask extends AsyncTask {

		CircleImageView avatar;

		public ImageLoadTask(CircleImageView avatar) {
			this.avatar = avatar;
		}

		@Override
		protected void onPostExecute(Object result) {
			showBitmap((Bitmap) result);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return downloadBitmap((String[]) params);
		}

		protected Bitmap downloadBitmap(String... param) {
			// Only the first URL is used; further parameters are ignored.
			String url = param[0];

			try {

				InputStream in = new URL(url).openStream();
				// decodeStream returns null for data it cannot decode, and that null is passed on
				// to showBitmap.
				Bitmap bitmapImage = BitmapFactory.decodeStream(in);
				in.close();
				return bitmapImage;

			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}

			// Any download failure also yields null, so showBitmap receives null in both failure
			// cases.
			return null;
		}

		protected void showBitmap(Bitmap result) {
			avatar.setImageBitmap(result);

		}
	}

	/**
	 * Walks the fragment list from the end and calls onResume on the first non-null entry only; a
	 * null manager or an all-null list does nothing.
	 */
	private void resumeTopFragment() {

		FragmentManager fragMgr = getFragmentManager();
		/* get current top fragment */
		if (fragMgr != null) {
			List<Fragment> fragmentList = fragMgr.getFragments();
			for (int i = fragmentList.size() - 1; i >= 0; i--) {
				Fragment f = fragmentList.get(i);
				if (f != null) {
					// here's where you resume this fragment
					f.onResume();
					return;
				}
			}
		}
	}

	/**
	 * The top fragment is resumed between beginning the transaction and adding the replace;
	 * addBackStack true lets Back return to this profile.
	 */
	private void replaceFragment(int id, Fragment f, boolean addBackStack) {
		FragmentTransaction fragTransaction = getFragmentManager()
				.beginTransaction();
		resumeTopFragment();
		fragTransaction.replace(id, f);

		if (addBackStack) {
			fragTransaction.addToBackStack(null);
		}

		fragTransaction.commit();
	}

	private void showDialogOnUiThread(final Activity activity,
			final String strTitle, final String strMsg) {
		// The activity argument is not used; the alert runs on this fragment's current activity
		// through runOnUiThread, which runs it at once when called from a click listener.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showAlert(getActivity(), strTitle, strMsg);
			}
		});
	}

}
