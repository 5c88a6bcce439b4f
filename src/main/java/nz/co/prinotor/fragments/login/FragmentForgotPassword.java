/*
 * Sends a forgot-password request for an entered email address and shows the outcome on the same
 * screen. Tapping the reset button reads the email field and posts it to "user/forgot". The
 * HttpCallback first swaps the button for a blank button and a spinner, then restores them on the
 * outcome. On success the screen turns into a confirmation, and the button is rewired to dismiss
 * the fragment through the host activity. Server errors appear in a dialog, and failed requests
 * show a toast.
 */
package nz.co.prinotor.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.toolkit.logging.RLog;

import java.util.ArrayList;

import nz.co.prinotor.R;
import nz.co.prinotor.customViews.MyAlertDialogFragment;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentForgotPassword extends BaseFragment implements View.OnClickListener 
{
	private Button resetButton;
	/**
	 * Shown in place of the reset button while a request is running, so it cannot be tapped again.
	 */
	private Button resetButtonBlank;
	private ProgressBar resetLoading;
	private EditText enteredEmail;
    private FragmentsInterface mCallback;
    
    /**
     * Heading and body text, rewritten to a confirmation when the request succeeds.
     */
    private TextView title;
    private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.fragment_forgot_password, container, false);
		
		super.setGoogleAnalyticsScreenName("forgot_password");
		
		enteredEmail = (EditText) rootView.findViewById(R.id.emailInput);
		
		enteredEmail.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN); 
		        // Returning false leaves the touch unconsumed, so the field still takes focus and
		        // opens the keyboard normally.
		        return false;
		    }
		});
		resetButton = (Button) rootView.findViewById(R.id.resetPasswordButton);
		resetButton.setOnClickListener(this);
		
		resetButtonBlank = (Button) rootView.findViewById(R.id.resetPasswordButtonBlank);
		resetLoading = (ProgressBar) rootView.findViewById(R.id.resetLoading);

		title = (TextView) rootView.findViewById(R.id.title);
		text = (TextView) rootView.findViewById(R.id.text);
		
		return rootView;
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
		case R.id.resetPasswordButton:
			doRequest();
			break;
		}
	}
	
	private void doRequest()
	{
		String email = enteredEmail.getText().toString();
		// The email is sent as typed; no check is made on the client.
		sendPasswordRequest(email);
	}
	
	 public void sendPasswordRequest(final String email) 
	 {
		 
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		
		params.add(new BasicNameValuePair("forgot", "true"));
		params.add(new BasicNameValuePair("email", email));
		
		// The form carries forgot=true and the email, posted to "user/forgot".
		Http2 myPoster = new Http2(getActivity().getApplicationContext(), "user/forgot", params, new HttpCallback()
		{
			@Override
			public void onStart() 
			{
				// Runs before the request goes out, replacing the button with its blank twin and a
				// spinner.
				resetButton.setVisibility(View.GONE);
				resetButtonBlank.setVisibility(View.VISIBLE);
				resetLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(JSONObject result) 
			{
				try 
				{
					RLog.i(result.toString(2));
					
					// Throws JSONException when "success" is missing, and that sends the flow to
					// the catch block.
					boolean success = result.getBoolean("success");
					
					if(success)
					{
						title.setText("Success!");
						text.setText("Your reset password request has been sent to " + email);
						
						enteredEmail.setVisibility(View.GONE);
						resetButton.setVisibility(View.VISIBLE);
						resetButton.setText("RETURN TO LOGIN");
						resetButtonBlank.setVisibility(View.GONE);
						resetLoading.setVisibility(View.GONE);
						// Replaces this fragment as the click listener, so doRequest can no longer
						// fire from this button.
						resetButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								mCallback.dismissForgotPasswordFragment();
							}
						});
					}
					else
					{
						resetButton.setVisibility(View.VISIBLE);
						resetButtonBlank.setVisibility(View.GONE);
						resetLoading.setVisibility(View.GONE);
						
						JSONArray errors = result.getJSONArray("error_messages");
						String errorMessage = "";
						
						//Build all error messages
						for(int i = 0; i < errors.length(); i++)
						{
							errorMessage += errors.getString(i);
							
							// Messages are joined with newlines and no trailing one: ["a", "b"]
							// becomes "a\nb", and an empty array gives "".
							if(i != errors.length() - 1)
								errorMessage += "\n";
						}
						
						DialogFragment errorMessagesFragment = MyAlertDialogFragment.newInstance("Error resetting password", errorMessage);        
						// The reply can arrive after the fragment is detached, so the dialog is
						// shown only while an activity is attached.
						if(getActivity() != null)
		                	errorMessagesFragment.show(getActivity().getSupportFragmentManager(), "dialog");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					// A reply without its fields is a failed request: the button comes back.
					onFail(null, null);
				}
			}

			@Override
			public void onFail(String title, String message)
			{
				// Restores the reset button so the user can retry.
				resetButton.setVisibility(View.VISIBLE);
				resetButtonBlank.setVisibility(View.GONE);
				resetLoading.setVisibility(View.GONE);
				
				if(getActivity() != null)
					Toast.makeText(getActivity(), "Resetting password failed! Please try again.", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onProgressUpdate(Integer... values) 
			{
			
			}
		});
		
		myPoster.post();
	 }
	 
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try 
		{
			// mCallback is needed later to dismiss this screen after a successful reset.
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) 
		{
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}
}
