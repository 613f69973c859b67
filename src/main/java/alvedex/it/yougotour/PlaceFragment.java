/*
 * Builds a merchant page and picks one of two layouts. The merchant id and name come from the
 * fragment arguments and the user id from shared preferences, and ApiClient fetches the merchant
 * synchronously inside onCreateView. If the merchant is marked as a full page, loadPlaceData
 * copies its nullable fields into local strings, and the detail layout is filled with images,
 * counts, description, rating and clickable tiles. In every other case the report layout is shown,
 * with a button that sends a report from a worker thread. State is shared through static fields on
 * YouGoTourApplication and the static isFavorite, and the helper methods post dialogs and alerts
 * onto the UI thread.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import alvedex.it.yougotour.model.Merchant;
import alvedex.it.yougotour.util.ApiClient;
import de.hdodenhof.circleimageview.CircleImageView;

import java.io.InputStream;
import java.net.URL;

public class PlaceFragment extends BaseNavigationFragment {

	View rootView;
	Button reportButton;
	Merchant place;
	/**
	 * Written by the report worker thread with the result of reportLocale.
	 */
	boolean reportSent;
	String placeId;
	/**
	 * Filled by loadPlaceData with "" in place of null. The dial and navigation handlers read this
	 * copy, not place.
	 */
	String address = "";
	String userId;
	String phone = "";
	String placeName;
	String description = "";
	TextView addressView;
	TextView phoneView;
	TextView contentView;
	TextView reviewsView;
	TextView galleryView;
	TextView eventsView;
	ImageView backgroundImage;
	RatingBar ratingBar;
	/**
	 * Chooses the layout: true gives the detail page, false gives the report page.
	 */
	boolean hasFullPage = false;
	/**
	 * Static, so it is shared by every instance and holds the value of whichever merchant was
	 * loaded last.
	 */
	public static Boolean isFavorite = false;
	public boolean loaded = false;

	/**
	 * Stays null until a merchant with a rating is loaded.
	 */
	Float rating = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Permits all operations on the calling thread, so the synchronous ApiClient call below
		// can run on the main thread without StrictMode stopping it.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// Show a loading dialog for two seconds
		LoadingTask task = new LoadingTask(getActivity(), getActivity().getApplicationContext());
		// onPreExecute shows the dialog during this call. onPostExecute is delivered on the main
		// thread, so the dialog cannot close before onCreateView returns, even when the two-second
		// sleep ends first.
		task.execute("");

		setHasOptionsMenu(true);
		setHomeEnabled(false);

		// Without arguments, placeId and userId stay null and are still passed to getLocale.
		Bundle arguments = getArguments();

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"YouGoTourPreference", Context.MODE_PRIVATE);

		if (arguments != null) {
			placeId = arguments.getString("IDESERCENTE");
			placeName = arguments.getString("NAME");

			YouGoTourApplication.merchantName = placeName;
			YouGoTourApplication.defaultShopId = placeId;

			// An empty string stands for a user id that was never stored.
			userId = prefs.getString("idUtente", "");
			YouGoTourApplication.userId = userId;
		}

		// Any exception in this block (a failed fetch leaves place null) ends in the same alert as
		// no connection, and the method returns rootView as far as it got.
		try {
			// Connection Check
			boolean hasConnection = AppUtils.isNetworkAvailable(getActivity()
					.getApplicationContext());

			if (hasConnection == true) {

				// Fetch the data for the given merchant
				ApiClient api = new ApiClient();

				place = api.getLocale(placeId, userId);

				// The title is set whenever the flag is present, whether it is true or false.
				if (place.getFullPage() != null) {
					((AppCompatActivity) getActivity())
							.getSupportActionBar().setTitle(place.getName());
				}

				// This replaces the name from the arguments. The page title falls back to it when the
				// caller passed none.
				YouGoTourApplication.merchantName = place.getName();

				// Determine the type of page to view
				hasFullPage = Boolean.TRUE.equals(place.getFullPage());

				if (hasFullPage) {

					loadPlaceData();
				}
			} else {
				// Show an alert when not connected
				showAlert(getActivity(), getString(R.string.attenzione),
						getString(R.string.msgUploadKo));
			}

			if (hasFullPage) {

				rootView = inflater.inflate(R.layout.scheda_esercente,
						container, false);

				// An empty or missing argument name is replaced by the name from the fetched
				// merchant.
				if (placeName == null || placeName.equals("")) {
					placeName = YouGoTourApplication.merchantName;
				}

				// Set the action bar title
				
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(placeName);	
		

				// Find components

				backgroundImage = (ImageView) rootView
						.findViewById(R.id.imgSfondo);
				CircleImageView avatarView = (CircleImageView) rootView
						.findViewById(R.id.circleView);
				TextView tvHeader = (TextView) rootView
						.findViewById(R.id.txtHeader);
				tvHeader.setText(placeName);
				addressView = (TextView) rootView
						.findViewById(R.id.txtIndirizzo);
				phoneView = (TextView) rootView.findViewById(R.id.txtTelefono);
				contentView = (TextView) rootView
						.findViewById(R.id.txtContentCenter);
				reviewsView = (TextView) rootView
						.findViewById(R.id.txtContentMenuBottom1);
				eventsView = (TextView) rootView
						.findViewById(R.id.txtContentMenuBottom5);
				galleryView = (TextView) rootView
						.findViewById(R.id.txtContentMenuBottom3);
				ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);

				// Detail Menu Items
				FrameLayout frmInnerContentRight = (FrameLayout) rootView
						.findViewById(R.id.frmInnerContentRight);
				FrameLayout frmInnerContentLeft = (FrameLayout) rootView
						.findViewById(R.id.frmInnerContentLeft);
				FrameLayout frmContentBottom1 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom1);
				FrameLayout frmContentBottom2 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom2);
				FrameLayout frmContentBottom3 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom);
				FrameLayout frmContentBottom4 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom4);
				FrameLayout frmContentBottom5 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom5);
				FrameLayout frmContentBottom6 = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottom6);
				FrameLayout frmContentBottomChat = (FrameLayout) rootView
						.findViewById(R.id.frmContentBottomChat);

				// Load the Images to populate views
				if (place.getLogoUrl() != null) {
					// The logo and background downloads run as separate AsyncTasks and may finish
					// in either order. A failed download passes a null bitmap, which leaves the
					// view without an image.
					CircleImageLoader avatarLoader = new CircleImageLoader(
							avatarView);
					avatarLoader.execute(place.getLogoUrl());
				}

				if (place.getBackgroundUrl() != null) {
					ImageViewLoader imageLoader = new ImageViewLoader(
							backgroundImage);
					imageLoader.execute(place.getBackgroundUrl());
				}

				// Load review number
				if (!"0".equals(place.getReviewCount())) {
					reviewsView.setText(getString(R.string.review) + " ("
							+ place.getReviewCount() + ")");
				} else {
					reviewsView.setText(getString(R.string.recensioniEsercente)
							+ " (0)");
				}

				if (!"0".equals(place.getEventCount())) {
					eventsView.setText(getString(R.string.eventi) + " ("
							+ place.getEventCount() + ")");
				} else {
					// 0 Events
					eventsView.setText(getString(R.string.eventi) + " (0)");
				}

				// Unlike the two counts above, the gallery count is null-checked, so a missing
				// value shows " (0)".
				if (place != null && place.getGalleryCount() != null
						&& !place.getGalleryCount().equals("0")) {
					galleryView.setText(getString(R.string.galleryEsercente)
							+ " (" + place.getGalleryCount() + ")");
				} else {
					// 0 Gallery Items
					galleryView.setText(getString(R.string.galleryEsercente)
							+ " (0)");
				}

				// Load the place description as content
				contentView.setText(Html.fromHtml(description));
				contentView.setMovementMethod(new ScrollingMovementMethod());

				if (place != null && place.getRating() != null) {
					rating = place.getRating();
					ratingBar.setRating(rating);
				} else {
					ratingBar.setRating(0);
				}

				// Shows the raw phone from place, while the dial handler uses the copy made by
				// loadPlaceData.
				phoneView.setText(place.getPhone());

				String formattedAddress = place.getAddress();

				// Break long addresses onto two lines
				if (place.getAddress().length() > 20) {
					formattedAddress = place.getAddress().substring(0, 20)
							+ "\n"
							+ place.getAddress()
									.substring(20, place.getAddress().length());
				}

				addressView.setText(formattedAddress);

				// When chat is disabled, the chat tile is removed from the layout instead of being
				// left without a listener.
				if (place.isChatEnabled() == true) {
					frmContentBottomChat.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// ChatFragment receives the same IDESERCENTE and NAME keys that this
							// fragment reads from its own arguments.
							ChatFragment chatFragment = new ChatFragment();
							Bundle args = new Bundle();
							args.putString("IDESERCENTE", placeId);
							args.putString("NAME", placeName);
							chatFragment.setArguments(args);

							replaceFragment(R.id.fragment_container,
									chatFragment, true, "fragmentChat");
						}
					});
				} else {
					frmContentBottomChat.setVisibility(View.GONE);
				}

				frmInnerContentRight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Call the merchant
						try {

							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							// If startActivity throws, for example because no app handles
							// ACTION_DIAL, the catch turns the failure into the errTelefono toast.
							callIntent.setData(Uri.parse("tel:" + phone));
							startActivity(callIntent);

						} catch (Exception e) {

							Toast.makeText(getActivity(), getString(R.string.errTelefono),
									Toast.LENGTH_LONG).show();
						}
					}
				});

				frmInnerContentLeft.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Navigate to the address
						try {
							// The address from loadPlaceData is concatenated into the navigation
							// URI as it is, and any failure to start the activity shows
							// errIndirizzo.
							Intent gMapIntent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse("google.navigation:q=" + address));
							startActivity(gMapIntent);
						} catch (Exception e) {

							Toast.makeText(getActivity(), getString(R.string.errIndirizzo),
									Toast.LENGTH_LONG).show();
						}
					}
				});

				frmContentBottom1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// The progress dialog is shown on the main thread. The worker thread then
						// reads email and website from place and dismisses the dialog, and
						// showOpeningHours posts the dialog back to the UI thread.
						final ProgressDialog progress = ProgressDialog.show(
								getActivity(), "Loading", "Please wait...", true);

						// Show the opening hours dialog
						new Thread(new Runnable() {
							@Override
							public void run() {

								// Pass the necessary params to dialog

								String deskEmail = "";
								// Both stay empty when place is null or has no value, so the
								// dialog always receives non-null strings.
								String deskWebsite = "";

								if (place != null) {
									if (place.getEmail() != null
											&& !place.getEmail()
													.isEmpty()) {
										deskEmail = place.getEmail();
									}

									if (place.getWebsite() != null
											&& !place.getWebsite()
													.isEmpty()) {
										deskWebsite = place.getWebsite();
									}
								}

								progress.dismiss();

								showOpeningHours(getActivity(), "Orari", "", getFragmentManager(),
										deskEmail, deskWebsite);
							}
						}).start();
					}
				});

				frmContentBottom2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// With no gallery items the click does nothing at all, not even an alert.
						if (place.getGalleryCount() != null && !place.getGalleryCount().equals("0")) {
							final ProgressDialog progress = ProgressDialog.show(
									getActivity(), "Loading", "Please wait...", true);

							// GalleryActivity receives the merchant id and user id as IDESERCENTE
							// and IDUTENTE extras.
							Intent myIntent = new Intent(getActivity(),
									GalleryActivity.class);
							myIntent.putExtra("IDESERCENTE", placeId);
							myIntent.putExtra("IDUTENTE", userId);

							progress.dismiss();

							startActivity(myIntent);

						}
					}
				});

				frmContentBottom3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if (place != null && place.getReviewCount() != null && !place.getReviewCount().equals("0")) {

							// CommentListFragment gets no arguments. The logo URL and the
							// fromProfile flag travel through static fields on
							// YouGoTourApplication.
							YouGoTourApplication.replyAvatarUrl = place.getLogoUrl();

							CommentListFragment commentListFragment = new CommentListFragment();

							// Tell the other fragments the origin of the data
							YouGoTourApplication.fromProfile = false;

							replaceFragment(R.id.fragment_container,
									commentListFragment, true,
									"fragmentListComments");

						} else {
							// alertOnUiThread is used here even on the main thread. It posts the
							// alert through runOnUiThread.
							alertOnUiThread(getActivity(), getString(R.string.attenzione),
									getString(R.string.noCommSchedaLocale));
						}
					}
				});

				frmContentBottom4.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// ReviewFragment is given no arguments, so any merchant context has to
						// come from the static fields set earlier.
						ReviewFragment reviewFragment = new ReviewFragment();

						replaceFragment(R.id.fragment_container,
								reviewFragment, true, "fragmentReview");
					}
				});

				frmContentBottom5.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (place != null && place.getEventCount() != null
								&& !place.getEventCount().equals("0")) {
							// EventListFragment is given no arguments either, and it is reached
							// only when the event count is non-null and not "0".
							EventListFragment eventListFragment = new EventListFragment();
							replaceFragment(R.id.fragment_container,
									eventListFragment, true,
									"fragmentListEventi");
						} else {
							alertOnUiThread(getActivity(), getString(R.string.attenzione),
									getString(R.string.noEventsSchedaLocale));
						}
					}
				});

				frmContentBottom6.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						ApiClient api = new ApiClient();
						// The app link is fetched synchronously on the main thread at click time,
						// using the user id saved in YouGoTourApplication.
						String link = api.getAppLink(YouGoTourApplication.userId);

						Intent shareIntent = new Intent();
						shareIntent.setAction(Intent.ACTION_SEND);
						shareIntent.putExtra(Intent.EXTRA_TEXT, "YouGoTour "
								+ link);
						shareIntent.setType("text/plain");
						startActivity(shareIntent);
					}
				});

			} else {
				// This layout is also used when there is no connection. In that case place is null
				// and the report count shows 0.
				rootView = inflater.inflate(R.layout.segnala_esercente,
						container, false);

				TextView tvHeader = (TextView) rootView
						.findViewById(R.id.txtHeader);
				TextView txtContentCenter = (TextView) rootView
						.findViewById(R.id.txtContentCenter1);

				// place null or a count of "0" both show " 0 ". Any other count is shown as it is.
				if (place != null && !place.getReportCount().equals("0")) {
					txtContentCenter.setText(getString(R.string.totSegnalazioni)
							+ " " + place.getReportCount() + " " + getString(R.string.volte));
				} else {
					txtContentCenter.setText(getString(R.string.totSegnalazioni)
							+ " 0 " + getString(R.string.volte));
				}

				tvHeader.setText(placeName);

				CircleImageView avatarView = (CircleImageView) rootView
						.findViewById(R.id.circleView);
				CircleImageLoader avatarLoader = new CircleImageLoader(
						avatarView);
				// The report page always shows a fixed default logo, not the merchant's own.
				avatarLoader
						.execute("http://ws.tourapp.example/app/img/logo-default.png");

				reportButton = (Button) rootView
						.findViewById(R.id.buttonSegnalaLocale);

				reportButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// reportLocale runs on a worker thread. The result toasts are posted
						// back with runOnUiThread because a Toast needs a thread with a Looper,
						// through the activity of the click, so they show even if the page is left.
						final Activity activity = getActivity();
						// Each click starts a new thread, so repeated clicks send repeated
						// reports.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {

								ApiClient api = new ApiClient();
								reportSent = api
										.reportLocale(placeId, userId);
								if (reportSent) {
									activity
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast toast = Toast
															.makeText(
																	activity
																			.getApplicationContext(),
																	activity.getString(R.string.resultSegnalazioneOk),
																	Toast.LENGTH_SHORT);
													toast.show();
												}
											});
								} else {
									activity
											.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast toast = Toast
															.makeText(
																	activity
																			.getApplicationContext(),
																	activity.getString(R.string.resultSegnalazioneKo),
																	Toast.LENGTH_SHORT);
													toast.show();
												}
											});
								}

							}

						});
						t.start();
					}
				});

			}
		} catch (Exception e) {
			showAlert(getActivity(), getString(R.string.attenzione),
					getString(R.string.msgUploadKo));
		}

		return rootView;
	}

	/**
	 * Copies address, phone and description from place, replacing null with "". The rating is
	 * copied only when present. It is called only after the fetch and only for full pages, and it
	 * must run before the views read these fields. The page-type and favourite values are
	 * refreshed only while YouGoTourApplication.lockPageType is false.
	 */
	private void loadPlaceData() {
		if (place != null) {
			if (place.getAddress() != null) {
				address = place.getAddress();
			} else {
				address = "";
			}

			if (place.getPhone() != null) {
				phone = place.getPhone();
			} else {
				phone = "";
			}

			if (place.getDescription() != null) {
				description = place.getDescription();
			} else {
				description = "";
			}

			if (place.getRating() != null) {
				rating = place.getRating();
			}

			// When lockPageType is set, both hasFullPage and the static isFavorite keep their
			// previous values.
			if (!YouGoTourApplication.lockPageType) {
				if (place.getFullPage() != null) {
					hasFullPage = place.getFullPage();
				}

				// isFavorite is static, so it follows the place shown now.
				isFavorite = place.isFavorite();
			}

		}
	}

	/**
	 * Lets click handlers and worker threads raise an alert. The work is posted to the UI thread
	 * of the fragment's current activity.
	 */
	private void alertOnUiThread(final Activity activity, final String title,
			final String message) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				showAlert(getActivity(), title, message);
			}
		});
	}

	/**
	 * Builds OpeningHoursDialogFragment with EMAIL and WEBSITE arguments and shows it on the UI
	 * thread, tagged with the orari string, using the given FragmentManager.
	 */
	private void showOpeningHours(final Activity activity, final String title,
			final String message, final FragmentManager fragmentManager,
			final String deskEmail, final String deskWebsite) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				OpeningHoursDialogFragment orariFragment = new OpeningHoursDialogFragment();

				Bundle args = new Bundle();
				args.putString("EMAIL", deskEmail);
				args.putString("WEBSITE", deskWebsite);
				orariFragment.setArguments(args);

				orariFragment.show(fragmentManager, getString(R.string.orari));

			}
		});
	}

	/**
	 * Posts AppUtils.showAlert to the UI thread, so it can be called from the main thread or from
	 * a worker thread.
	 */
	private void showAlert(Activity activity, final String title, final String message) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AppUtils.showAlert(getActivity(), title, message);
			}
		});
	}

	/**
	 * Downloads one URL in the background, decodes it with BitmapFactory, and sets the result on
	 * the view in onPostExecute. Only the first URL passed to execute is used.
	 */
	class ImageViewLoader extends AsyncTask<String, Void, Bitmap> {

		ImageView imageView;

		public ImageViewLoader(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			String imgUrl = urls[0];

			try {
				URL url = new URL(imgUrl);

				InputStream in = url.openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

			} catch (Exception e) {
				// Any failure in opening or decoding is only logged, and null is returned, so the
				// view receives a null bitmap.
				Log.e("Error", String.valueOf(e.getMessage()));
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		protected void showBitmap(Bitmap result) {
			imageView.setImageBitmap(result);
		}
	}

	/**
	 * Shows a progress dialog, sleeps two seconds off the main thread, then dismisses the dialog.
	 * It carries no data, and its String result is always null.
	 */
	private class LoadingTask extends AsyncTask<String, Void, String> {

		private ProgressDialog progressDialog;
		private Activity activity;

		@Override
		protected String doInBackground(String... params) {
			try {
				// The delay is fixed. It does not wait for the merchant fetch or the image
				// downloads.
				Thread.sleep(2000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissDialog(result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
		}

		protected void dismissDialog(String result) {
			// The check skips dismissing when the dialog is already gone.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}

		public LoadingTask(Activity activity, Context applicationContext) {

			this.activity = activity;
			// The dialog is created in the constructor because onPreExecute uses it. The
			// constructor therefore has to run while the fragment is attached to an activity,
			// before execute is called.
			progressDialog = new ProgressDialog(getActivity());
		}
	}

	/**
	 * 
	 * Inner class to load image thumbnail from Web.
	 * 
	 */
	private class CircleImageLoader extends AsyncTask<String, Void, Bitmap> {

		CircleImageView avatarView;

		public CircleImageLoader(CircleImageView avatarView) {

			this.avatarView = avatarView;
		}

		/**
		 * The download and decode work the same way as in ImageViewLoader, except that failures
		 * also print a stack trace.
		 */
		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap bitmap = null;
			String imgUrl = urls[0];

			try {
				URL url = new URL(imgUrl);

				InputStream in = url.openStream();
				bitmap = BitmapFactory.decodeStream(in);
				in.close();

			} catch (Exception e) {
				Log.e("Error", String.valueOf(e.getMessage()));
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		protected void showBitmap(Bitmap result) {
			avatarView.setImageBitmap(result);
		}
	}
}
