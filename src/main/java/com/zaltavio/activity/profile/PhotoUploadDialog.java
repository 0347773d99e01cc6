package com.zaltavio.activity.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.zaltavio.R;

/**
 * Shows the R.array.photoOptions items as a list and reports the tapped index to the host
 * activity.
 */
public class PhotoUploadDialog extends DialogFragment
{
    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface PhotoUploadDialogListener
    {
        public void onPhotoUploadDialogClick(DialogFragment dialog, int id);
    }

    // Use this instance of the interface to deliver action events
    PhotoUploadDialogListener photoUploadDialogListener;

    // Override the Fragment.onAttach() method to instantiate the PhotoUploadDialogListener
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try
        {
            // Instantiate the PhotoUploadDialogListener so we can send events to the host
        	photoUploadDialogListener = (PhotoUploadDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement PhotoUploadDialogListener");
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// getActivity() is used, so this must only run while the fragment is attached.
		AlertDialog.Builder cameraDialog = new AlertDialog.Builder(getActivity());

		cameraDialog.setItems(R.array.photoOptions, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            	// which is the zero-based position in R.array.photoOptions. The host must map
            	// indices in the same order as that array, so reordering the array changes the
            	// actions.
            	photoUploadDialogListener.onPhotoUploadDialogClick(PhotoUploadDialog.this, which);
            }
		});

		return cameraDialog.create();
	}
}
