/*
 * Shows a live preview from a Camera that the caller opened and passed in, drawn on this
 * SurfaceView, which registers itself as its own holder's callback. When the surface is created,
 * it sets the display orientation to match the screen, binds the preview to the holder, starts it
 * and asks for one autofocus. That autofocus callback may switch the camera to continuous-picture
 * focus. On any surface change the preview is stopped and restarted on the same holder. No method
 * here opens, stops for good or releases the camera.
 */
package alvedex.it.yougotour;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder holder;
    private Camera camera;

    /**
     * The camera must already be open, because every callback below calls it without a null check.
     */
    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        holder = this.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }


    protected void onDraw(Canvas canvas) {
        Log.w(this.getClass().getName(), "On Draw Called");
    }

    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        try {

            Camera.Parameters parameters = camera.getParameters();
            // Only ECLAIR_MR1 takes the parameters path below. Every other API level, older or
            // newer, rotates the preview with setDisplayOrientation.
            int currentVersion = Build.VERSION.SDK_INT;
            Log.d("System out", "currentVersion " + Build.VERSION.SDK);
            Log.d("System out", "currentVersion " + currentVersion);
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if(currentVersion != Build.VERSION_CODES.ECLAIR_MR1){
                    camera.setDisplayOrientation(90);
                } else {
                    Log.d("System out", "Portrait " + currentVersion);
                    // On that level the 90 degrees goes into the camera parameters, where it sets
                    // the rotation of captured pictures rather than turning the on-screen preview.
                    parameters.setRotation(90);
                    camera.setParameters(parameters);
                }
            }
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if(currentVersion != Build.VERSION_CODES.ECLAIR_MR1){
                    camera.setDisplayOrientation(0);
                } else {
                    Log.d("System out", "Landscape " + currentVersion);
                    // Raw parameter keys are set by name here, orientation to landscape and
                    // rotation to 90, then applied in one setParameters call.
                    parameters.set("orientation", "landscape");
                    parameters.set("rotation", 90);
                    camera.setParameters(parameters);
                }
            }
            // The preview is bound and started only after the orientation work, so it starts
            // already rotated.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // After the first autofocus, continuous-picture mode is switched on if the camera
            // supports it and it is not already set. Focus areas are cleared only when the device
            // supports them, then the preview is restarted.
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // se non è abilitato l'autofocus lo attiva
                    if (!camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                            && camera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        Camera.Parameters params = camera.getParameters();
                        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                        if (params.getMaxNumFocusAreas() > 0) {
                            params.setFocusAreas(null);
                        }
                        camera.setParameters(params);
                        camera.startPreview();
                    }
                }
            });
        } catch (IOException e) {
            // Only the IOException from setPreviewDisplay is caught. A runtime failure from the
            // camera calls above propagates.
            Log.d("ERROR", "Error setting camera preview: " + e.getMessage());
        }
    }

    /**
     * Leaves the camera and its preview untouched when the surface goes away.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Each change stops and restarts the preview on the stored holder. The format and the new
        // size in w and h are never passed to the camera.
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }
        // stop preview before making changes
        try {
            camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }
        try {
            camera.setPreviewDisplay(this.holder);
            camera.startPreview();
        } catch (Exception e){
            Log.d("ERROR", "Error starting camera preview: " + e.getMessage());
        }
    }
}
