/*
 * Shows the conversation inbox and reloads it from the server each time the fragment starts,
 * through MessageManager.getAllMessages. On success, the callback reads every stored KEAMessage
 * from the local database, binds it through a new MessagingListAdapter and re-attaches the tap,
 * long-press and pull-to-refresh listeners so they use that adapter. It also clears all
 * notifications. On failure it shows a retry panel or asks the host to show the re-login screen.
 * The host activity must implement FragmentsInterface, which opens conversations and contacts. The
 * taskLock flag is shared with those listeners and blocks taps and refreshes while a request runs.
 */
package nz.co.prinotor.fragments.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.object.SC;

import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.EndlessRefreshListView;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.gcm.GCMHelper;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managers.MessageManager;
import nz.co.prinotor.utils.Utils;

import org.json.JSONObject;

public class FragmentMessaging extends BaseFragment implements View.OnClickListener{
	
	private EndlessRefreshListView messageListView;
	private Http2 currentMessagesRequest;
	private RelativeLayout rootView;
	/**
	 * Replaced on each successful load. Each row position minus one indexes into this list.
	 */
	private List<KEAMessage> messageList;
	/**
	 * Set in onAttach and used for every screen change, so it must be set before any click or
	 * request callback runs.
	 */
	private FragmentsInterface mCallback;
	private RelativeLayout emptyListView;
	/**
	 * True from the start of a request until its onSuccess or onFail finishes. While it is true,
	 * taps and pull-to-refresh are ignored.
	 */
	private boolean taskLock = false;
	private LinearLayout loadingView, errorView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view itself.
		rootView = (RelativeLayout)inflater.inflate(R.layout.fragment_messaging, container, false);
		super.setGoogleAnalyticsScreenName("messaging_inbox"); //start google analytics tracking
		messageListView = (EndlessRefreshListView)rootView.findViewById(R.id.messagingListView);
		// The empty-state view is inflated on its own with a 50dp top margin and then added beside
		// the list.
		emptyListView = (RelativeLayout)((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.emptyview_layout_messaging, null, false);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.topMargin = (int)Utils.dpToPixels(getActivity(), 50);
		emptyListView.setLayoutParams(param);
		((ViewGroup)messageListView.getParent()).addView(emptyListView, 0);
	
		// The list hides itself and shows this view while its adapter has no rows.
		messageListView.setEmptyView(emptyListView);
		// The footer is handled in onClick, which opens the contacts screen.
		rootView.findViewById(R.id.createMessageFooter).setOnClickListener(this);
		loadingView = (LinearLayout)rootView.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout)rootView.findViewById(R.id.requestErrorView);
		return rootView;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, so returning to the inbox always reloads it with the loading panel.
		sendGetAllMessagesRequest(true);
	}
	
	 @Override
	    public void onAttach(Activity activity) {
	        super.onAttach(activity);

	        // Make sure that container activity implement the callback interface
	        try {
	            // Casting here fails at attach time rather than on the first click or callback.
	            mCallback = (FragmentsInterface) activity;
	        } catch (ClassCastException e) {
	            throw new ClassCastException(activity.toString()
	                    + " must implement FragmentsInterface");
	        }
	    }
	 
	 public void onResume()
	 {
		 super.onResume();
		 if( getActivity() != null )
		 {
			//cancel all notifications
		    NotificationManager mNotificationManager =
		        (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		    // Clears all of the app's notifications while the inbox is showing.
		    mNotificationManager.cancelAll();
		 }
	 }
	 
	 @Override
	    public void onPause()
	    {
			super.onPause();
			MainActivity mainActivity = SC.ast(getActivity(), MainActivity.class);
			if(mainActivity != null)
			{
				RLog.d("Updating count....");
				// Taps in this list mark messages read, so the host recounts unread messages when
				// the inbox is left.
				mainActivity.updateUnreadMessageCount();
			}
	    }
	 
	 @Override
	 public void onClick(View v)
	 {
	        // One listener serves both the footer and the retry button, which onFail wires to this
	        // fragment.
	        switch (v.getId()) {
	        case R.id.createMessageFooter:
	        	showContactsFragment();
	         break;
	        case R.id.errorRequestionTryAgainButton:
	        	sendGetAllMessagesRequest(true);
	        	break;
	        }
	 }
	 
	 public void refreshViewMessagesIfBehindConversation()
	 {
		 // Passes false so the reload happens without the loading panel.
		 this.sendGetAllMessagesRequest(false);
	 }
	 
	 public void sendGetAllMessagesRequest(boolean showLoading)
	 {
		// Set before the request is sent, so listeners bound by an earlier load stop reacting
		// right away.
		this.taskLock = true;
		MessageManager.getAllMessages(new HttpCallback() {			
			
			// Created anew for each request and kept here so the item listeners can redraw it
			// after changes.
			MessagingListAdapter messageAdapter;
			
			@Override
			public void onStart() {
				//Don't disturb user if list is visible and its a refresh
				if( showLoading && !messageListView.isPullRefreshing() )
				{
					loadingView.setVisibility(View.VISIBLE);
					errorView.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void onProgressUpdate(Integer... values) {

				
			}

			@Override
			public void onSuccess(JSONObject response) {
				// The list is taken from the local database, not from the response object, which
				// is not read here.
				messageList = DatabaseManager.getInstance().getAllOfClass(KEAMessage.class);
				// If the fragment has no activity, no adapter is set, but the listeners below are
				// still attached.
				if (messageList != null && getActivity() != null) {
					messageAdapter = new MessagingListAdapter(
							getActivity().getApplicationContext(), messageList);				
					messageListView.setAdapter(messageAdapter);

					GCMHelper gcmHelper = new GCMHelper(getActivity()
							.getApplicationContext());
					String regid = gcmHelper.getRegistrationId(getActivity()
							.getApplicationContext());

					// Registers for push messages when the stored id is empty or contains the text
					// "error".
					if (TextUtils.isEmpty(regid) || regid.contains("error")) {
						gcmHelper.registerInBackground(getActivity(),
								AppConstants.GCM_SENDER_ID);
					}
				}

				// The listeners are re-attached on every success so that they capture this
				// callback's adapter.
				messageListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									final View v, int position, long id) {
								if (!taskLock) {
									// Full list begins at 1, so change position
									// to take this into account
									final int newPos = position - 1;
									// For example, tapping the first conversation gives position
									// 1, so newPos is 0.
									KEAMessage m = messageList.get(newPos);
									String otherUserId = m.otherUserId;
									m.markAsRead();
									// The row is marked read before the conversation opens, and
									// the adapter redraws it.
									messageAdapter.notifyDataSetChanged();

									// Let the activity know to open the correct
									// conversation
									mCallback
											.viewMessagingConversationFragment(otherUserId);
								}
							}
						});

				messageListView
						.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(
									AdapterView<?> adapterView, View view,
									int position, long id) {
								// Alert the user that the conversation is about
								// to be deleted and confirm selection
								// Full list begins at 1, so change position to
								// take this into account
								final int newPos = position - 1;
								// Unlike a tap, a long press does not check taskLock.
								KEAMessage m = messageList.get(newPos);
								final String otherUsersId = m.otherUserId;
								// Create the Dialog here
								AlertDialog d = new AlertDialog.Builder(
										getActivity())
										.setTitle("Delete conversation")
										.setMessage(
												"Are you sure you want to permanently delete this conversation and all messages associated with it?")
										.setCancelable(true)
										.setPositiveButton(
												"Yes",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														// send post request to
														// delete the
														// conversation. Its toasts take the
														// application's context, as the inbox
														// may be left before the answer comes.
														final Context context = getActivity().getApplicationContext();
														// Removes the conversation from the server; only a
														// successful answer removes it from the in-memory
														// list.
														MessageManager
																.deleteConversationRequest(
																		otherUsersId,
																		(ActionBarActivity) getActivity(),
																		new MessageManager.DeleteMessagesCallback() {
																			@Override
																			public void onSuccess() {
																				Toast.makeText(
																						context,
																						"Conversation deleted",
																						Toast.LENGTH_SHORT)
																						.show();
																				messageList
																						.remove(m);
																				messageAdapter
																						.notifyDataSetChanged();
																			}

																			@Override
																			public void onFail() {
																				Toast.makeText(
																						context,
																						"Conversation not deleted, please try again",
																						Toast.LENGTH_SHORT)
																						.show();
																			}
																		});

													}
												})
										.setNegativeButton(
												"Cancel",
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();

													}
												}).show();
								// The message view exists only after show(), so it is looked up
								// and centred afterwards.
								TextView messageText = (TextView) d
										.findViewById(android.R.id.message);
								messageText.setGravity(Gravity.CENTER);

								// Returning true consumes the long press, so no tap event follows
								// it.
								return true;
							}

						});
				messageListView
						.setPullToRefreshListener(new EndlessRefreshListView.PullToRefreshListener() {
							@Override
							public void onRefresh() {
								// A pull made during a running request is dropped rather than
								// queued.
								if (!taskLock)
									sendGetAllMessagesRequest(false);
							}
						});
				// Ends the pull indicator when this load was started by a pull.
				if( messageListView.isPullRefreshing() ) messageListView.stopRefresh();
				//cancel all notifications
			    if( getActivity() != null )
			    {
				    NotificationManager mNotificationManager =
				        (NotificationManager)getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				    mNotificationManager.cancelAll();
			    }
				// The loading panel is hidden and the lock is released last, after the listeners
				// are in place.
				loadingView.setVisibility(View.GONE);
				taskLock = false;
				
			}

			@Override
			public void onFail(String errorHeader, String errorText) {
				
				// The loading panel is hidden whatever the cause of the failure.
				loadingView.setVisibility(View.GONE);
				
					//Tell user there was a problem and try again button
					if( currentMessagesRequest == null || currentMessagesRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT)
					{
					errorView.setVisibility(View.VISIBLE);
					Button tryAgainButton = (Button)errorView.findViewById(R.id.errorRequestionTryAgainButton);
					tryAgainButton.setOnClickListener(FragmentMessaging.this);
					TextView headerText = (TextView)errorView.findViewById(R.id.errorHeader);
					headerText.setText(errorHeader);
					TextView errorTextView = (TextView)errorView.findViewById(R.id.errorText);
					errorTextView.setText(errorText);
					}
					else
							mCallback.showServerForcedReloginFragment();
					
					// Released in both branches, so retry and pull-to-refresh can start a new
					// request.
					taskLock = false;
				
				
			}

	 
		 
		});
	 }
	
	private void showContactsFragment() {
		// Opening contacts is left to the host activity.
		mCallback.showContactsFragment();
	}
	
	

}
