/*
 * Asks a yes/no question. The question and a caller key travel in the arguments bundle. On Yes,
 * the host activity, which must implement FragmentsInterface, is told to close the add-event or
 * add-business form that matches the key; a key matching neither does nothing further. On No, the
 * dialog is only dismissed.
 */
package nz.co.prinotor.customViews;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import nz.co.prinotor.fragments.FragmentsInterface;

/**
 * Yes/No question. "Yes" closes the form named by the caller key through the host activity;
 * "No" only closes the dialog.
 */
public class MyPromptDialogFragment extends DialogFragment {

	/**
	 * Caller keys passed to newInstance must equal one of these exactly (case-sensitive equals),
	 * or Yes has no effect on the host.
	 */
	private static final String CALLER_ADD_EVENT = "Fragment_Events_Add";
	private static final String CALLER_ADD_BUSINESS = "Fragment_Businesses_Add";

	private static final String ARG_QUESTION = "question";
	private static final String ARG_CALLER = "caller";

	public static MyPromptDialogFragment newInstance(String question, String callerKey) {
		MyPromptDialogFragment fragment = new MyPromptDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_QUESTION, question);
		args.putString(ARG_CALLER, callerKey);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read once when the dialog is built and captured by the Yes listener.
		final String caller = getArguments().getString(ARG_CALLER);
		return new AlertDialog.Builder(getActivity())
				.setMessage(getArguments().getString(ARG_QUESTION))
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The activity is fetched at click time; a host that does not implement
						// FragmentsInterface throws ClassCastException here.
						FragmentsInterface host = (FragmentsInterface) getActivity();
						if (CALLER_ADD_EVENT.equals(caller)) {
							host.dismissAddEventFragment();
						} else if (CALLER_ADD_BUSINESS.equals(caller)) {
							host.dismissAddBusinessFragment();
						}
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				})
				.create();
	}
}
