/*
 * Shows a one-button dialog. newInstance stores the title and message in the fragment's arguments,
 * and onCreateDialog reads them back, so the text survives the system re-creating the fragment.
 */
package nz.co.prinotor.customViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Information/error dialog with a title, a message and an OK button.
 */
public class MyAlertDialogFragment extends DialogFragment {

	private static final String ARG_TITLE = "title";
	private static final String ARG_MESSAGE = "message";

	/**
	 * Use this instead of the constructor; only the arguments bundle carries the texts to
	 * onCreateDialog.
	 */
	public static MyAlertDialogFragment newInstance(String title, String message) {
		MyAlertDialogFragment fragment = new MyAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TITLE, title);
		args.putString(ARG_MESSAGE, message);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Nothing is reported to the host: the OK button only dismisses the dialog.
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString(ARG_TITLE))
				.setMessage(getArguments().getString(ARG_MESSAGE))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
	}
}
