/*
 * Second step of the comment wizard: the user picks images, sees up to three of them and uploads
 * all of them against the comment id that RatingFragment stored in YouGoTourApplication.commentId.
 * The gallery button opens a chooser with request code 1. onActivityResult then decodes each
 * returned image at reduced size into the bitmaps list and the ImageViews, and enables the upload
 * button. On API levels above JELLY_BEAN, a result carrying ClipData is read item by item, and
 * every other result goes to handleImageResult, which reads the single Uri from getData(). The
 * upload button sends the whole list with the user id from the intent extras.
 */
package alvedex.it.yougotour;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import alvedex.it.yougotour.util.ApiClient;
import org.codepond.wizardroid.WizardStep;

public class PhotoUploadFragment extends WizardStep {
    int commentValue;
    ImageView imageView1;
    ImageView imageView2;
    ImageView imageView3;
    /**
     * Both come from the activity's intent extras IDESERCENTE and IDUTENTE and stay null when
     * there are none. Only userId is sent with the upload.
     */
    String shopId, userId;
    Button uploadButton;
    /**
     * Null until the first pick succeeds. Each new result replaces the whole list, so picking
     * again drops the earlier images instead of adding to them.
     */
    ArrayList<Bitmap> bitmaps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.wizard_step_due, container, false);
        Bundle extras = getActivity().getIntent().getExtras();

        if (extras != null) {
            shopId = extras.getString("IDESERCENTE");
            userId = extras.getString("IDUTENTE");
        }
        SharedPreferences sharedPref = getActivity().getSharedPreferences("YouGoTourPreference", Context.MODE_PRIVATE);
        commentValue = sharedPref.getInt("commentValue", 0);

        imageView1 = (ImageView) rootView.findViewById(R.id.image);
        imageView2 = (ImageView) rootView.findViewById(R.id.image1);
        imageView3 = (ImageView) rootView.findViewById(R.id.image2);


        uploadButton = (Button) rootView.findViewById(R.id.buttonUpload);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays up for the whole 7000 ms delay plus the upload time, and it
                // blocks input with no cancel.
                final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading), true);
                // The Handler belongs to the click thread, so after 7000 ms the upload runs on
                // that same thread, whose policy is relaxed here on every API level. Its result
                // is in before the dialog closes.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("YouGoTour", "btnUpload");
                        ApiClient client = new ApiClient();
                        // The comment id is read only when the runnable fires, so it is the one
                        // RatingFragment stored most recently.
                        final boolean success = client.uploadCommentImages(YouGoTourApplication.commentId, userId, bitmaps);

                        // A screen left meanwhile took its dialog with it and shows no result.
                        if (getActivity() == null) {
                            return;
                        }
                        progressDialog.dismiss();
                        if (success) {
                            // The runnable already runs on the main thread, so runOnUiThread shows
                            // the toast at once.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(
                                            getActivity().getApplicationContext(),
                                            getString(R.string.msgUploadOk),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            getActivity().runOnUiThread(new Runnable() {

                                @Override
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
            }
        });

        Button galleryButton = (Button) rootView.findViewById(R.id.buttonGallery);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main chooser target is any app that returns content of an image type.
                Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentIntent.setType("image/*");

                // The media store picker is offered next to it as an extra initial choice.
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pick.setType("image/*");

                // Multiple selection is requested only on API levels above JELLY_BEAN, the same
                // gate onActivityResult uses to look for ClipData.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                    StrictMode.setThreadPolicy(policy);

                    pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }

                Intent chooserIntent = Intent.createChooser(contentIntent, "Select Image");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{pick});

                // Request code 1 is the only code onActivityResult and handleImageResult act on.
                startActivityForResult(chooserIntent, 1);
            }
        });

        return rootView;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // Non-null when the picker returns its items as ClipData. A single-Uri
                        // result goes to handleImageResult instead.
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            bitmaps = new ArrayList<>();
                            // Every item is decoded and added to bitmaps, but only items 0, 1 and
                            // 2 are shown.
                            for (int i = 0; i < clipData.getItemCount(); i++) {
                                try {
                                    Uri currImageURI = clipData.getItemAt(i).getUri();
                                    // First pass reads only the image bounds.
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    // With inJustDecodeBounds set, decodeStream returns no bitmap
                                    // and only fills outWidth and outHeight. The stream is then
                                    // reopened for the real decode because this pass consumed it.
                                    options.inJustDecodeBounds = true;
                                    InputStream in = getActivity().getContentResolver().openInputStream(currImageURI);
                                    Bitmap myBitmap = BitmapFactory.decodeStream(in, null, options);
                                    in.close();
                                    // Images wider than 1280 px are sampled by 4 and the rest by
                                    // 2. For example, 4000 px wide becomes about 1000 px, and 1280
                                    // px becomes 640 px. New Options objects clear
                                    // inJustDecodeBounds so the second pass decodes pixels.
                                    if (options.outWidth > 1280) {
                                        options = new BitmapFactory.Options();
                                        options.inSampleSize = 4;
                                        in = getActivity().getContentResolver().openInputStream(currImageURI);
                                        myBitmap = BitmapFactory.decodeStream(in, null, options);
                                    } else {
                                        options = new BitmapFactory.Options();
                                        options.inSampleSize = 2;
                                        in = getActivity().getContentResolver().openInputStream(currImageURI);
                                        myBitmap = BitmapFactory.decodeStream(in, null, options);
                                    }
                                    in.close();
                                    bitmaps.add(myBitmap);
                                    // The ImageView slot follows the item index i, not the list
                                    // size, so an item that failed leaves its own slot unchanged.
                                    if (i == 0) {
                                        imageView1.setImageBitmap(myBitmap);
                                    } else if (i == 1) {
                                        imageView2.setImageBitmap(myBitmap);
                                    } else if (i == 2) {
                                        imageView3.setImageBitmap(myBitmap);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Enabled after the loop even when every item failed and bitmaps is
                            // empty.
                            uploadButton.setEnabled(true);
                        } else {
                            // handleImageResult checks the request code, result and data again, so
                            // these fallbacks only load something for an OK result with a single
                            // Uri.
                            handleImageResult(requestCode, resultCode, data);
                        }
                    } else {
                        handleImageResult(requestCode, resultCode, data);
                    }
                } else {
                    handleImageResult(requestCode, resultCode, data);
                }
            } else {
                handleImageResult(requestCode, resultCode, data);
            }
        } else {
            handleImageResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles the single-image result. The list is replaced before decoding, so a failure leaves
     * bitmaps empty and the upload button unchanged, and a success shows the image in the first
     * ImageView only.
     */
    private void handleImageResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {

                    Uri currImageURI = data.getData();

                    if (currImageURI != null) {
                        bitmaps = new ArrayList<Bitmap>();
                        try {
                            // First pass reads only the image bounds.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            InputStream in = getActivity().getContentResolver().openInputStream(currImageURI);
                            Bitmap myBitmap = BitmapFactory.decodeStream(in, null, options);
                            in.close();
                            // Same width rule as the multi-image path. For example, 2000 px is
                            // sampled by 4 to about 500 px.
                            if (options.outWidth > 1280) {
                                options = new BitmapFactory.Options();
                                options.inSampleSize = 4;
                                in = getActivity().getContentResolver().openInputStream(currImageURI);
                                myBitmap = BitmapFactory.decodeStream(in, null, options);
                            } else {
                                options = new BitmapFactory.Options();
                                options.inSampleSize = 2;
                                in = getActivity().getContentResolver().openInputStream(currImageURI);
                                myBitmap = BitmapFactory.decodeStream(in, null, options);
                            }
                            in.close();
                            bitmaps.add(myBitmap);
                            imageView1.setImageBitmap(myBitmap);
                            uploadButton.setEnabled(true);
                        } catch (Exception e) {// Do nothing
                        }
                    }
                }
            }
        }
    }
}
