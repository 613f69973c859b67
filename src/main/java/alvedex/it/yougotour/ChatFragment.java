/*
 * Shows one chat's messages, sends new ones and polls the server every minute while the view
 * exists. onCreateView takes the chat id, provider id and title from the arguments, reads the user
 * id from shared preferences and starts LoadMessagesTask for the first load. It also starts a
 * thread that every 60 seconds posts a RefreshMessagesTask to the main thread through handler.
 * LoadMessagesTask rebuilds the list behind a progress dialog. RefreshMessagesTask replaces the
 * list only when the server returns more messages than messageCount. Both tasks write the shared
 * messages field in the background and read it on the main thread, and onDestroyView stops the
 * polling.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import alvedex.it.yougotour.adapter.ChatAdapter;
import alvedex.it.yougotour.model.ChatMessage;
import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class ChatFragment extends BaseNavigationFragment {

    ChatAdapter adapter;
    /**
     * Replaced by each load. A load that throws leaves the previous list in place.
     */
    ArrayList<ChatMessage> messages;
    ListView messageList;
    EditText messageInput;
    /**
     * Null when no chat exists yet; the first successful send fills it with the new thread's id.
     */
    String chatId;
    String providerId;
    String userId;
    /**
     * Created with the fragment, so the refreshes posted by the polling thread run on the looper
     * of the thread that built the fragment.
     */
    Handler handler = new Handler();
    /**
     * Size of the list last shown; RefreshMessagesTask compares each fetch against it.
     */
    int messageCount = 0;
    boolean polling = false;
    Thread thread;
    String chatName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentChat = inflater.inflate(R.layout.fragment_chat, container, false);

        setHasOptionsMenu(true);
        setHomeEnabled(false);
        YouGoTourApplication.chatPending = true;
        YouGoTourApplication.showBackArrow = false;
        YouGoTourApplication.inForumThread = false;

        Bundle arguments = getArguments();

        if (arguments != null) {
            chatId = arguments.getString("IDCHAT");
            providerId = arguments.getString("IDESERCENTE");
            chatName = arguments.getString("NAME");
        }

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(chatName);

        messageList = (ListView) fragmentChat.findViewById(R.id.listResult);

        SharedPreferences preferences = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        userId = preferences.getString("idUtente", "");
        // Copied into the application, where ReportFragment builds its page address from it.
        YouGoTourApplication.userId = userId;

        // The first load runs immediately. The polling loop sleeps before its first refresh, so
        // the next fetch comes 60 seconds later.
        LoadMessagesTask loadMessages = new LoadMessagesTask(getActivity(), getActivity().getApplicationContext());
        loadMessages.execute("");

        polling = true;

        // Each pass sleeps 60000 ms and then posts one refresh. An interrupt during the sleep
        // throws, is swallowed below, and the loop goes on only if polling is still true.
        thread = new Thread(new Runnable() {
            public void run() {
                while (polling) {
                    try {
                        Thread.sleep(60000);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A null getActivity() turns polling off, and the loop stops at its next
                                // check.
                                if (getActivity() != null) {
                                    RefreshMessagesTask task = new RefreshMessagesTask(getActivity(), getActivity().getApplicationContext());
                                    task.execute("");
                                } else {
                                    polling = false;
                                    Thread.interrupted();
                                    return;
                                }
                            }
                        });
                    } catch (Exception e) {

                    }
                }
            }
        });

        thread.start();

        ImageView imgSend = (ImageView) fragmentChat.findViewById(R.id.imgSend);
        messageInput = (EditText) fragmentChat.findViewById(R.id.etChat);

        //Closing the soft keyboard
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden when the screen opens, so the message list is not covered at
        // first.
        inputMethodManager.hideSoftInputFromWindow(fragmentChat.getWindowToken(), 0);

        imgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send runs on this thread, so the thread policy is opened up as PlaceFragment does.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                ApiClient apiClient = new ApiClient();

                // With an id, the message goes to the existing chat. Otherwise a new thread is
                // opened with providerId, and its id is kept so later sends reuse it. A failed send
                // keeps the typed text, as the forum forms do.
                boolean sent;
                if (chatId != null) {
                    sent = apiClient.sendChatMessage(userId, chatId, messageInput.getText().toString());
                } else {
                    // sendChatThread signals failure with -1; any other value becomes the chat id.
                    // For example, 57 makes chatId "57" for later sends.
                    int newChatId = apiClient.sendChatThread(userId, providerId, messageInput.getText().toString());
                    sent = newChatId != -1;
                    if (sent)
                        chatId = String.valueOf(newChatId);
                }
                if (!sent) {
                    Toast.makeText(getActivity(), getString(R.string.msgUploadKo), Toast.LENGTH_SHORT).show();
                    return;
                }

                //Closing the soft keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // The box is cleared only after a successful send, so a failed send never loses
                // the text.
                messageInput.setText("");

                // The full list is reloaded after each send, so the sent message appears without
                // waiting for the next poll.
                LoadMessagesTask loadMessages = new LoadMessagesTask(getActivity(), getActivity().getApplicationContext());
                loadMessages.execute("");

            }
        });

        return fragmentChat;

    }


    /**
     * Full load: it shows a progress dialog, fetches all messages, sets the title and always
     * replaces the adapter.
     */
    private class LoadMessagesTask extends AsyncTask<String, // Param type
            Void, // Progress type
            String // Result type
            > {

        private Activity activity;
        /**
         * Built when the task is created, so the task can only be created while getActivity()
         * returns an activity.
         */
        private ProgressDialog progressDialog = new ProgressDialog(getActivity());

        public LoadMessagesTask(Activity a, Context context) {
            activity = a;
        }

        protected String loadMessages(String... args) {

            try {

                //Call the web service
                ApiClient apiClient = new ApiClient();
                // This runs on the background thread. An exception is only printed, and messages
                // keeps its previous value.
                messages = apiClient.getChatMessages(userId, chatId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void showMessages(String result) {

            if (progressDialog.isShowing())
                progressDialog.dismiss();

            adapter = new ChatAdapter(getActivity(), messages);

            // Once the chat has been left there is no activity, and the title is another screen's.
            if (messages != null && getActivity() != null) {
                if (messages.size() > 0) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(messages.get(0).getName());
                    // Only a non-empty list updates the count. After an empty first load the count
                    // stays 0, so the first poll that returns any message shows it.
                    messageCount = messages.size();
                }
            }


            // The input is cleared on every full load, including any text typed while the load
            // ran.
            messageInput.setText("");

            messageList.setVerticalScrollBarEnabled(true);
            messageList.setAdapter(adapter);
        }

        @Override
        protected String doInBackground(String... args) {
            return loadMessages(args);
        }

        @Override
        protected void onPostExecute(String result) {
            showMessages(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("Loading...");
            progressDialog.show();
        }

    }

    /**
     * Poll refresh: no progress dialog, and the list is replaced only when it has grown.
     */
    private class RefreshMessagesTask extends AsyncTask<String, // Param type
            Void, // Progress type
            String // Result type
            > {

        private Activity activity;

        public RefreshMessagesTask(Activity a, Context context) {
            activity = a;
        }

        protected String loadMessages(String... args) {

            try {

                //Call the web service
                ApiClient apiClient = new ApiClient();
                messages = apiClient.getChatMessages(userId, chatId);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void updateMessages(String result) {

            adapter = new ChatAdapter(getActivity(), messages);

            // Example: messageCount 5 and a fetch of 6 messages sets the adapter and the count to
            // 6. A fetch of 5, or of fewer, leaves the screen as it is.
            if (messages != null && messages.size() > messageCount) {

                messageCount = messages.size();
                messageList.setVerticalScrollBarEnabled(true);
                messageList.setAdapter(adapter);

            }
        }

        @Override
        protected String doInBackground(String... args) {
            return loadMessages(args);
        }

        /**
         * Nothing is shown before a poll, so the periodic refresh does not interrupt the user with
         * a dialog.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {
            updateMessages(result);
        }

    }

    /**
     * The view's polling thread stops with it; the next onCreateView starts a new one.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // polling is cleared before the interrupt, so the thread woken from its sleep sees false
        // and leaves the loop.
        polling = false;
        thread.interrupt();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
