/*
 * Hosts a camera preview surface and starts a camera source only when a start has been requested
 * and the surface exists. start records the request, while surface creation and each layout pass
 * retry through startIfReady, so whichever comes last actually starts the camera. After starting,
 * the preview size goes to an optional overlay and the view's layout params are adjusted for
 * orientation. onLayout scales the surface to the preview's aspect ratio, and destroying the
 * surface releases the camera source.
 */
package com.calvitec.barcode.mobilevision;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.calvitec.R;
import com.calvitec.util.SnackbarUtil;
import com.google.android.gms.common.images.Size;

public class CameraSourcePreview extends ViewGroup
{

	private static final String TAG = "CameraSourcePreview";

	private Context mContext;
	private SurfaceView mSurfaceView;
	/**
	 * Set by start and cleared only after a successful startIfReady, so later layout passes do not
	 * start the camera again.
	 */
	private boolean mStartRequested;
	/**
	 * The camera can only be started into the holder while this is true.
	 */
	private boolean mSurfaceAvailable;
	private CameraSource mCameraSource;

	private GraphicOverlay mOverlay;

	public CameraSourcePreview(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		mStartRequested = false;
		mSurfaceAvailable = false;

		mSurfaceView = new SurfaceView(context);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.getHolder().addCallback(new SurfaceCallback());
		addView(mSurfaceView);
	}

	/**
	 * Any orientation other than portrait, including undefined, counts as landscape.
	 */
	private boolean isPortraitMode()
	{
		int orientation = mContext.getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			return false;
		}
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			return true;
		}


		return false;
	}

	public void start(CameraSource cameraSource) throws CameraPermissionException, CameraNotFoundException
	{
		// A null source stops whatever is running, and mCameraSource becomes null, so later
		// layouts use the fallback size.
		if (cameraSource == null)
		{
			try
			{
				stop();
			} catch (Exception e)
			{
			}
		}
		mCameraSource = cameraSource;

		if (mCameraSource != null)
		{
			mStartRequested = true;
			startIfReady();
		}
	}

	/**
	 * The overlay is set before start so startIfReady can size it if the surface already exists.
	 */
	public void start(CameraSource cameraSource, GraphicOverlay overlay) throws CameraPermissionException, CameraNotFoundException
	{
		mOverlay = overlay;
		start(cameraSource);
	}

	public void stop()
	{
		if (mCameraSource != null)
		{
			mCameraSource.stop();
		}
	}

	/**
	 * The reference is dropped only when release succeeds; a new start call is needed before
	 * anything shows again.
	 */
	public void release()
	{
		if (mCameraSource != null)
		{
			try
			{
				mCameraSource.release();
				mCameraSource = null;
			} catch (Exception e)
			{
			}

		}
	}

	private void startIfReady() throws CameraPermissionException, CameraNotFoundException
	{
		if (mStartRequested && mSurfaceAvailable)
		{
			try
			{
				// If this throws, mStartRequested stays true, so the next layout pass or surface
				// creation tries again.
				mCameraSource.start(mSurfaceView.getHolder());
			} catch (Exception e)
			{
				throw e;
			}

			if (mOverlay != null)
			{
				Size size = mCameraSource.getPreviewSize();
				int min = Math.min(size.getWidth(), size.getHeight());
				int max = Math.max(size.getWidth(), size.getHeight());

				// Example: a 1280x720 preview gives the overlay 720 wide by 1280 high here, and
				// 1280 by 720 in landscape, where the view's own params are also fixed to those
				// pixel sizes.
				if (isPortraitMode())
				{
					// Swap width and height sizes when in portrait, since it will be rotated by 90 degrees
					mOverlay.setCameraInfo(min, max, mCameraSource.getCameraFacing());
					ViewGroup.LayoutParams params = getLayoutParams();
					params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;

				}
				else
				{
					mOverlay.setCameraInfo(max, min, mCameraSource.getCameraFacing());
					ViewGroup.LayoutParams params = getLayoutParams();
					params.width = max;
					params.height = min;

				}
				requestLayout();
			}

			mStartRequested = false;
		}
	}

	/**
	 * Used from callbacks that cannot throw; each failure becomes a snackbar on the overlay with
	 * its own message.
	 */
	private void startIfReadyHandled()
	{
		try
		{
			startIfReady();
		} catch (CameraPermissionException e)
		{
			SnackbarUtil.showSnackbarWithOk(mOverlay, R.string.camera_permission_missing, 5);
		} catch (CameraNotFoundException e)
		{
			SnackbarUtil.showSnackbarWithOk(mOverlay, R.string.camera_not_found, 5);
		} catch (Exception e)
		{
			SnackbarUtil.showSnackbarWithOk(mOverlay, R.string.camera_exception, 5);
		}
	}

	private class SurfaceCallback implements SurfaceHolder.Callback
	{
		@Override
		public void surfaceCreated(SurfaceHolder surface)
		{
			mSurfaceAvailable = true;

			startIfReadyHandled();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surface)
		{
			// Because of this release, a recreated surface has no source to start until start is
			// called again.
			mSurfaceAvailable = false;

			release();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Fallback size used until a camera source reports its preview size.
		int previewWidth = 320;
		int previewHeight = 240;
		if (mCameraSource != null)
		{
			Size size = mCameraSource.getPreviewSize();
			if (size != null)
			{
				previewWidth = size.getWidth();
				previewHeight = size.getHeight();
			}
		}


		// After this swap the formulas below treat previewHeight as the side spanning the view's
		// width, in either orientation.
		if (!isPortraitMode())
		{
			int tmp = previewWidth;
			previewWidth = previewHeight;
			previewHeight = tmp;
		}


		final int layoutWidth = right - left;
		final int layoutHeight = bottom - top;


		int childWidth = layoutWidth;
		// Portrait example: a 1280x720 preview in a 1080-wide view gives 1080 / 720 * 1280 = 1920
		// high, and portrait height is not clamped.
		int childHeight = (int) (((float) layoutWidth / (float) previewHeight) * previewWidth);
		// If height is too tall using the width scaling mode above, we need
		// to use the
		// height as the scaling factor for the child
		if (!isPortraitMode() && childHeight > layoutHeight)
		{
			// Landscape example: a 1920x1000 view with 720 by 1280 gives height 1080, too tall, so
			// height becomes 1000 and width 1000 / 720 * 1280 = 1777.
			childHeight = layoutHeight;
			childWidth = (int) (((float) layoutHeight / (float) previewWidth) * previewHeight);
		}


		// Every child is laid out from the origin at the scaled size, not centred.
		for (int i = 0; i < getChildCount(); ++i)
		{
			getChildAt(i).layout(0, 0, childWidth, childHeight);
		}

		// Each layout pass is a retry point for a pending start.
		startIfReadyHandled();
	}
}
