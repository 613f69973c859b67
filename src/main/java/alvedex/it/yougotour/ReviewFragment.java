/*
 * Builds a review of a place from a star rating, a comment and photos taken with CameraActivity or
 * picked from the gallery; new photos can be added while fewer than three are stored. The draft
 * lives in static fields of YouGoTourApplication (reviewRating, reviewComment, reviewImages), so
 * it survives leaving this screen for the camera or picker, and onCreateView restores the widgets
 * from them each time. onActivityResult and handleSingleImageResult decode returned images at
 * reduced size and append them to reviewImages. Confirm moves to PreviewReviewFragment only when
 * rating and comment are non-empty; Cancel clears the draft and reopens PlaceFragment for
 * defaultShopId.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ReviewFragment extends BaseNavigationFragment {

	ImageView cameraImage;
	ImageView pictureImage;
	TextView uploadCountText;
	ImageView uploadImage;
	Button cancelButton;
	Button confirmButton;
	EditText commentInput;
	/**
	 * Images from the latest result only; recreated on each result, while reviewImages keeps the
	 * running total.
	 */
	ArrayList<Bitmap> bitmaps;
	View rootView;
	/**
	 * Request code matched in onActivityResult for a result carrying a thumbnail in the "data"
	 * extra; gallery picks use 1.
	 */
	private int cameraRequestCode = 0;
	Float currentRating;

	public ReviewFragment() {

	}

	/**
	 * Handles one picked image returned under request code 1 as a single URI; other codes and
	 * cancelled results are ignored.
	 */
	private void handleSingleImageResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getData() != null) {
				bitmaps = new ArrayList<Bitmap>();
				Uri tempUri = data.getData();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				try {
					File f = new File(tempUri.toString());
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					Bitmap bitmap = null;
					// Returns null, sizes are in the options variable
					InputStream in = getActivity().getContentResolver().openInputStream(tempUri);
					BitmapFactory.decodeStream(in, null, options);
					in.close();
					int imageHeight = options.outHeight;

					// The bounds-only decode above gives the width without loading pixels;
					// inSampleSize divides each side, so a 4000x3000 photo decodes as 1000x750
					// with 4, and a 1200x900 one as 600x450 with 2.
					if (options.outWidth > 1280) {
						BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
						sampleOptions.inSampleSize = 4;
						// Decode bitmap with inSampleSize set
						in = getActivity().getContentResolver().openInputStream(tempUri);
						bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
					} else {

						BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
						sampleOptions.inSampleSize = 2;
						// Decode bitmap with inSampleSize set
						in = getActivity().getContentResolver().openInputStream(tempUri);
						bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
					}
					in.close();

					bitmaps.add(bitmap);

					// reviewImages may still be null on the first pick, so it is created here.
					if (YouGoTourApplication.reviewImages != null) {
						YouGoTourApplication.reviewImages.add(bitmap);
					} else {
						YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
						YouGoTourApplication.reviewImages.add(bitmap);
					}
				} catch (Exception e) {
					// an image that cannot be read is skipped
				}
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_review, container, false);

		setHasOptionsMenu(true);
		setHomeEnabled(false);

		((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
				getString(R.string.newReview) + " " + YouGoTourApplication.merchantName);
		RatingBar ratingBar = (RatingBar) rootView
				.findViewById(R.id.foodRatingBarSmall);
		commentInput = (EditText) rootView.findViewById(R.id.editTextComment);
		cameraImage = (ImageView) rootView.findViewById(R.id.imgCamera);
		pictureImage = (ImageView) rootView.findViewById(R.id.imgPicture);
		uploadImage = (ImageView) rootView.findViewById(R.id.imgUpload);
		confirmButton = (Button) rootView.findViewById(R.id.btnConferma);
		cancelButton = (Button) rootView.findViewById(R.id.btnAnnulla);
		uploadCountText = (TextView) rootView.findViewById(R.id.txtImgUpload);

		uploadImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The upload icon doubles as a clear button: tapping it drops all collected images
				// and hides the count.
				YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
				uploadCountText.setVisibility(View.INVISIBLE);
				uploadImage.setVisibility(View.INVISIBLE);
			}
		});

		// The keyboard is hidden on entry, both now and through the window's soft input mode, so
		// it does not cover the rating bar.
		InputMethodManager mgr = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);

		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Rating bar listener
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// Stored as text, e.g. 3.5 stars becomes "3.5"; an empty string means no rating
				// chosen.
				YouGoTourApplication.reviewRating = String.valueOf(rating);
			}
		});

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The comment is saved before the check, so it survives either outcome.
				YouGoTourApplication.reviewComment = commentInput.getText().toString();
				if (YouGoTourApplication.reviewRating.equals("")
						|| YouGoTourApplication.reviewComment.equals("")) {

					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AppUtils.showAlert(getActivity(),
									getString(R.string.attenzione),
									getString(R.string.attenzioneReview));
						}
					});
				} else {
					PreviewReviewFragment fragment = new PreviewReviewFragment();

					replaceFragment(R.id.fragment_container, fragment, true,
							"fragmentPreviewRemark");
				}

			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel discards the whole draft and reopens the place held in defaultShopId and
				// merchantName.
				YouGoTourApplication.reviewComment = "";
				YouGoTourApplication.reviewRating = "";
				YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
				PlaceFragment fragment = new PlaceFragment();
				Bundle extras = new Bundle();
				extras.putString("IDESERCENTE", YouGoTourApplication.defaultShopId);
				extras.putString("NAME", YouGoTourApplication.merchantName);
				fragment.setArguments(extras);

				replaceFragment(R.id.fragment_container,
						fragment, true,
						"fragmentSchedaEsercente");
			}
		});

		cameraImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// New images are allowed while fewer than three are collected; from three on, both
				// pick buttons are disabled. The comment is saved first so it is restored on return.
				if (YouGoTourApplication.reviewImages == null
						|| YouGoTourApplication.reviewImages.size() < 3) {
					YouGoTourApplication.reviewComment = commentInput.getText().toString();
					Intent intent = new Intent(getActivity(), CameraActivity.class);
					startActivity(intent);
				} else {
					cameraImage.setEnabled(false);
					pictureImage.setEnabled(false);
				}
			}
		});

		pictureImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (YouGoTourApplication.reviewImages == null
						|| YouGoTourApplication.reviewImages.size() < 3) {

					Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
					gallery.setType("image/*");

					Intent pickIntent = new Intent(Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					pickIntent.setType("image/*");

					// On API levels above 16, the thread policy is relaxed to permit all before
					// the chooser opens.
					if (Build.VERSION.SDK_INT > 16) {
						StrictMode
								.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
										.permitAll().build());
					}

					// The chooser offers ACTION_GET_CONTENT plus an ACTION_PICK on the media store
					// as an extra initial intent; either returns with request code 1.
					Intent chooserIntent = Intent.createChooser(gallery,
							"Select Image");

					ArrayList<Intent> intentArray = new ArrayList<Intent>();

					intentArray.add(pickIntent);
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							intentArray.toArray(new Intent[intentArray.size()]));
					startActivityForResult(chooserIntent, 1);

				} else {
					cameraImage.setEnabled(false);
					pictureImage.setEnabled(false);
				}
			}
		});

		// Restores the draft rating: "3.5" gives 3.5 stars, an empty string gives 0.
		if (!YouGoTourApplication.reviewRating.equals(""))
			currentRating = Float.parseFloat(YouGoTourApplication.reviewRating);
		else
			currentRating = (float) 0.00;
		ratingBar.setRating(currentRating);

		if (!YouGoTourApplication.reviewComment.equals(""))
			commentInput.setText(YouGoTourApplication.reviewComment);

		// Shows the number of collected images followed by the imgUpload text, e.g. "2 " and that
		// text.
		if (YouGoTourApplication.reviewImages != null
				&& YouGoTourApplication.reviewImages.size() > 0) {
			uploadImage.setVisibility(View.VISIBLE);
			uploadCountText.setVisibility(View.VISIBLE);
			uploadCountText.setText(YouGoTourApplication.reviewImages.size() + " "
					+ getString(R.string.imgUpload));
		}

		if (YouGoTourApplication.reviewImages != null
				&& YouGoTourApplication.reviewImages.size() > 0) {
			uploadImage.setVisibility(View.VISIBLE);
			uploadCountText.setVisibility(View.VISIBLE);
			uploadCountText.setText(YouGoTourApplication.reviewImages.size() + " "
					+ getString(R.string.imgUpload));
		}

		// showDeleteImages is one-shot and cleared on read; when images exist, the upload icon
		// switches to the delete drawable and the text becomes the delete message with the count.
		if (YouGoTourApplication.showDeleteImages) {

			YouGoTourApplication.showDeleteImages = false;

			if (YouGoTourApplication.reviewImages != null
					&& YouGoTourApplication.reviewImages.size() > 0) {
				uploadImage.setImageDrawable(getResources().getDrawable(
						R.drawable.elimina));
				uploadImage.setVisibility(View.VISIBLE);
				uploadCountText.setVisibility(View.VISIBLE);
				uploadCountText.setText(getString(R.string.elimina) + " "
						+ YouGoTourApplication.reviewImages.size() + " "
						+ getString(R.string.eliminaimg));
			}
		}

		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Camera result: the thumbnail in the "data" extra is written as PNG to a timestamped file
		// in external storage; quality 0 has no effect on PNG, which is lossless.
		if (requestCode == cameraRequestCode
				&& resultCode == Activity.RESULT_OK) {
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			bitmaps = new ArrayList<Bitmap>();
			Uri tempUri = data.getData();

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.PNG, 0, bytes);
			File destination = new File(
					Environment.getExternalStorageDirectory(),
					System.currentTimeMillis() + ".png");
			FileOutputStream fo;
			try {
				destination.createNewFile();
				fo = new FileOutputStream(destination);
				fo.write(bytes.toByteArray());
				fo.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				bitmaps.add(photo);
				// A failure while appending is logged under the "error app" tag instead of being
				// thrown.
				YouGoTourApplication.reviewImages.add(photo);
			} catch (Exception e) {
				Log.e("error app", e.getMessage().toString());

			}
		} else if (Build.VERSION.SDK_INT > 16) {
			StrictMode
					.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
							.permitAll().build());

			if (requestCode == 1) {
				if (resultCode == Activity.RESULT_OK && data != null
						&& data.getClipData() != null) {

					ClipData clipData = data.getClipData();
					bitmaps = new ArrayList<Bitmap>();
					// Each selected item is decoded like a single pick (bounds first, then
					// inSampleSize 4 above a 1280 px width, else 2) and appended; an item that
					// fails to open is skipped and the loop continues.
					for (int i = 0; i < clipData.getItemCount(); i++) {
						try {
							ClipData.Item item = clipData.getItemAt(i);
							Uri uri = item.getUri();

							File f = new File(uri.toString());
							BitmapFactory.Options options = new BitmapFactory.Options();
							options.inJustDecodeBounds = true;
							Bitmap bitmap = null;
							// Returns null, sizes are in the options variable
							InputStream in = getActivity().getContentResolver().openInputStream(uri);
							BitmapFactory.decodeStream(in, null, options);
							in.close();
							int imageHeight = options.outHeight;

							if (options.outWidth > 1280) {
								BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
								sampleOptions.inSampleSize = 4;
								// Decode bitmap with inSampleSize set
								in = getActivity().getContentResolver().openInputStream(uri);
								bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
							} else {

								BitmapFactory.Options sampleOptions = new BitmapFactory.Options();
								sampleOptions.inSampleSize = 2;
								// Decode bitmap with inSampleSize set
								in = getActivity().getContentResolver().openInputStream(uri);
								bitmap = BitmapFactory.decodeStream(in, null, sampleOptions);
							}
							in.close();

							if (YouGoTourApplication.reviewImages != null) {
								YouGoTourApplication.reviewImages.add(bitmap);
							} else {
								YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
								YouGoTourApplication.reviewImages.add(bitmap);
							}

							bitmaps.add(bitmap);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} else {
					handleSingleImageResult(requestCode, resultCode, data);
				}
			} else {
				handleSingleImageResult(requestCode, resultCode, data);
			}
		} else {
			handleSingleImageResult(requestCode, resultCode, data);
		}

		// Runs after every result, cancelled ones included; the count is the total across all
		// picks, so two earlier images plus one new one show "3".
		this.uploadImage.setVisibility(View.VISIBLE);
		this.uploadCountText.setVisibility(View.VISIBLE);
		if (YouGoTourApplication.reviewImages != null) {
			this.uploadCountText.setText(YouGoTourApplication.reviewImages.size() + " "
					+ getString(R.string.imgUpload));
		}
	}

}
