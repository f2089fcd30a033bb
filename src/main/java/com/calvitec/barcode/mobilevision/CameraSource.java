package com.calvitec.barcode.mobilevision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.images.Size;

import java.io.IOException;
import java.util.List;

/**
 * Runs the preview of one camera, chosen by its facing, on a surface.
 */
public class CameraSource
{
	// The preview size is the supported one closest to this.
	private static final int WANTED_WIDTH = 1280;
	private static final int WANTED_HEIGHT = 720;

	private Context mContext;
	private int mFacing;
	private Camera mCamera;
	private Size mPreviewSize;

	public CameraSource(Context context, int facing)
	{
		mContext = context;
		mFacing = facing;
	}

	/**
	 * Opens the camera, shows its preview on the holder and starts it. Any failure other than the
	 * two checked ones is thrown unchecked.
	 */
	public void start(SurfaceHolder holder) throws CameraPermissionException, CameraNotFoundException
	{
		if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			throw new CameraPermissionException("The camera permission is not granted");
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraId = -1;
		// The loop stops at the first camera with the wanted facing, so info still holds that
		// camera's data when getDisplayOrientation reads it.
		for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; ++i)
		{
			Camera.getCameraInfo(i, info);
			if (info.facing == mFacing)
			{
				cameraId = i;
			}
		}
		if (cameraId < 0)
		{
			throw new CameraNotFoundException("No camera faces " + mFacing);
		}

		// If any step below throws, mCamera stays set, so stop still releases it.
		mCamera = Camera.open(cameraId);
		Camera.Parameters parameters = mCamera.getParameters();
		Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes());
		parameters.setPreviewSize(size.width, size.height);
		mCamera.setParameters(parameters);
		mCamera.setDisplayOrientation(getDisplayOrientation(info));
		// This is set only once the parameters are accepted. It is null before start and after
		// stop.
		mPreviewSize = new Size(size.width, size.height);

		try
		{
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e)
		{
			throw new RuntimeException(e);
		}
		mCamera.startPreview();
	}

	private static Camera.Size pickPreviewSize(List<Camera.Size> sizes)
	{
		// The list must not be empty. Ties keep the earlier size, since the comparison is strict.
		Camera.Size best = sizes.get(0);
		for (Camera.Size size : sizes)
		{
			// The score is the distance from 1280x720. 1920x1080 scores 640+360=1000, while
			// 1280x960 scores 0+240=240 and wins.
			if (Math.abs(size.width - WANTED_WIDTH) + Math.abs(size.height - WANTED_HEIGHT)
					< Math.abs(best.width - WANTED_WIDTH) + Math.abs(best.height - WANTED_HEIGHT))
			{
				best = size;
			}
		}
		return best;
	}

	/**
	 * The rotation that shows the camera's image upright on the display as it is turned now.
	 */
	private int getDisplayOrientation(Camera.CameraInfo info)
	{
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		// Surface.ROTATION_0 to ROTATION_270 are 0 to 3, quarter turns.
		int degrees = windowManager.getDefaultDisplay().getRotation() * 90;

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
		{
			// The front camera's image is mirrored.
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		// Example: orientation 90 with the display unrotated gives 90. With the display at 90 it
		// gives 0.
		return (info.orientation - degrees + 360) % 360;
	}

	public void stop()
	{
		// Calling stop before start, or twice, leaves the camera alone and only clears the size.
		if (mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		mPreviewSize = null;
	}

	/**
	 * Stops the preview and frees the camera, after which the source is not used again.
	 */
	public void release()
	{
		stop();
	}

	public Size getPreviewSize()
	{
		return mPreviewSize;
	}

	public int getCameraFacing()
	{
		return mFacing;
	}
}
