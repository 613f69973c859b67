/*
 * Shows a form for replying to the forum thread whose id is in
 * YouGoTourApplication.currentThreadId, then returns to that thread's detail screen. onCreateView
 * marks the app as inside a forum thread with a back arrow, reads the user id from shared
 * preferences and wires two buttons. Cancel goes straight back to ForumDetailFragment. Confirm
 * posts the typed text through ApiClient and goes back only when the post succeeds; otherwise it
 * shows a toast and keeps the text.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alvedex.it.yougotour.util.ApiClient;

public class AnswerForumFragment extends BaseNavigationFragment {

    EditText answerInput;
    /**
     * Holds the result of the last confirm press and is only written in the confirm listener.
     */
    boolean uploaded = false;
    String userId = "";
    String threadId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View fragmentRispondiForum = inflater.inflate(R.layout.fragment_answer_forum, container, false);

        setHasOptionsMenu(true);

        setHomeEnabled(false);
        YouGoTourApplication.inForumThread = true;
        YouGoTourApplication.showBackArrow = true;

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.rispondi));

        //User ID
        SharedPreferences preferences = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        // When no user id has been stored, the empty default is what the reply is sent with.
        userId = preferences.getString("idUtente", "");

        answerInput = (EditText) fragmentRispondiForum.findViewById(R.id.editTextTesto);
        Button buttonAnnulla = (Button) fragmentRispondiForum.findViewById(R.id.btnAnnulla);
        Button buttonConferma = (Button) fragmentRispondiForum.findViewById(R.id.btnConferma);

        // Cancel builds a fresh ForumDetailFragment for the current thread, so the detail screen
        // reloads its posts from the server.
        buttonAnnulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Fragment nextFragment = new ForumDetailFragment();
                Bundle arguments = new Bundle();
                arguments.putString("ID_THREAD", YouGoTourApplication.currentThreadId);
                nextFragment.setArguments(arguments);
                replaceFragment(R.id.fragment_container, nextFragment, true, "fragmentDetailForum");
            }
        });

        buttonConferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                ApiClient apiClient = new ApiClient();
                // The boolean comes back directly from the call, so the branch below can decide
                // the navigation at once.
                uploaded = apiClient.replyForumThread(userId, YouGoTourApplication.currentThreadId, answerInput.getText().toString());
                // On success the rebuilt detail screen loads the thread again when it is created,
                // so the new reply appears in its list.
                if (uploaded) {
                    final Fragment nextFragment = new ForumDetailFragment();
                    Bundle arguments = new Bundle();
                    arguments.putString("ID_UTENTE", userId);
                    arguments.putString("ID_THREAD", YouGoTourApplication.currentThreadId);
                    nextFragment.setArguments(arguments);
                    replaceFragment(R.id.fragment_container, nextFragment, true, "fragmentDetailForum");
                } else {
                    // On failure the form stays open with the typed text, so the user can try
                    // again.
                    Toast.makeText(getActivity(), getString(R.string.msgUploadKo), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return fragmentRispondiForum;


    }

}
