/*
 * Previews the review draft kept in static YouGoTourApplication fields (rating string, comment
 * text, bitmap list) and lets the user edit or publish it. onCreateView hides the three image
 * slots, fills the rating bar and text, then reveals one slot per image present. Edit sets
 * reviewEditMode and opens ReviewFragment. Publish posts the comment with the rounded rating and
 * stores the returned id in commentId. With images and a positive id, the images are uploaded 7000
 * ms later; the draft is reset and RemarkPublishedFragment shown once publishing succeeds,
 * otherwise a toast appears and the draft is kept.
 */
package alvedex.it.yougotour;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import alvedex.it.yougotour.util.ApiClient;

import java.util.ArrayList;

public class PreviewReviewFragment extends BaseNavigationFragment {

	View rootView;
	Button btnPublish;
	Button btnEdit;
	ImageView imageView1;
	ImageView imageView2;
	ImageView imageView3;

	/**
	 * Parsed once in onCreateView and read again by the publish listener, so a later change to
	 * reviewRating is not seen by an open preview.
	 */
	Float rating;
	RelativeLayout imageLayout1;
	RelativeLayout imageLayout2;
	RelativeLayout imageLayout3;

	RatingBar ratingBar;
	TextView contentText;

	public PreviewReviewFragment() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_preview_review, container,
				false);

		setHasOptionsMenu(true);
		setHomeEnabled(false);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.anteprima));

		ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBarLocale);
		contentText = (TextView) rootView.findViewById(R.id.txtContentTesto);

		imageView1 = (ImageView) rootView.findViewById(R.id.image);
		imageView2 = (ImageView) rootView.findViewById(R.id.image1);
		imageView3 = (ImageView) rootView.findViewById(R.id.image2);

		btnPublish = (Button) rootView.findViewById(R.id.btnPubblica);
		btnEdit = (Button) rootView.findViewById(R.id.btnModifica);

		imageLayout1 = (RelativeLayout) rootView.findViewById(R.id.rl1);
		imageLayout2 = (RelativeLayout) rootView.findViewById(R.id.rl2);
		imageLayout3 = (RelativeLayout) rootView.findViewById(R.id.rl3);

		// rimuovo le immagini
		imageLayout1.setVisibility(RelativeLayout.INVISIBLE);
		imageLayout2.setVisibility(RelativeLayout.INVISIBLE);
		imageLayout3.setVisibility(RelativeLayout.INVISIBLE);

		// An empty string means no rating was chosen and shows as 0 stars; a non-empty string that
		// is not a float makes parseFloat throw NumberFormatException.
		if (!YouGoTourApplication.reviewRating.equals(""))
			rating = Float.parseFloat(YouGoTourApplication.reviewRating);
		else
			rating = 0f;

		ratingBar.setRating(rating);
		contentText.setText(YouGoTourApplication.reviewComment);

		if (YouGoTourApplication.reviewImages != null
				&& YouGoTourApplication.reviewImages.size() > 0) {

			// Only the first three images get a preview slot. The whole list is still passed to
			// uploadCommentImages.
			for (int i = 0; i < YouGoTourApplication.reviewImages.size(); i++) {

				// The index picks the slot: with five images, indexes 3 and 4 match no branch and
				// get no preview.
				if (i == 0) {
					imageLayout1.setVisibility(RelativeLayout.VISIBLE);
					imageView1.setImageBitmap(YouGoTourApplication.reviewImages.get(0));
				}

				if (i == 1) {
					imageLayout2.setVisibility(RelativeLayout.VISIBLE);
					imageView2.setImageBitmap(YouGoTourApplication.reviewImages.get(1));
				}

				if (i == 2) {
					imageLayout3.setVisibility(RelativeLayout.VISIBLE);
					imageView3.setImageBitmap(YouGoTourApplication.reviewImages.get(2));
				}

			}

		}

		btnEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Set on the shared application state before the editor is created, and left set
				// after this screen is replaced.
				YouGoTourApplication.reviewEditMode = true;
				// apre il fragment di inserimento del commento
				ReviewFragment fragReview = new ReviewFragment();

				replaceFragment(R.id.fragment_container, fragReview, true,"fragmentReview");

			}
		});
		btnPublish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Indeterminate dialog with an empty title; each branch below dismisses it,
				// immediately or in the delayed upload.
				final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
						"", getString(R.string.loading), true);
				ApiClient uploadClient = new ApiClient();
				// Math.round rounds half up, so a 3.5 rating sends 4 and 2.5 sends 3.
				int score= Math.round(rating);
				
				// The returned int is taken as the new comment id; only a value above 0 counts as
				// success below.
				int ris = uploadClient.postComment(YouGoTourApplication.defaultShopId,
						YouGoTourApplication.userId, score, YouGoTourApplication.reviewComment );

				// memorizzo il valore dell'id commento nella variabile
				// globale
				YouGoTourApplication.commentId = String.valueOf(ris);

				if (YouGoTourApplication.reviewImages != null
						&& YouGoTourApplication.reviewImages.size() > 0) {

					// controllare che il commento sia stato inserito e
					// ottenere l'ID
					if (ris > 0) {

						// The Handler binds to the looper of the thread running onClick, the main
						// thread, so the upload runnable also runs there.
						Handler h = new Handler();

						// carica le foto del commento dopo 7 secondi
						h.postDelayed(new Runnable() {

							@Override
							public void run() {

								ApiClient uploadClient = new ApiClient();

								// commentId and reviewImages are read when the runnable fires, not
								// at click time, so values changed during the 7 seconds are the
								// ones uploaded.
								boolean result = uploadClient.uploadCommentImages(
										YouGoTourApplication.commentId,
										YouGoTourApplication.userId,
										YouGoTourApplication.reviewImages);

								// A screen left meanwhile took its dialog with it and shows no
								// result; a published review's draft is still cleared.
								if (isAdded())
									progressDialog.dismiss();

								if (result) {

									YouGoTourApplication.reviewComment = "";
									YouGoTourApplication.reviewRating = "";
									YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();

									RemarkPublishedFragment fragRemark = new RemarkPublishedFragment();

									if (isAdded())
										replaceFragment(R.id.fragment_container,
												fragRemark, true,"fragmentEndRemark");

								} else if (isAdded()) {

									// The runnable already runs on the main thread, so
									// runOnUiThread shows the toast at once.
									getActivity().runOnUiThread(new Runnable() {

										public void run() {
											Toast.makeText(
													getActivity().getApplicationContext(),
													getString(R.string.msgUploadKo),
													Toast.LENGTH_SHORT).show();

										}
									});
								}

							}

						}, 7000);

					} else {
						// The comment was not created, so no upload is scheduled and the draft
						// stays for another attempt.
						progressDialog.dismiss();
						Toast.makeText(getActivity().getApplicationContext(),
								getString(R.string.msgUploadKo), Toast.LENGTH_SHORT).show();
					}

				} else if (ris > 0) {

					// Without images the draft is cleared and the confirmation shown as soon as
					// postComment returns an id.
					progressDialog.dismiss();
					YouGoTourApplication.reviewComment = "";
					YouGoTourApplication.reviewRating = "";
					YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();

					RemarkPublishedFragment fragRemark = new RemarkPublishedFragment();
					replaceFragment(R.id.fragment_container,
							fragRemark, true,"fragmentEndRemark");
				} else {
					// Publishing returned no id: the draft is kept.
					progressDialog.dismiss();
					Toast.makeText(getActivity().getApplicationContext(),
							getString(R.string.msgUploadKo), Toast.LENGTH_SHORT).show();
				}

			}
		});

		return rootView;
	}


}
