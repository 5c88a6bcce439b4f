package nz.co.prinotor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nz.co.prinotor.R;
import nz.co.prinotor.managers.UserPrefsManager;

/**
 * Success screen after adding an event or business. The "type" argument selects the
 * server-supplied texts.
 */
public class FragmentAddingEventOrBusinessSuccess extends Fragment implements Button.OnClickListener{

	//region - Data members
	private FragmentsInterface mCallback;
	private RelativeLayout rootView;
	private Button returnButton;
	private TextView titleHeader,contentHeader;

	//endregion

	//region - Constructing
	public FragmentAddingEventOrBusinessSuccess() {

	}
	//endregion

	//region - Overriden methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.fragment_add_event_or_business_success, container,
				false);
		
		// Requires a "type" argument. Missing arguments or a null type throw when type is used
		// below.
		String type = getArguments().getString("type");

		titleHeader = (TextView) rootView.findViewById(R.id.title);
		contentHeader = (TextView) rootView.findViewById(R.id.content);
		returnButton = (Button) rootView.findViewById(R.id.returnButton);

		//set button listeners
		returnButton.setOnClickListener(this);
		
		//get texts for the added type
		UserPrefsManager userPrefs = new UserPrefsManager(getActivity());
		String title ="", content = "", button = "";
		// Any type other than "business" or "event" leaves all three texts empty.
		if(type.equals("business")){
			//get title, content from user Prefs (these all come from server)
			title = userPrefs.getBusinessAddedTitle();
			content = userPrefs.getBusinessAddedContent();
			button = userPrefs.getBusinessAddedButton();
		} else if(type.equals("event")) {
			//get title, content from user Prefs (these all come from server)
			title = userPrefs.getEventAddedTitle();
			content = userPrefs.getEventAddedContent();
			button = userPrefs.getEventAddedButton();
		}
		
		//display on layout
		titleHeader.setText(Html.fromHtml(title));
		contentHeader.setText(Html.fromHtml(content));
		returnButton.setText(button);

		return rootView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.returnButton:
			mCallback.dismissAddEventOrBusinessSuccessFragment();
			break;
		}
	}
	//endregion

	//region - Overriden Fragment methods
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		try {
			// The host activity must implement FragmentsInterface, or attaching fails with this
			// exception.
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentsInterface");
		}
	}
	//endregion

}
