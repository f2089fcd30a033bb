/*
 * Runs CameraSourcePreview with Robolectric's shadow camera, checking both that the preview starts
 * and how its GraphicOverlay scales. addCamera registers a single camera at id 0. startPreview
 * builds a fresh activity holding the preview and the overlay, starts a back-facing CameraSource
 * and fires surfaceCreated on the fake surface holder. It then idles the main looper.
 * scaleFactorsOn draws the overlay on a canvas of a chosen size and reads back its two scale
 * factors. One test compares portrait and landscape. The other checks the snackbar for a missing
 * permission, then for a missing back camera.
 */
package com.calvitec.barcode.mobilevision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.calvitec.AppHost;
import com.calvitec.R;
import com.google.android.gms.common.images.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraSourcePreviewTest {

    private Activity activity;
    private GraphicOverlay overlay;
    private CameraSource source;

    private void addCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        // Every call registers its camera at id 0. A test therefore has exactly one camera, facing
        // the way the caller chose.
        ShadowCamera.addCameraInfo(0, info);
    }

    /**
     * Starts a back camera's preview as the scanner screen does, then lets Android create the
     * surface.
     */
    private void startPreview() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout screen = new FrameLayout(activity);
        CameraSourcePreview preview = new CameraSourcePreview(activity, null);
        overlay = new GraphicOverlay(activity, null);
        screen.addView(preview);
        screen.addView(overlay);
        activity.setContentView(screen);

        source = new CameraSource(activity, Camera.CameraInfo.CAMERA_FACING_BACK);
        preview.start(source, overlay);
        // Child 0 of the preview is cast to the SurfaceView whose fake holder carries the
        // callbacks that the preview registered.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Idling runs work that start or surfaceCreated posted to the main thread, so opened
        // cameras and shown snackbars are visible to the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The overlay's scale factors after a draw on a canvas of that size.
     */
    private String scaleFactorsOn(int width, int height) {
        overlay.draw(new Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        // Returns both factors in one string, such as "2.0 x 3.0", so a single assertEquals checks
        // them together.
        return overlay.getWidthScaleFactor() + " x " + overlay.getHeightScaleFactor();
    }

    @Test
    public void thePreviewRunsAndTheOverlayFollowsItsSize() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        addCamera(Camera.CameraInfo.CAMERA_FACING_BACK);

        startPreview();
        // The back camera registered at id 0 is the one opened.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        Size size = source.getPreviewSize();
        int shortSide = Math.min(size.getWidth(), size.getHeight());
        int longSide = Math.max(size.getWidth(), size.getHeight());
        // In portrait the overlay takes the short side as its width.
        assertEquals("2.0 x 3.0", scaleFactorsOn(2 * shortSide, 3 * longSide));

        // The landscape qualifier takes effect for the new activity that startPreview builds. The
        // overlay then pairs the long side with the canvas width instead.
        RuntimeEnvironment.setQualifiers("+land");
        startPreview();
        assertEquals("2.0 x 3.0", scaleFactorsOn(2 * longSide, 3 * shortSide));
    }

    @Test
    public void aMissingPermissionOrCameraShowsASnackbar() throws Exception {
        // No camera permission is granted yet, and only a front camera exists. The first start
        // stops at the permission, and the second, now allowed, finds no back camera.
        addCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
        startPreview();
        assertTrue(AppHost.showsText(overlay.getRootView(), activity.getString(R.string.camera_permission_missing)));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        startPreview();
        assertTrue(AppHost.showsText(overlay.getRootView(), activity.getString(R.string.camera_not_found)));
    }
}
