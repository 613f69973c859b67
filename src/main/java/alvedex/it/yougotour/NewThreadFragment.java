package alvedex.it.yougotour;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import alvedex.it.yougotour.util.ApiClient;

/**
 * Form for opening a new forum thread. On success it returns to ForumFragment with the user id.
 */
public class NewThreadFragment extends BaseNavigationFragment {

    EditText titleField, textField;
    boolean saved = false;
    String userId = "";
    String draftTitle = "";
    String draftText = "";

    /**
     * Inizializza la view del fragment
     *
     * @param inflater  :  layoutInflater di sistema
     * @param container :  contenitore del fragment
     * @return : view inizializzata
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        /*
            Inflate la view dal layout del fragment
         */
        View view = inflater.inflate(R.layout.fragment_new_argument, container, false);

        setHasOptionsMenu(true);
        setHomeEnabled(false);

        // Both static drawer flags mirror hideDrawer, so they are always equal after this fragment
        // opens.
        if (YouGoTourApplication.hideDrawer) {
            YouGoTourApplication.drawerIndicatorEnabled = false;
            YouGoTourApplication.drawerEnabled = false;
        } else {
            YouGoTourApplication.drawerIndicatorEnabled = true;
            YouGoTourApplication.drawerEnabled = true;
        }

        /*
            imposto il titolo della toolbar
         */
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().setTitle(getString(R.string.newThread));

        /*
            carico l'id dell'utente
         */
        userId = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE).getString("idUtente", "");

        /*
            Mappo gli element types in java
         */
        titleField = (EditText) view.findViewById(R.id.editTextTitle);
        textField = (EditText) view.findViewById(R.id.editTextTesto);
        Button confirmButton = (Button) view.findViewById(R.id.btnConferma);
        Button cancelButton = (Button) view.findViewById(R.id.btnAnnulla);


        /*
            Chiamato se il button annulla e' premuto
         */
        cancelButton.setOnClickListener(new View.OnClickListener() {
            /**
             * Ritorna al fragment di partenza
             */
            @Override
            public void onClick(View v) {
                // Cancel opens ForumFragment without arguments, unlike confirm, which passes
                // ID_UTENTE.
                ForumFragment forumFragment = new ForumFragment();
                replaceFragment(R.id.fragment_container, forumFragment, true, "fragmentCommunity");
            }
        });

        /*
            Chiamato se il button conferma e' premuto
         */
        confirmButton.setOnClickListener(new View.OnClickListener() {

            /**
             * Invia i dati e ritorna al fragment di partenza
             * @param v  :  view contenente il listener
             */
            @Override
            public void onClick(View v) {

                /*
                    Richiama l'api client per l'invio dei dati
                 */
                ApiClient client = new ApiClient();
                // Called synchronously inside the click handler, so the screen waits until
                // createForumThread returns.
                saved = client.createForumThread(userId, titleField.getText().toString(), textField.getText().toString());
                if (saved) {

                    /*
                        Richiama il fragment di partenza
                     */
                    ForumFragment forumFragment = new ForumFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("ID_UTENTE", userId);
                    forumFragment.setArguments(bundle);
                    replaceFragment(R.id.fragment_container, forumFragment, true, "fragmentCommunity");
                } else {
                    // On failure the form stays open and the typed title and text are kept.
                    Toast.makeText(getActivity(), getString(R.string.msgUploadKo), Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }
}
