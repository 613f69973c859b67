/*
 * First step of the comment wizard. The user sets a star rating and writes a comment, and the vote
 * button posts both for the shop and user ids taken from the activity's intent extras. A positive
 * result from ApiClient.postComment is kept as YouGoTourApplication.commentId. WizardComments
 * checks that id before letting Next through, and PhotoUploadFragment uploads images against it.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import alvedex.it.yougotour.util.ApiClient;
import org.codepond.wizardroid.WizardStep;

public class RatingFragment extends WizardStep {
    /**
     * rating stays the empty string until the bar reports a change, then holds the float as text,
     * for example "3.5".
     */
    String shopId, userId, rating = "";
    EditText commentEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.wizard_step_uno, container, false);

        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            shopId = extras.getString("IDESERCENTE");
            userId = extras.getString("IDUTENTE");
        }

        Button buttonVoto = (Button) rootView.findViewById(R.id.buttonVoto);
        RatingBar ratingbar = (RatingBar) rootView.findViewById(R.id.ratingBarLocale);

        commentEditText = (EditText) rootView.findViewById(R.id.editTextComment);

        LayerDrawable stars = (LayerDrawable) ratingbar.getProgressDrawable();
        // Tints the layer at index 2 of the bar's progress drawable with the DefaultBackground
        // colour, drawn over it with SRC_ATOP.
        stars.getDrawable(2).setColorFilter(getResources().getColor(R.color.DefaultBackground), PorterDuff.Mode.SRC_ATOP);

        ratingbar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                RatingFragment.this.rating = String.valueOf(rating);
            }
        });

        buttonVoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApiClient client = new ApiClient();
                // A comment and a rating are both required. Until the bar is touched, the rating
                // counts as missing even if the bar shows stars.
                if (commentEditText.getText().toString().equals("") || rating.equals("")) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.stepUnoMsg), Toast.LENGTH_SHORT).show();
                } else {
                    if (rating != "") {
                        Float votoFloat = Float.parseFloat(rating);
                        // Math.round rounds halves up, so 3.5 is sent as 4 and 2.5 as 3.
                        int votoInt = Math.round(votoFloat);

                        // The post is awaited on the click thread before any toast appears.
                        int result = client.postComment(shopId, userId, votoInt, commentEditText.getText().toString());

                        // A positive result is taken as the new comment id. Zero or a negative
                        // value shows the failure message and leaves any earlier id in place.
                        if (result > 0) {
                            YouGoTourApplication.commentId = String.valueOf(result);
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.rate), Toast.LENGTH_SHORT).show();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            // The keyboard is hidden only after a successful post.
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.resultSegnalazioneKo), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        return rootView;
    }
}
