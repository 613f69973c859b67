package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import alvedex.it.yougotour.adapter.ChatListAdapter;
import alvedex.it.yougotour.model.ChatMessage;
import alvedex.it.yougotour.util.ApiClient;

/**
 * Fragment che consente la visualizzazione della lista delle chat
 * utente-esercente.
 * 
 */
public class ChatListFragment extends BaseNavigationFragment {

	/** The user id */
	String userId = "";
	/** The list of chats */
	ArrayList<ChatMessage> chats;
	/** The adapter for the chats list */
	ChatListAdapter chatAdapter;
	/** The chats list */
	ListView chatList;

	/**
	 * Azioni da effettuare al caricamento del fragment
	 * 
	 * @param savedInstanceState
	 *            eventuale stato precedente salvato dal fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.list_chat, container, false);
		this.setHasOptionsMenu(true);
		this.setHomeEnabled(true);

		/* Initialization */
		YouGoTourApplication.forumFragmentOpen = false;
		// These global flags are reset every time the chat list is opened.
		YouGoTourApplication.forumEnabled = false;
		YouGoTourApplication.chatFragmentOpen = false;

		/* Set the title */
		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.chat));

		userId = getActivity()
				.getSharedPreferences("YouGoTourPreference",
						Context.MODE_PRIVATE).getString("idUtente", "");

		// The stored id is published globally. It is "" when no id has been saved.
		YouGoTourApplication.userId = userId;

		/* If the device is connected */
		if (AppUtils.isNetworkAvailable(getActivity().getApplicationContext()))
			new ChatListTask(getActivity(), getActivity().getApplicationContext()).execute("");
		else
			showMessage(getActivity(), getString(R.string.attenzione),
					getString(R.string.msgUploadKo));

		// This is assigned after the task starts but still before showChats runs, because
		// onPostExecute is queued on the main thread, which is busy in onCreateView until it
		// returns.
		chatList = (ListView) view.findViewById(R.id.listResult);

		/* Single row listener */
		chatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				view.setSelected(true);

				// The ids are read back from the row's idChat and idEsercente TextViews, so the
				// adapter must fill both for every row.
				String idChat = ((TextView) view.findViewById(R.id.idChat))
						.getText().toString();
				String idEsercente = ((TextView) view
						.findViewById(R.id.idEsercente)).getText().toString();

				Fragment fragment = new ChatFragment();
				Bundle args = new Bundle();
				args.putString("IDCHAT", idChat);
				args.putString("IDESERCENTE", idEsercente);
				args.putString("NAME", chats.get(position).getName());
				fragment.setArguments(args);

				replaceFragment(R.id.fragment_container, fragment,
						true, "fragmentChat");
			}

		});
		return view;
	}

	/**
	 * Show an alert dialog.
	 * 
	 * @param activity
	 *            the current visual context
	 * @param title
	 *            the message title
	 * @param text
	 *            the message text
	 */
	private void showMessage(Activity activity, String title, String text) {
		final String localTitle = title;
		final String localText = text;

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				AppUtils.showAlert(getActivity(), localTitle, localText);
			}
		});
	}

	/**
	 * 
	 * Background task per la lettura.
	 * 
	 */
	private class ChatListTask extends
	AsyncTask<String, Void, String> {

		// the progress bar
		private ProgressDialog progressDialog;
		// the current visual context
		private Activity activity;

		/**
		 * Instantiates a new chat list load task.
		 * 
		 * @param activity
		 *            the current visual context.
		 * @param applicationContext
		 *            the application context.
		 */
		public ChatListTask(Activity activity, Context applicationContext) {
			this.activity = activity;
			// The dialog is built on getActivity(), so the task must be created while the fragment
			// is attached.
			progressDialog = new ProgressDialog(getActivity());
		}

		/**
		 * Metodo eseguito in background che si occupa di recuperare la lista
		 * delle chat dell'utente.
		 */
		protected String loadChats(String... params) {

			try {
				final ApiClient client = new ApiClient();
				// Only a successful call replaces chats. After a failure the adapter is built on
				// the previous list, which is null on a first load.
				chats = client
						.getChats(userId);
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
		protected void showChats(String loadResult) {

			// dismiss the progress bar
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			// Every load builds a new adapter, replacing the earlier one.
			chatAdapter = new ChatListAdapter(
					getActivity(), chats);

			chatList.setVerticalScrollBarEnabled(true);
			chatList.setAdapter(chatAdapter);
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
			return loadChats(urls);
		}

		/**
		 * Implementation onPostExecute.
		 */
		@Override
		protected void onPostExecute(String result) {
			showChats(result);
		}
	}
}
