/*
 * Builds the food search screen, or, when the application-wide redirect flag is set, starts
 * MainActivity and returns no view. On a normal inflate it empties the search box, fills the
 * distance, price and type labels from the filters held by YouGoTourApplication, and switches the
 * search hint to the find-local text when a filter carries a label. It also resets the action bar
 * and the shared drawer-toggle flag. onPause clears the text and sets the labels to their "set"
 * prompts, and onCreateView writes the labels again on the next inflate.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class SearchFoodFragment extends Fragment {
    // Text Fields
    EditText searchEdit;
    TextView priceText;
    TextView distanceText;
    TextView typeText;
    /**
     * Holds the hint taken from the layout, read after the box is emptied but before any filter
     * branch replaces it.
     */
    String defaultHint = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stays null on the redirect path, so the fragment then hands back no view at all.
        View rootView = null;

        if (YouGoTourApplication.redirectToMain == true) {
            // Se richiesto, rindirizzo alla MainActivity
            Intent i = new Intent(getActivity(), MainActivity.class);
            startActivity(i);
        } else {
            rootView = inflater.inflate(R.layout.fragment_search_food, container, false);

            // Inizializzo gli oggetti
            distanceText = (TextView) rootView.findViewById(R.id.txtDistanza);
            priceText = (TextView) rootView.findViewById(R.id.txtPrice);
            typeText = (TextView) rootView.findViewById(R.id.txtType);
            searchEdit = (EditText) rootView.findViewById(R.id.txtSearch);

            // Setto la searchBox vuota
            searchEdit.setText("");
            distanceText.setText(getString(R.string.txtDistanzaHint));
            priceText.setText(getString(R.string.txtPrezzoHint));
            typeText.setText(getString(R.string.txtTipologiaHint));

            // Setto il titolo
            ((MainActivity) getActivity()).getSupportActionBar().setTitle("YouGoTour");

            // Resetto l'action bar
            resetActionBar();

            // collapse softkeyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides a keyboard that may already be open, and the soft input mode keeps it hidden
            // when the window next takes focus.
            imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);

            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Setto il valore di default della Hint
            defaultHint = searchEdit.getHint().toString();

            // Location
            if (((YouGoTourApplication) getActivity().getApplication()).getFilters().getDistanceLabel() != null) {
                if (((YouGoTourApplication) getActivity().getApplication()).getFilters()
                        .getDistanceLabel() != null) {
                    if (!((YouGoTourApplication) getActivity().getApplication()).getFilters().getDistanceLabel()
                            .equals("")) {
                        searchEdit.setHint(getString(R.string.findLocal));
                        distanceText.setText(((YouGoTourApplication) getActivity().getApplication()).getFilters().getDistanceLabel());
                    } else {
                        distanceText.setText(getString(R.string.setDistanza));
                    }
                } else {
                    distanceText.setText(getString(R.string.setDistanza));
                }
            }

            // Price
            if (((YouGoTourApplication) getActivity().getApplication()).getFilters().getPriceLabel() != null) {
                if (((YouGoTourApplication) getActivity().getApplication()).getFilters().getPriceLabel() != null) {
                    if (!((YouGoTourApplication) getActivity().getApplication()).getFilters().getPriceLabel()
                            .equals("")) {
                        searchEdit.setHint(getString(R.string.findLocal));
                        priceText.setText(((YouGoTourApplication) getActivity().getApplication()).getFilters().getPriceLabel());
                    } else {
                        priceText.setText(getString(R.string.setPrice));
                    }
                } else {
                    priceText.setText(getString(R.string
                            .setPrice));
                }
            }

            // Type
            if (((YouGoTourApplication) getActivity().getApplication()).getFilters().getTypeLabel() != null) {
                // The filter's type id is kept as the root view's tag.
                rootView.setTag(((YouGoTourApplication) getActivity().getApplication()).getFilters().getTypeId());
                typeText.setText(((YouGoTourApplication) getActivity().getApplication()).getFilters().getTypeLabel());
                searchEdit.setHint(getString(R.string.findLocal));
            }
        }
        return rootView;
    }

    /**
     * Only acts when the host activity has the expected type. The shared drawerToggleEnabled flag is
     * then cleared whether or not a drawer toggle is registered.
     */
    public void resetActionBar() {

        // refresh action bar
        if (getActivity() instanceof android.support.v7.app.AppCompatActivity) {
            ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // Read from a static field, so the toggle is whatever the application last stored
            // there.
            ActionBarDrawerToggle drawerToggle = YouGoTourApplication.drawerToggle;
            if (drawerToggle != null) {
                drawerToggle.syncState();
                YouGoTourApplication.drawerToggleEnabled = false;
            } else {
                YouGoTourApplication.drawerToggleEnabled = false;
            }

        }
    }

    @Override
    public void onPause() {
        // The fields are all assigned together in onCreateView, so a null searchEdit means the
        // redirect path ran and none of the other views exist either.
        if (searchEdit != null) {
            searchEdit.setText("");
            distanceText.setText(getString(R.string.setDistanza));
            priceText.setText(getString(R.string.setPrice));
            typeText.setText(getString(R.string.setType));
            searchEdit.setOnFocusChangeListener(null);
        }
        super.onPause();
    }
}
