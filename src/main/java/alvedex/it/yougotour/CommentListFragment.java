package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import alvedex.it.yougotour.adapter.CommentsAdapter;
import alvedex.it.yougotour.model.Comment;
import alvedex.it.yougotour.util.ApiClient;

/**
 * Fragment che consente la visualizzazione dei commenti/recensioni ad un
 * esercente selezionato.
 * 
 */
public class CommentListFragment extends BaseNavigationFragment {

	/** The place id */
	String placeId;
	/** Whether the user's own comments are shown */
	boolean isProfile = false;

	/** The list of comments */
	ArrayList<Comment> comments;
	/** The adapter of the comments */
	CommentsAdapter commentsAdapter;
	/** The comments list */
	ListView commentsList;

	/**
	 * Azioni da effettuare al caricamento del fragment
	 * 
	 * @param savedInstanceState
	 *            eventuale stato precedente salvato dal fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_comments, container, false);
		setHomeEnabled(false);

		((AppCompatActivity) getActivity())
				.getSupportActionBar().setTitle(YouGoTourApplication.merchantName);

		// The place id is copied once here; later changes to the global selection do not reach
		// this fragment.
		placeId = YouGoTourApplication.defaultShopId;

		commentsList = (ListView) view.findViewById(R.id.listResult);

		// Place comments load only when neither the global fromProfile flag nor ISPROFILO is set;
		// either one switches to the user's own comments.
		Bundle args = getArguments();

		// if it is set
		if (args != null) {
			// getBoolean gives false when ISPROFILO is absent. When it is true, the title replaces
			// the place name set above.
			isProfile = args.getBoolean("ISPROFILO");
			if (isProfile)
				((AppCompatActivity) getActivity())
						.getSupportActionBar().setTitle("Le mie recensioni");
		}

		// if from other fragment --> read all place comments
		if (!YouGoTourApplication.fromProfile && !isProfile) {
			// if the device is connected
			if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext()))
				new CommentListTask(getActivity(), getActivity().getApplicationContext())
						.execute("");
			else
				showMessage(getActivity(), getString(R.string.attenzione),
						getString(R.string.msgUploadKo));
		}

		// if from profile --> read only your comments
		else {
			// if the device is connected
			if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext()))
				new OwnCommentListTask(getActivity(), getActivity().getApplicationContext())
						.execute("");
			else
				showMessage(getActivity(), getString(R.string.attenzione),
						getString(R.string.msgUploadKo));

		}
		return view;
	}

	/**
	 * Method that show an alert dialog.
	 * 
	 * @param activity
	 *            the current visual context
	 * @param title
	 *            the message title
	 * @param text
	 *            the message text
	 */
	private void showMessage(Activity activity, String title, String text) {
		// The arguments are copied into final locals so the anonymous Runnable can capture them,
		// and the alert is posted to the UI thread.
		final String localTitle = title;
		final String localText = text;

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showAlert(getActivity(), localTitle, localText);
			}
		});
	}

	/**
	 * Background task per la lettura di tutti i commenti esistenti nel locale
	 * selezionato.
	 * 
	 */
	private class CommentListTask extends
	AsyncTask<String, Void, String> {

		// the progress bar
		private ProgressDialog progressDialog;
		// the current visual context
		private Activity activity;

		/**
		 * Instantiates a new comments page load task.
		 * 
		 * @param activity
		 *            the current visual context.
		 * @param applicationContext
		 *            the application context.
		 */
		public CommentListTask(Activity activity, Context applicationContext) {
			this.activity = activity;
			// The dialog is built on getActivity(), so the task must be created while the fragment
			// is attached.
			progressDialog = new ProgressDialog(getActivity());
		}

		/**
		 * Metodo eseguito in background che si occupa di recuperare la lista
		 * dei commenti fatti al locale selezionato.
		 */
		protected String loadComments(String... params) {

			try {
				final ApiClient client = new ApiClient();
				// comments and commentsAdapter are shared with OwnCommentListTask. Only one of the
				// two tasks is started per view creation, so they do not overwrite each other
				// here.
				comments = client
						.getLocaleComments(placeId);
			} catch (final Exception e) {
				// After a failure comments keeps its previous value, which is null on a first
				// load, and showComments builds the adapter on it.
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Method that is executed after loading.
		 * 
		 * @param loadResult
		 *            the background result
		 */
		protected void showComments(String loadResult) {

			// dismiss the progress bar
			if (progressDialog.isShowing()) {
				// This runs on the UI thread once loading ends, whether or not it succeeded.
				progressDialog.dismiss();
			}

			commentsAdapter = new CommentsAdapter(
					activity, comments);
			commentsList.setVerticalScrollBarEnabled(true);
			commentsList.setAdapter(commentsAdapter);
		}

		/**
		 * Method that is executed before the background task.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		/**
		 * Implementation of DoInBackground.
		 */
		@Override
		protected String doInBackground(String... urls) {
			return loadComments(urls);
		}

		/**
		 * Implementation of onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			showComments(result);
		}
	}

	/**
	 * Background task per la lettura dei commenti propri (profilo).
	 */
	private class OwnCommentListTask extends
	AsyncTask<String, Void, String> {

		// the progress bar
		private ProgressDialog progressDialog;
		// the current visual context
		private Activity activity;

		/**
		 * Instantiates a new comments page load task.
		 * 
		 * @param activity
		 *            the current visual context.
		 * @param applicationContext
		 *            the application context.
		 */
		public OwnCommentListTask(Activity activity, Context applicationContext) {
			this.activity = activity;
			// The dialog is built on getActivity(), so the task must be created while the fragment
			// is attached.
			progressDialog = new ProgressDialog(getActivity());
		}

		/**
		 * Metodo eseguito in background che si occupa di recuperare la lista
		 * dei commenti fatti dall'utente.
		 */
		protected String loadOwnComments(String... params) {

			try {
				final ApiClient client = new ApiClient();
				// This uses the global current user id as last assigned elsewhere, not a
				// preference read in this fragment.
				// Only a successful call replaces comments; after a failure the adapter below is
				// built on the previous list.
				comments = client
						.getUserComments(YouGoTourApplication.userId);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Method that is executed after loading.
		 * 
		 * @param loadResult
		 *            the background result
		 */
		protected void showOwnComments(String loadResult) {

			// dismiss the progress bar
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Every load builds a new adapter, replacing the earlier one.
			commentsAdapter = new CommentsAdapter(
					activity, comments);
			commentsList.setVerticalScrollBarEnabled(true);
			commentsList.setAdapter(commentsAdapter);
		}

		/**
		 * Method that is executed before the background task.
		 */
		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		/**
		 * Implementation DoInBackground.
		 */
		@Override
		protected String doInBackground(String... urls) {
			return loadOwnComments(urls);
		}

		/**
		 * Implementation onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			showOwnComments(result);
		}
	}

}
