/*
 * Full-screen camera that takes one photo for a review. The camera is opened in onResume and
 * released in onPause, so it is held only while the screen is visible. openCamera also puts a
 * fresh CameraPreview into the container and enables the shot button again. A tap disables the
 * button and calls takePicture with this activity as the JPEG callback. onPictureTaken then
 * decodes, rotates and stores the bitmap in the shared reviewImages list, reopens MainActivity
 * with ISCAMERA and closes this screen.
 */
package alvedex.it.yougotour;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Takes one photo for the review being written. The photo is appended to
 * YouGoTourApplication.reviewImages, and MainActivity is opened again with the ISCAMERA extra,
 * which shows ReviewFragment with the draft.
 */
public class CameraActivity extends AppCompatActivity implements Camera.PictureCallback {

    /**
     * Non-null only between openCamera and releaseCamera; the click handler and openCamera both
     * test it.
     */
    private Camera camera;
    private FrameLayout previewContainer;
    private Button shotButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // CameraPreview takes the opened camera in its constructor, so the screen is built here.
        FrameLayout root = new FrameLayout(this);
        previewContainer = new FrameLayout(this);
        root.addView(previewContainer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        shotButton = new Button(this);
        shotButton.setText(R.string.scatta);
        shotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (camera != null) {
                    // Disabled so a second tap cannot call takePicture before the first callback
                    // arrives; openCamera enables it again.
                    shotButton.setEnabled(false);
                    camera.takePicture(null, null, CameraActivity.this);
                }
            }
        });
        root.addView(shotButton, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        openCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    private void openCamera() {
        // Keeps a camera that is already open instead of opening a second one.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Log.e("CameraActivity", "Camera not available: " + e.getMessage());
        }
        // Camera.open returns null on a device with no back-facing camera, so both a thrown
        // failure and a null result end the activity.
        if (camera == null) {
            finish();
            return;
        }
        // Any old preview was built on a released camera, so it is replaced by one built on the
        // new instance.
        previewContainer.removeAllViews();
        previewContainer.addView(new CameraPreview(this, camera));
        shotButton.setEnabled(true);
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release. The field is then nulled because a released
            // camera must not be used again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The JPEG of the shot: decoded at the picker's size rule (wider than 1280 px at a quarter,
     * otherwise at half), turned upright in portrait as CameraPreview turns the preview, and added
     * to the review's images.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera shotCamera) {
        // The first pass reads only the size: with inJustDecodeBounds no pixels are allocated, and
        // only outWidth and outHeight are filled.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: a 2592 px wide shot is decoded with 4, giving 648 px; a 1280 px wide shot is
        // decoded with 2, giving 640 px.
        options.inSampleSize = bounds.outWidth > 1280 ? 4 : 2;
        Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, options);

        if (photo != null) {
            // The JPEG keeps the sensor's landscape orientation, so in portrait the bitmap is
            // redrawn rotated by 90 degrees.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            }
            // The shared list is recreated if another screen has set it to null.
            if (YouGoTourApplication.reviewImages == null) {
                YouGoTourApplication.reviewImages = new ArrayList<Bitmap>();
            }
            YouGoTourApplication.reviewImages.add(photo);
        }

        // The camera is freed before leaving so that other screens can open it; onPause then finds
        // nothing to release.
        releaseCamera();

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ISCAMERA", true);
        startActivity(intent);
        // finish removes this screen, so Back from the review does not return to the camera.
        finish();
    }
}
