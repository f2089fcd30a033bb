/*
 * Checked exception with a message; the preview answers it with a camera-not-found snackbar.
 */
package com.calvitec.barcode.mobilevision;

class CameraNotFoundException extends Exception
{
	public CameraNotFoundException(String detailMessage)
	{
		super(detailMessage);
	}
}
