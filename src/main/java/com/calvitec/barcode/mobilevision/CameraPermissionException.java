/*
 * Checked exception with a message; the preview answers it with a missing-permission snackbar.
 */
package com.calvitec.barcode.mobilevision;

class CameraPermissionException extends Exception
{
	public CameraPermissionException(String detailMessage)
	{
		super(detailMessage);
	}
}
