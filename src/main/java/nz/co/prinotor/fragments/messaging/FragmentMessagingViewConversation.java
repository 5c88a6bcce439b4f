/*
 * Shows one conversation with another member: a header for that member, a message list that pages
 * backwards, a reply box and a block toggle. onStart resets to page 1 and calls
 * sendGetConversationRequest, which fetches a page of messages, first fetching the member from the
 * server when the local database lacks it, then hands off to populateContentAndFinish to fill the
 * header and list. The list's isLoadingMore state decides whether a result replaces the adapter or
 * is put in front of it. Sending a reply, an incoming message and the retry button each reset
 * pageCount to 1 and reload. The host activity, cast in onAttach, receives the title, action-bar,
 * refresh and relogin calls.
 */
package nz.co.prinotor.fragments.messaging;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.string.StringHelper;

import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.R;
import nz.co.prinotor.animationListener.AnimationInListener;
import nz.co.prinotor.animationListener.AnimationOutListener;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.customViews.ReverseEndlessRefreshListView;
import nz.co.prinotor.customViews.ReverseEndlessRefreshListView.EndlessLoadListener;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircle;
import nz.co.prinotor.customViews.UniversalImageLoadingListenerCircleBlocked;
import nz.co.prinotor.fragments.BaseFragment;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.MemberManager;
import nz.co.prinotor.managers.MessageManager;
import nz.co.prinotor.utils.Logger;
import nz.co.prinotor.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentMessagingViewConversation extends BaseFragment implements OnClickListener {

	private final String TAG = "Fragment_Messaging_View_Conversation";
	private RelativeLayout rootView;
	private FragmentsInterface mCallback;
	private ReverseEndlessRefreshListView conversationListView;
	private RelativeLayout emptyListView;
	private LinearLayout loadingView;
	private LinearLayout errorView;
	private MessagingViewConversationListArrayAdapter messageAdapter;
	private TextView senderName;
	private TextView senderJob;
	private RelativeLayout senderContainer;
	private ImageView senderPic;
	private ProgressBar senderSpinner;
	private Button sendMessageButton;
	private RelativeLayout blockContainer;
	private ImageView blockImage;
	private ProgressBar blockLoading;
	private TextView blockText;
	private EditText messageInput;
	private RelativeLayout messageInputContainer;
	/**
	 * Backing list for the adapter; rebuilt from a copy of pageMessages on each load that is not a
	 * load-more.
	 */
	private ArrayList<KEAMessage> messageList;
	private ImageView sendMessageButtonBlank;
	private ProgressBar sendMessageLoading;
	/**
	 * Messages from the latest page request only, replaced with a new list at the start of every
	 * request.
	 */
	private ArrayList<KEAMessage> pageMessages;
	/**
	 * Null until found in the local database or fetched from the server; block clicks are ignored
	 * while it is null.
	 */
	private KEAMember otherUser = null;
	private String otherUserId;
	/**
	 * Page number sent with each message request; load-more increments it and every full reload
	 * sets it back to 1.
	 */
	private int pageCount = 1;
	/**
	 * Keeps the member's name from being pushed to the host's title stack more than once per
	 * fragment instance.
	 */
	private boolean onlyAddOnce = false;
	/**
	 * Lets the first populate with an activity set the block label and input bar without
	 * animation.
	 */
	protected boolean doOnce = true;
	/**
	 * Thumbnail name from the member, kept so the header picture can be redrawn after a block
	 * change.
	 */
	protected String imageName = "";
	/**
	 * Both requests are cancelled in onDestroy, and their error codes decide between a toast and
	 * the relogin screen.
	 */
	private Http2 currentBlockRequest;
	private Http2 currentSendReplyRequest;
	/**
	 * Set while a block or unblock request is in flight so a second tap cannot start another.
	 */
	private boolean blockLock = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Not attached to the container here; the fragment framework adds the returned view
		// itself.
		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_messaging_view_conversation, container, false);
		super.setGoogleAnalyticsScreenName("messaging_conversation");

		// mCallback is already set because onAttach runs before onCreateView.
		mCallback.hideActionBarForMessaging();

		conversationListView = (ReverseEndlessRefreshListView) rootView.findViewById(R.id.conversationListView);
		conversationListView.setLoadMoreLoadingView(R.layout.endless_scrollview_footer);

		// The empty view is inflated on its own and added to the list's parent at index 0, so it
		// is drawn beneath the other children, then registered so the list shows it while the
		// adapter has no rows.
		emptyListView = (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.emptyview_layout_messaging_view_conversation, null, false);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// 85dp turned into pixels for this screen, e.g. 170 pixels at a density of 2.0.
		param.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 85, getActivity().getResources().getDisplayMetrics());

		emptyListView.setLayoutParams(param);
		((ViewGroup) conversationListView.getParent()).addView(emptyListView, 0);
		conversationListView.setEmptyView(emptyListView);

		loadingView = (LinearLayout) rootView.findViewById(R.id.loadingListLayout);
		errorView = (LinearLayout) rootView.findViewById(R.id.requestErrorView);
		senderName = (TextView) rootView.findViewById(R.id.senderCompany);
		senderJob = (TextView) rootView.findViewById(R.id.senderJobTitle);
		senderContainer = (RelativeLayout) rootView.findViewById(R.id.deatsContainer);
		senderPic = (ImageView) rootView.findViewById(R.id.senderPic);
		senderSpinner = (ProgressBar) rootView.findViewById(R.id.spinner);
		sendMessageButton = (Button) rootView.findViewById(R.id.sendMessageButton);
		// Clicks on the send button, block container and retry button all go through this
		// fragment's onClick, which switches on the view id.
		sendMessageButton.setOnClickListener(this);
		sendMessageButtonBlank = (ImageView) rootView.findViewById(R.id.sendMessageButtonBlank);
		sendMessageLoading = (ProgressBar) rootView.findViewById(R.id.sendMessageLoading);
		blockContainer = (RelativeLayout) rootView.findViewById(R.id.blockContainer);
		blockContainer.setOnClickListener(this);
		blockImage = (ImageView) rootView.findViewById(R.id.blockImage);
		blockText = (TextView) rootView.findViewById(R.id.blockText);
		blockLoading = (ProgressBar) rootView.findViewById(R.id.blockLoading);

		messageInput = (EditText) rootView.findViewById(R.id.messageInput);
		messageInputContainer = (RelativeLayout) rootView.findViewById(R.id.messageInputContainer);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (getActivity() != null) {
			NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// Clears every notification this app has posted, since the user is now looking at
			// messages, then asks the host to recheck the unread count.
			mNotificationManager.cancelAll();

			mCallback.checkForUnreadMessages();
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		// Coming back to the screen starts from page 1, so the adapter is rebuilt rather than
		// added to.
		pageCount = 1;

		sendGetConversationRequest(true);
	}

	/**
	 * Adds a new data to the top of the current list and notifies
	 */
	public void addNewData(ArrayList<KEAMessage> data) {

		// Walks backwards so that adding each item to the front leaves the block in its original
		// order: for a, b, c it adds c, then b, then a, giving a, b, c ahead of the older rows.
		for (int i = data.size() - 1; i >= 0; i--) {
			messageAdapter.addToFront(data.get(i));
		}

		messageAdapter.notifyDataSetChanged();

		// Selects position data.size(), e.g. 3 after three messages were added, so the list does
		// not jump to the top of the new block.
		conversationListView.setSelection(data.size());

	}

	/**
	 * Gets the otherUserId from the args in the fragment, then requests the current page of the conversation with that user.
	 */
	public void sendGetConversationRequest(boolean showLoading) {

		// Read from the arguments on every request, and the member is looked up locally each time;
		// the lookup may give null.
		otherUserId = getArguments().getString("otherUserId");
		otherUser = DatabaseManager.getInstance().getFirstMatching("memberId", otherUserId, KEAMember.class);

		// Reset for each request. The endless-load listener treats an empty pageMessages as the end
		// of the conversation.
		pageMessages = new ArrayList<KEAMessage>();

		// The full-screen loading view is only for first loads; during a load-more the list's own
		// footer shows progress instead.
		if (showLoading && !conversationListView.isLoadingMore()) {
			loadingView.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
		}

		MessageManager.getMessagesForUser(otherUserId, pageCount, new KEAMessage.ListCallback() {
			@Override
			public void onResult(boolean success, List<KEAMessage> messages, String error) {
				if (success) {
					pageMessages.addAll(messages);
					if (otherUser != null) {
						populateContentAndFinish(showLoading);
					} else {
						// If this fetch fails or returns no objects, otherUser stays null and the
						// load fails as a failed messages fetch does.
						final KEAMessage.ListCallback messagesCallback = this;
						// Keeps a reference to the outer callback so a failed member fetch can
						// rerun its failure branch.
						MemberManager.getInstance().fetchMember(otherUserId, new APICallback() {
							@Override
							public void onResult(boolean success, int code, String message, Object json) {
								if (success) {
									// Only the first entry of the response's "objects" array is
									// used; an empty array leaves otherUser null.
									JSONArray array = APITools.getChildArray((JSONObject) json, "objects");
									if (array.length() > 0) {
										otherUser = KEAMember.fromJSON(array.optJSONObject(0), true);
									}
								}
								if (otherUser != null) {
									populateContentAndFinish(showLoading);
								} else {
									// Reports failure through the same path as a failed message
									// fetch; the error text is empty when the fetch itself worked
									// but returned no member.
									messagesCallback.onResult(false, messages, success ? "" : message);
								}
							}
						});
					}
				} else {
					// The send button is restored too, because a reload after sending runs with
					// showLoading false and leaves the spinner up. A failed older page ends the
					// paging, so that later reloads are not taken for pages.
					if (conversationListView.isLoadingMore()) {
						conversationListView.stopLoadMore();
					}
					loadingView.setVisibility(View.GONE);
					sendMessageButton.setVisibility(View.VISIBLE);
					sendMessageButtonBlank.setVisibility(View.GONE);
					sendMessageLoading.setVisibility(View.GONE);
					errorView.setVisibility(View.VISIBLE);

					// The retry button is wired on each failure, and its click reloads from page 1
					// with the loading view.
					errorView.findViewById(R.id.errorRequestionTryAgainButton).setOnClickListener(FragmentMessagingViewConversation.this);
					((TextView) errorView.findViewById(R.id.errorHeader)).setText("Error loading messages");
					((TextView) errorView.findViewById(R.id.errorText)).setText(error);
				}
			}
		});
	}

	/**
	 * Takes the text in the message input field and sends it as a new message to the other user.
	 */
	private void sendReplyRequest() {

		// A local copy shadowing the field, read fresh from the arguments.
		String otherUserId = getArguments().getString("otherUserId");
		final String message = messageInput.getText().toString();

		// Empty input sends nothing and leaves the send button as it is.
		if (!TextUtils.isEmpty(message)) {

			Utils.hideKeypad(getActivity());
			// The toast takes the application's context: the screen may be left before the answer.
			final Context context = getActivity().getApplicationContext();

			MessageManager.sendMessage(otherUserId, message, new HttpCallback() {

				@Override
				public void onStart() {
					// Swaps the send button for a blank image and spinner until an answer comes.
					sendMessageButton.setVisibility(View.GONE);
					sendMessageButtonBlank.setVisibility(View.VISIBLE);
					sendMessageLoading.setVisibility(View.VISIBLE);
				}

				@Override
				public void onSuccess(JSONObject response) {

                    // The input is cleared on any server answer, whether or not the send was
                    // accepted.
                    messageInput.setText("");

					// Only a "Status" of exactly "Success" counts; optString gives an empty string
					// for a missing key, so a missing status is treated as failure.
					boolean success = response.optString("Status").equals("Success");

                    if (success) {
                        pageCount = 1;
                        // Reloads page 1 without the loading view; populateContentAndFinish then
                        // restores the send button because showLoading is false.
                        sendGetConversationRequest(false);
                    } else {
                        sendMessageButton.setVisibility(View.VISIBLE);
                        sendMessageButtonBlank.setVisibility(View.GONE);
                        sendMessageLoading.setVisibility(View.GONE);
                    }

                    loadingView.setVisibility(View.GONE);
				}

				@Override
				public void onProgressUpdate(Integer... values) {}

				@Override
				public void onFail(String errorHeading, String errorText) {
					// A not-logged-in error code sends the user to the relogin screen instead of
					// showing a toast.
					if (currentSendReplyRequest == null || currentSendReplyRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT) {
						Toast.makeText(context, "Message failed to send", Toast.LENGTH_LONG).show();
						sendMessageButton.setVisibility(View.VISIBLE);
						sendMessageButtonBlank.setVisibility(View.GONE);
						sendMessageLoading.setVisibility(View.GONE);
					} else {
						mCallback.showServerForcedReloginFragment();
					}
				}
			});
		}
	}

	/**
	 * Reloads the conversation from the first page when a new message arrives while it is open.
	 */
	public void receivedNewMessageWhileInConversation(boolean showLoading) {
		// Starting again from page 1 makes the reload replace the adapter and pick up the new
		// message.
		pageCount = 1;
		sendGetConversationRequest(showLoading);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.blockContainer:
			// Ignored until the member is known: block or unblock follows its blocked flag.
			if (!blockLock && otherUser != null) {
				blockOrUnblockUser();
			}
			break;
		case R.id.sendMessageButton:
			sendReplyRequest();
			break;
		case R.id.errorRequestionTryAgainButton:
			// A full reload, so it starts from the newest page.
			pageCount = 1;
			sendGetConversationRequest(true);
			break;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement FragmentsInterface; otherwise attaching fails with a message
			// naming the activity.
			mCallback = (FragmentsInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement FragmentsInterface");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Looks at the current block status of the other user and sends either an UNBLOCK request or BLOCK request based off the result.
	 */
	private void blockOrUnblockUser() {

		// Set before the request and cleared in both onSuccess and onFail, so the toggle reopens
		// whichever way the request ends.
		blockLock = true;

		String otherUserId = getArguments().getString("otherUserId");
		// The screen may be left before the answer comes: the toast takes the application's
		// context, and the icon is drawn only while the screen is attached.
		final Context context = getActivity().getApplicationContext();
		// One callback serves both block and unblock; which request is sent depends on the blocked
		// flag read below.
		HttpCallback callback = new HttpCallback() {
			@Override
			public void onStart() {
				blockImage.setVisibility(View.INVISIBLE);
				blockLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(JSONObject response) {
				setBlockStatus();
				if (getActivity() != null) {
					// The label, icon and input bar follow otherUser.blocked as it stands after
					// the response; they are only touched while an activity is attached.
					setBlockTextAndIcon(true);
				}
				// The header picture is redrawn with the blocked or normal circle listener to
				// match the member's new state.
				if (otherUser.blocked) {
					ImageManager.getInstance().displayImage("https://www.app-host.example/images/user/thumb/" + imageName, senderPic,
							new UniversalImageLoadingListenerCircleBlocked(senderSpinner));
				} else {
					ImageManager.getInstance().displayImage("https://www.app-host.example/images/user/thumb/" + imageName, senderPic,
							new UniversalImageLoadingListenerCircle(senderSpinner));
				}
				// The host refreshes the member's profile and member lists so they show the new
				// block state.
				mCallback.refreshMemberProfileAfterBlockingFromMessaging();
				mCallback.refreshMembersAfterLoginOrLogoutOrBlocking();

				blockImage.setVisibility(View.VISIBLE);
				blockLoading.setVisibility(View.GONE);

				blockLock = false;
			}

			@Override
			public void onProgressUpdate(Integer... values) {}

			@Override
			public void onFail(String errorHeading, String errorText) {
				if (currentBlockRequest == null || currentBlockRequest.getErrorCode() != AppConstants.NOT_LOGGEDIN_REDIRECT) {
					Toast.makeText(context, "Blocking failed, please try again", Toast.LENGTH_LONG).show();
					blockImage.setVisibility(View.VISIBLE);
					blockLoading.setVisibility(View.GONE);
				} else {
					mCallback.showServerForcedReloginFragment();
				}
				blockLock = false;
			}
		};
		// An unblocked member gets a block request; a blocked one gets an unblock request.
		if (!otherUser.blocked) {
			MemberManager.getInstance().blockMember(otherUserId, callback);
		} else {
			MemberManager.getInstance().unblockMember(otherUserId, callback);
		}
	}

	private void setBlockTextAndIcon(boolean animation) {
		// Blocked shows "Unblock" and hides the input bar; unblocked shows "Block" and brings the
		// bar back only for a contactable member. The visibility checks stop the slide animation
		// from replaying on a bar already in that state.
		if (otherUser.blocked) {
			blockImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.unblock_messaging));
			blockText.setText("Unblock");
			if (messageInputContainer.getVisibility() == View.VISIBLE) {
				hideBottomViews(animation);
			}
		} else {
			blockImage.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.block_messaging));
			blockText.setText("Block");
			if (messageInputContainer.getVisibility() == View.GONE && otherUser.contactable) {
				showBottomViews(animation);
			}
		}
	}

	private void setBlockStatus() {
	}

	private void hideBottomViews(boolean animation) {
		// With animation, the visibility change is left to the animation listener given the
		// container; without it, visibility is set at once.
		if (animation) {
			Animation slidedown = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown);
			slidedown.setAnimationListener(new AnimationOutListener(messageInputContainer));
			messageInputContainer.startAnimation(slidedown);
		} else {
			messageInputContainer.setVisibility(View.GONE);
		}
	}

	private void showBottomViews(boolean animation) {
		if (animation) {
			Animation slideup = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup);
			slideup.setAnimationListener(new AnimationInListener(messageInputContainer));
			messageInputContainer.startAnimation(slideup);
		} else {
			messageInputContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Pending block and send requests are cancelled before the host restores the action bar.
		cancelCurrentTasks();

		mCallback.showActionBarLeavingMessaging();
	}

	private void cancelCurrentTasks() {
		if (currentBlockRequest != null) {
			currentBlockRequest.cancelTask();
		}

		if (currentSendReplyRequest != null) {
			currentSendReplyRequest.cancelTask();
		}
	}

	/**
	 * Populates the header with sender details and populates the list with the new message data, then displays it.
	 */
	private void populateContentAndFinish(boolean showLoading) {

		if (otherUser != null) {
			// The id is taken back from the member record, which is also where the thumbnail name
			// comes from.
			otherUserId = otherUser.memberId;
			imageName = otherUser.image;

			for (KEAMessage message : pageMessages) {
				// Each message on the page just loaded is marked read.
				message.markAsRead();
            }
			String fullName = otherUser.getFullname();
			if (StringHelper.notNull(fullName)) {
				if (getActivity() != null) {
					// On small and normal screens, names longer than 15 characters are cut to
					// their first 13 plus "...", so a 20-character name shows as 16 characters.
					if (((getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL)
							|| ((getActivity().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)) {
						if (fullName.length() > 15) {
							fullName = fullName.substring(0, 13) + "...";
						}
					}
				}
			} else {
				fullName = "";
			}

			if (!onlyAddOnce) {
				mCallback.sneakyAddTitleToStack(fullName);
				onlyAddOnce = true;
			}

			senderName.setText(fullName);

			// The job line shows "title, company", the title alone, or the company alone, and is
			// hidden when both are empty.
			String jobAndCompany = "";

			if (StringHelper.notNull(otherUser.jobTitle)) {
				jobAndCompany = otherUser.jobTitle;
			}
			if (StringHelper.notNull(jobAndCompany) && StringHelper.notNull(otherUser.company)) {
				jobAndCompany = jobAndCompany + ", " + otherUser.company;
			} else {
				if (StringHelper.isNull(jobAndCompany) && StringHelper.notNull(otherUser.company)) {
					jobAndCompany = otherUser.company;
				} else {
					if (StringHelper.isNull(jobAndCompany)) {
						senderJob.setVisibility(View.GONE);
					}
				}
			}

			senderJob.setText(jobAndCompany);

			// Tapping the header opens the member's profile through the host.
			senderContainer.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.Logv(TAG, "senderContainer onClick");
					mCallback.viewSingleUser(otherUser.memberId);
				}
			});

			// The input bar is hidden when the member cannot be contacted; its animation needs the
			// activity, which is gone when the screen was left before the load came back.
			if (!otherUser.contactable && getActivity() != null) {
				// Animated, so the bar slides away once the member is found to be uncontactable.
				hideBottomViews(true);
			}

			if (otherUser.blocked) {
				ImageManager.getInstance().displayImage("https://www.app-host.example/images/user/thumb/" + imageName, senderPic,
						new UniversalImageLoadingListenerCircleBlocked(senderSpinner));
			} else {
				ImageManager.getInstance().displayImage("https://www.app-host.example/images/user/thumb/" + imageName, senderPic,
						new UniversalImageLoadingListenerCircle(senderSpinner));
			}

			// A load that is not a load-more starts a new list; a load-more keeps the current one
			// and adds to it.
			if (!conversationListView.isLoadingMore()) {
				messageList = new ArrayList<KEAMessage>();
            }

			if (getActivity() != null) {
				if (conversationListView.isLoadingMore()) {
					addNewData(pageMessages);
                } else {
					// The adapter gets its own copy, so replacing pageMessages on the next request
					// leaves the shown rows alone.
					messageList = (ArrayList<KEAMessage>) pageMessages.clone();

					messageAdapter = new MessagingViewConversationListArrayAdapter(getActivity(), messageList, otherUserId);

                    conversationListView.setAdapter(messageAdapter);
				}

				if (doOnce) {
					// The first time, the block label and input bar are set without animation to
					// match the member.
					setBlockTextAndIcon(false);
					doOnce = false;
				}
			}

            // Pull-to-refresh is switched off; only older pages are loaded, through the endless
            // listener.
            conversationListView.setPullToRefreshListener(null);

            conversationListView.setEndlessLoadListener(new EndlessLoadListener() {
				@Override
				public void onLoadMore() {
					// An empty last page marks the end: e.g. if page 3 came back empty, the next
					// scroll only stops the footer and sends no request for page 4.
					if (pageMessages.size() != 0) {
						pageCount++;
						sendGetConversationRequest(false);
					} else {
						if (conversationListView.isLoadingMore()) {
							conversationListView.stopLoadMore();
						}
					}
				}
			});

        conversationListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The list position is one ahead of the adapter's index, so long-pressing position
                // 1 reads item 0.
                position--;

                final KEAMessage m = messageAdapter.getItem(position);

                final String messageId = m.messageId;

                AlertDialog alert = new AlertDialog.Builder(getActivity()).setTitle("Delete Message").setMessage("Are you sure you want to permanently delete this message?")
                        .setCancelable(true).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The toasts take the application's context: the screen may be
                                // left before the answer comes.
                                final Context context = getActivity().getApplicationContext();
                                // The message is deleted on the server first; the local row is
                                // removed only when the server confirms.
                                MessageManager.deleteSingleMessageRequest(messageId, (ActionBarActivity) getActivity(), new MessageManager.DeleteMessagesCallback() {
                                    public void onSuccess() {
                                        Toast.makeText(context, "Message deleted", Toast.LENGTH_SHORT).show();
                                        // The rows are read from the database, so the message
                                        // leaves it; the adapter redraws on the change.
                                        m.delete();
                                    }

                                    public void onFail() {
                                        Toast.makeText(context, "Message not deleted, please try again", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();
                // The dialog's message view exists only after show(), so it is centred here.
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setGravity(Gravity.CENTER);
                return true;
            }
        });

            // Ends the load-more footer once the older page is in place.
            if (conversationListView.isLoadingMore()) {
                conversationListView.stopLoadMore();
            }

            mCallback.refreshViewMessagesIfBehindConversation();

			if (getActivity() != null) {
				NotificationManager mNotificationManager = (NotificationManager) getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
				// Notifications are cleared again, since any that arrived during the load are now
				// shown on screen.
				mNotificationManager.cancelAll();
			}

			// A load with the loading view hides it; a quiet reload after sending puts the send
			// button back instead.
			if (showLoading) {
				loadingView.setVisibility(View.GONE);
			} else {
				sendMessageButton.setVisibility(View.VISIBLE);
				sendMessageButtonBlank.setVisibility(View.GONE);
				sendMessageLoading.setVisibility(View.GONE);
			}

			// The host's unread count is set to zero now that this conversation has been read.
			mCallback.setUnreadMessagesToZero();
		}
	}

}
