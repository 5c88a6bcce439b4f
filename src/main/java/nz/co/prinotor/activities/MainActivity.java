/*
 * Runs the app's single screen host. It implements FragmentsInterface, the callbacks through which
 * the hosted fragments open and close each other, hand back picker and image results, and ask for
 * refreshes. Every route goes through the parallel screens and titles lists, with screens found by
 * tag through findScreen, and each stack change ends in updateActionBar. Start-up either restores
 * those lists or builds them. Login, logout and push broadcasts keep the drawer's badge and
 * profile header in step with the stored login. A result reaches a screen only while that screen's
 * views exist; otherwise it is dropped.
 */
package nz.co.prinotor.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.string.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;

import nz.co.prinotor.NavDrawerAdapter;
import nz.co.prinotor.R;
import nz.co.prinotor.activities.profile.SetupProfileActivity;
import nz.co.prinotor.constants.AppConstants;
import nz.co.prinotor.constants.FragmentKeys;
import nz.co.prinotor.customViews.fragmentPIckers.Fragment_DatePicker;
import nz.co.prinotor.customViews.fragmentPIckers.Fragment_TimePicker;
import nz.co.prinotor.fragments.FragmentAddingEventOrBusinessSuccess;
import nz.co.prinotor.fragments.FragmentMetadata;
import nz.co.prinotor.fragments.FragmentsInterface;
import nz.co.prinotor.fragments.businesses.fragments.FragmentBusinesses;
import nz.co.prinotor.fragments.businesses.fragments.FragmentBusinessesAdd;
import nz.co.prinotor.fragments.businesses.fragments.FragmentBusinessesViewSingle;
import nz.co.prinotor.fragments.events.FragmentAddEvent;
import nz.co.prinotor.fragments.events.FragmentEvents;
import nz.co.prinotor.fragments.events.FragmentViewEvent;
import nz.co.prinotor.fragments.login.FragmentForgotPassword;
import nz.co.prinotor.fragments.login.FragmentLogin;
import nz.co.prinotor.fragments.login.FragmentLoginLandingPage;
import nz.co.prinotor.fragments.members.FragmentMembers;
import nz.co.prinotor.fragments.members.FragmentMembersViewSingle;
import nz.co.prinotor.fragments.messaging.FragmentContactMembers;
import nz.co.prinotor.fragments.messaging.FragmentMessaging;
import nz.co.prinotor.fragments.messaging.FragmentMessagingViewConversation;
import nz.co.prinotor.fragments.profile.FragmentMyProfile;
import nz.co.prinotor.fragments.profile.FragmentMyProfileEdit;
import nz.co.prinotor.fragments.register.FragmentRegister;
import nz.co.prinotor.http.Http2;
import nz.co.prinotor.managed.KEACountry;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.HTTPManager;
import nz.co.prinotor.managers.ImageManager;
import nz.co.prinotor.managers.MessageManager;
import nz.co.prinotor.managers.MetaDataManager;
import nz.co.prinotor.managers.MyLocationManager;
import nz.co.prinotor.managers.UserPrefsManager;
import nz.co.prinotor.managers.login.LoginManager;

/**
 * Hosts every screen after the splash. Screens are kept on an own stack: a new screen is added over
 * the current one, which is hidden (its views and state stay), and screens can be dismissed by tag
 * in any order. Top-level screens come from the navigation drawer and replace the whole stack.
 */
public class MainActivity extends BaseActivity implements FragmentsInterface {

	private static final String TAG = "MainActivity";

	// Tags of the screens that have no FragmentKeys constant. The strings the fragments use for
	// themselves are kept (pickers and prompts pass them back).
	private static final String FRAGMENT_LOGIN_LANDING_PAGE = "Fragment_Login_Landing_Page";
	private static final String FRAGMENT_FORGOT_PASSWORD = "Fragment_Forgot_Password";
	private static final String FRAGMENT_BUSINESSES_VIEW_SINGLE = "Fragment_Businesses_View_Single";
	private static final String FRAGMENT_BUSINESSES_ADD = "Fragment_Businesses_Add";
	private static final String FRAGMENT_ADD_SUCCESS = "Fragment_Adding_Event_Or_Business_Success";
	private static final String FRAGMENT_MESSAGING = "Fragment_Messaging";
	private static final String FRAGMENT_CONTACT_MEMBERS = "Fragment_Contact_Members";
	private static final String FRAGMENT_MESSAGING_VIEW_CONVERSATION = "Fragment_Messaging_View_Conversation";
	private static final String FRAGMENT_MYPROFILE_EDIT = "Fragment_MyProfile_Edit";
	private static final String FRAGMENT_METADATA = "Fragment_Metadata";

	// Drawer labels; NavDrawerAdapter styles "Messages", "Terms & Conditions", "Help" and "Logout"
	// by their text.
	private static final String DRAWER_MEMBERS = "Members";
	private static final String DRAWER_EVENTS = "Events";
	private static final String DRAWER_BUSINESSES = "Businesses";
	private static final String DRAWER_MESSAGES = "Messages";
	private static final String DRAWER_PROFILE = "My Profile";
	private static final String DRAWER_TERMS = "Terms & Conditions";
	private static final String DRAWER_HELP = "Help";
	private static final String DRAWER_LOGOUT = "Logout";
	/**
	 * Order matters: the click listener maps a list position straight to an index of this array,
	 * so the adapter must show the items in this order.
	 */
	private static final String[] DRAWER_ITEMS = { DRAWER_MEMBERS, DRAWER_EVENTS, DRAWER_BUSINESSES,
			DRAWER_MESSAGES, DRAWER_PROFILE, DRAWER_TERMS, DRAWER_HELP, DRAWER_LOGOUT };

	// Sent by GcmIntentService for every push message received while logged in.
	private static final String REFRESH_MESSAGE_CONVERSATION = "my.action.refreshMessageConversation";

	/**
	 * The member's image name is appended to this prefix to get the drawer's thumbnail.
	 */
	private static final String MEMBER_THUMB_URL = "https://www.app-host.example/images/user/thumb/";

	/**
	 * Keys for the saved state: the count, then one fragment reference per index under
	 * STATE_SCREEN + i (mainScreen0, mainScreen1, and so on), then the titles list.
	 */
	private static final String STATE_SCREEN_COUNT = "mainScreenCount";
	private static final String STATE_SCREEN = "mainScreen";
	private static final String STATE_TITLES = "mainScreenTitles";

	/**
	 * CompleteProfileForm opens this activity again before its update reply has set AppUser, so
	 * the wizard is started once per login.
	 */
	private static boolean setupProfileLaunched = false;

	/**
	 * Created in onCreate before super.onCreate and stopped in onDestroy; fragments reach it
	 * through getMyLocationManager.
	 */
	private MyLocationManager myLocationManager;

	private DrawerLayout drawerLayout;
	private View navDrawer;
	private NavDrawerAdapter drawerAdapter;
	private ImageView drawerProfileImage;
	private TextView drawerProfileName;
	private TextView actionBarTitle;

	/**
	 * The shown screens, oldest first, and the action bar title of each.
	 */
	private ArrayList<Fragment> screens = new ArrayList<Fragment>();
	private ArrayList<String> titles = new ArrayList<String>();

	/**
	 * Set while a refreshAfterLogin run is posted, so several dismiss calls in one pass queue that
	 * run only once.
	 */
	private boolean loginRefreshPending = false;

	/**
	 * Registered in onResume and unregistered in onPause, so pushes only reach the screens while
	 * this activity is in the foreground.
	 */
	private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// GcmIntentService has already stored the new unread count.
			refreshDrawer();

			// The sender's id comes from the broadcast and is compared with the open
			// conversation's own argument.
			String otherUserId = intent.getStringExtra("otherUserId");
			// Only a conversation whose views exist is found. The cast relies on that tag being
			// used only for FragmentMessagingViewConversation.
			FragmentMessagingViewConversation conversation = (FragmentMessagingViewConversation) findScreen(FRAGMENT_MESSAGING_VIEW_CONVERSATION);

			// Only a push from the person in the open conversation reloads that screen. Every
			// conversation screen is created with its arguments through withArgument, so
			// getArguments is set here.
			if (conversation != null && otherUserId != null
					&& otherUserId.equals(conversation.getArguments().getString("otherUserId"))) {
				// Reloading the conversation also reloads the inbox behind it.
				conversation.receivedNewMessageWhileInConversation(false);
			}
			else {
				// Handles a message from another sender, or a push with no conversation open: the
				// inbox reloads its list if it is on the stack with its views, even while hidden.
				FragmentMessaging inbox = (FragmentMessaging) findScreen(FRAGMENT_MESSAGING);
				if (inbox != null) {
					inbox.sendGetAllMessagesRequest(false);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fragments restored by super.onCreate read the location manager in onAttach, so it and
		// the shared Http2 client are created first.
		myLocationManager = new MyLocationManager(this);
		// Registers this activity's location manager with Http2, so requests from here on carry
		// its position instead of the "0" that MyApplication's setup sends.
		new Http2(myLocationManager);

		// Opened from a notification, LaunchActivity (which loads the token) has not run.
		if (HTTPManager.getInstance().accessToken == null) {
			// Requests made before any login screen then carry the stored token.
			HTTPManager.getInstance().accessToken = new UserPrefsManager(this).getAccessToken();
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Resize, not pan, so the content frame shrinks to the space above the keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		setupActionBar();
		setupNavDrawer();

		// After recreation the fragment manager has already restored the fragments during
		// super.onCreate. Only the lists are rebuilt, and none of the start-up checks run again.
		if (savedInstanceState != null) {
			restoreScreens(savedInstanceState);
			return;
		}

		if (needsProfileSetup()) {
			// The wizard finishes this activity and opens it again when done.
			setupProfileLaunched = true;
			SetupProfileActivity.launchActivity(this);
			return;
		}

		// Start-up order: the update check (asynchronous), then the home screen, then the unread
		// count, then a notification's conversation, which replaces the home screen when the
		// intent asks for it.
		checkForUpdate();
		showHomeScreen();
		// A start with a stored login recounts the unread messages for the drawer's badge.
		updateUnreadMessageCount();
		openNotificationConversation(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current for any code that reads it later.
		setIntent(intent);
		openNotificationConversation(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter(REFRESH_MESSAGE_CONVERSATION);
		// The exported flag is passed from API 33; older versions take the two-argument form.
		if (Build.VERSION.SDK_INT >= 33) {
			// Only GcmIntentService of this app sends it.
			registerReceiver(newMessageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(newMessageReceiver, filter);
		}

		// The count may have changed by a push while in the background.
		refreshDrawer();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the registration in onResume. Unregistering a receiver that is not registered
		// throws, so the two calls must stay paired.
		unregisterReceiver(newMessageReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Paired with the creation in onCreate; a recreated activity makes a new manager.
		myLocationManager.stop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// super runs the pending transactions, so every screen is in the manager when put.
		super.onSaveInstanceState(outState);

		FragmentManager fm = getSupportFragmentManager();
		// The count lets restoreScreens know how many keys to read back.
		outState.putInt(STATE_SCREEN_COUNT, screens.size());
		for (int i = 0; i < screens.size(); i++) {
			// Only a reference per index is stored here. The fragment manager saves each
			// fragment's own state, hidden ones included.
			fm.putFragment(outState, STATE_SCREEN + i, screens.get(i));
		}
		outState.putStringArrayList(STATE_TITLES, titles);
	}

	private void restoreScreens(Bundle savedInstanceState) {
		FragmentManager fm = getSupportFragmentManager();
		int count = savedInstanceState.getInt(STATE_SCREEN_COUNT);

		for (int i = 0; i < count; i++) {
			// super.onCreate has already restored the fragments. getFragment looks up each saved
			// one, so the list points at the live instances in their old order.
			screens.add(fm.getFragment(savedInstanceState, STATE_SCREEN + i));
		}
		// Titles and screens stay index-aligned: title i belongs to screen i.
		titles = savedInstanceState.getStringArrayList(STATE_TITLES);

		// Applies the restored top screen's title and action bar visibility.
		updateActionBar();
	}

	/**
	 * Back closes the drawer, then clears the keyword/filter of a filtered list, then leaves the
	 * top screen. The last screen leaves the app.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(navDrawer)) {
			drawerLayout.closeDrawer(navDrawer);
			return;
		}

		// Only the top screen is checked. A filtered list that found nothing consumes Back by
		// reloading itself, and the four list types are tried in order.
		Fragment top = topScreen();

		if (top instanceof FragmentMembers && ((FragmentMembers) top).wasLastFilterSearchEmpty()) {
			((FragmentMembers) top).refreshBackFromNoFilterResults();
		}
		else if (top instanceof FragmentEvents && ((FragmentEvents) top).wasLastFilterSearchEmpty()) {
			((FragmentEvents) top).refreshBackFromNoFilterResults();
		}
		else if (top instanceof FragmentBusinesses && ((FragmentBusinesses) top).wasLastFilterSearchEmpty()) {
			((FragmentBusinesses) top).refreshBackFromNoFilterResults();
		}
		else if (top instanceof FragmentContactMembers && ((FragmentContactMembers) top).wasLastFilterSearchEmpty()) {
			((FragmentContactMembers) top).refreshBackFromNoFilterResults();
		}
		else if (screens.size() > 1) {
			// Pops the top screen; removeScreen shows the one below.
			removeScreen(screens.size() - 1);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results of requests started from a fragment (the Facebook login) reach it through super.
		super.onActivityResult(requestCode, resultCode, data);

		// The update screen closes the app.
		if (requestCode == UpdateActivity.REQUEST_CODE) {
			// The activity finishes whatever result code the update screen returns.
			finish();
			return;
		}

		// 9000 is also the event image request; a Play services resolution returns no image.
		if (requestCode == MyLocationManager.CONNECTION_FAILURE_RESOLUTION_REQUEST
				&& (data == null || data.getData() == null)) {
			if (resultCode == RESULT_OK) {
				// Play services resolved the problem, so the location manager connects again. A
				// cancelled resolution is only dropped.
				myLocationManager.retryConnect();
			}
			return;
		}

		// From here on only picked images are handled. A cancelled pick, or one without a uri, is
		// dropped.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}

		String picturePath = getPicturePath(data.getData());
		// A uri that gives no path is dropped, so the screen keeps its earlier image.
		if (picturePath == null) return;

		// The request code tells which screen started the pick. Each screen is looked up by tag,
		// and one that has lost its views is skipped.
		switch (requestCode) {
			case AppConstants.FRAGMENT_EVENTS_ADD_INT_CALLBACK:
				FragmentAddEvent addEvent = (FragmentAddEvent) findScreen(FragmentKeys.FRAGMENT_EVENTS_ADD);
				if (addEvent != null) addEvent.updateChosenImage(picturePath);
				break;
			case AppConstants.FRAGMENT_REGISTER_INT_CALLBACK:
				FragmentRegister register = (FragmentRegister) findScreen(FragmentKeys.FRAGMENT_REGISTER);
				if (register != null) register.updateChosenImage(picturePath);
				break;
			case AppConstants.FRAGMENT_BUSINESSES_ADD_INT_CALLBACK:
				FragmentBusinessesAdd addBusiness = (FragmentBusinessesAdd) findScreen(FRAGMENT_BUSINESSES_ADD);
				if (addBusiness != null) addBusiness.updateChosenImage(picturePath);
				break;
			case AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK:
				FragmentMyProfileEdit editProfile = (FragmentMyProfileEdit) findScreen(FRAGMENT_MYPROFILE_EDIT);
				if (editProfile != null) editProfile.updateChosenImage(picturePath);
				break;
		}
	}

	/**
	 * The fragments show the image from "file://" + path and upload the file, so the picked
	 * content uri is turned into a file path.
	 */
	private String getPicturePath(Uri uri) {
		// A file uri already holds the path.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}

		String picturePath = null;
		// MediaStore's DATA column holds the file path of a media item.
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);

		if (cursor != null) {
			// An empty cursor leaves the path null. The cursor is closed either way.
			if (cursor.moveToFirst()) {
				picturePath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
			}
			cursor.close();
		}
		return picturePath;
	}

	//====================================================================================================
	// Action bar and drawer
	//====================================================================================================

	private void setupActionBar() {
		// Inflated with the action bar's themed context so the view follows the action bar theme.
		// The null parent leaves the layout to setActionBarView.
		View actionBarView = LayoutInflater.from(getSupportActionBar().getThemedContext())
				.inflate(R.layout.actionbar_main, null);
		actionBarTitle = (TextView) actionBarView.findViewById(R.id.actionBarTitle);
		actionBarView.findViewById(R.id.actionBarMenuButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(navDrawer)) drawerLayout.closeDrawer(navDrawer);
				else drawerLayout.openDrawer(navDrawer);
			}
		});
		setActionBarView(actionBarView);
	}

	private void setupNavDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
		navDrawer = findViewById(R.id.navDrawer);
		drawerProfileImage = (ImageView) findViewById(R.id.navDrawerProfileImage);
		drawerProfileName = (TextView) findViewById(R.id.navDrawerProfileName);

		ListView drawerList = (ListView) findViewById(R.id.navDrawerList);
		drawerAdapter = new NavDrawerAdapter(this, DRAWER_ITEMS);
		drawerList.setAdapter(drawerAdapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer closes before the screen changes, also when the item only shows the
				// landing page or logs out.
				drawerLayout.closeDrawer(navDrawer);
				openDrawerItem(DRAWER_ITEMS[position]);
			}
		});

		// Fills the header with the member, if one is already loaded.
		updateNavDrawerProfileImage();
	}

	/**
	 * Members and Messages need a login. Events, Businesses, Terms and Help open for anyone.
	 * Profile also needs the loaded member. Each item replaces the whole stack. Terms and Help
	 * share one screen type and tag and differ only by the type argument.
	 */
	private void openDrawerItem(String item) {
		// Items are compared by label text through the same constants the array uses, so a label
		// changes in one place.
		if (item.equals(DRAWER_MEMBERS)) {
			if (requireLogin()) showTopLevel(new FragmentMembers(), FragmentKeys.FRAGMENT_MEMBER, DRAWER_MEMBERS);
		}
		else if (item.equals(DRAWER_EVENTS)) {
			showTopLevel(new FragmentEvents(), FragmentKeys.FRAGMENT_EVENT, DRAWER_EVENTS);
		}
		else if (item.equals(DRAWER_BUSINESSES)) {
			showTopLevel(new FragmentBusinesses(), FragmentKeys.FRAGMENT_BUSINESSES, DRAWER_BUSINESSES);
		}
		else if (item.equals(DRAWER_MESSAGES)) {
			if (requireLogin()) showTopLevel(new FragmentMessaging(), FRAGMENT_MESSAGING, DRAWER_MESSAGES);
		}
		else if (item.equals(DRAWER_PROFILE)) {
			// The profile screens read LoginManager.currentMember.
			if (isLoggedIn() && LoginManager.currentMember != null) {
				showTopLevel(new FragmentMyProfile(), FragmentKeys.FRAGMENT_MYPROFILE, DRAWER_PROFILE);
			}
			else {
				showLandingPage();
			}
		}
		else if (item.equals(DRAWER_TERMS)) {
			showTopLevel(withArgument(new FragmentMetadata(), "type", "terms"), FRAGMENT_METADATA, DRAWER_TERMS);
		}
		else if (item.equals(DRAWER_HELP)) {
			showTopLevel(withArgument(new FragmentMetadata(), "type", "help"), FRAGMENT_METADATA, DRAWER_HELP);
		}
		else if (item.equals(DRAWER_LOGOUT)) {
			logoutFromProfile();
		}
	}

	/**
	 * Logged out, the landing page replaces the screens and false is returned.
	 */
	private boolean requireLogin() {
		// The landing page is shown by replacing the stack, so callers act only on true.
		if (isLoggedIn()) return true;

		showLandingPage();
		return false;
	}

	private boolean isLoggedIn() {
		// Read from the preferences on every call, so a logout anywhere in the app is seen at
		// once.
		return new UserPrefsManager(this).getLoginStatus();
	}

	private void refreshDrawer() {
		// NavDrawerAdapter reads the unread count from the prefs on each bind.
		drawerAdapter.notifyDataSetChanged();
	}

	private void setTitleText(String title) {
		actionBarTitle.setText(title);
	}

	/**
	 * Shows the title of the top screen; the conversation draws its own header instead of the
	 * action bar, also when it comes back to the top.
	 */
	private void updateActionBar() {
		// An empty stack, as after restoring none, leaves the title as it was.
		if (screens.isEmpty()) return;

		// The titles list is index-aligned with screens, so its last entry belongs to the top
		// screen.
		setTitleText(titles.get(titles.size() - 1));

		// The check is by tag on the top screen only, so leaving the conversation by Back or by
		// dismiss brings the bar back.
		if (FRAGMENT_MESSAGING_VIEW_CONVERSATION.equals(topScreen().getTag())) hideActionBarForMessaging();
		else showActionBarLeavingMessaging();
	}

	//====================================================================================================
	// Screen stack
	//====================================================================================================

	private Fragment topScreen() {
		// Returns null on an empty stack; onBackPressed's instanceof checks are false for null.
		return screens.isEmpty() ? null : screens.get(screens.size() - 1);
	}

	/**
	 * The newest screen with this tag whose views exist, or null.
	 */
	private Fragment findScreen(String tag) {
		// Looping from the top makes the newest screen win when a tag repeats. Skipping screens
		// without views, such as one added in a transaction that has not run yet, keeps callers
		// from touching views that do not exist.
		for (int i = screens.size() - 1; i >= 0; i--) {
			Fragment fragment = screens.get(i);
			if (tag.equals(fragment.getTag()) && fragment.getView() != null) return fragment;
		}
		return null;
	}

	/**
	 * Builds a one-entry argument bundle. It is set before the fragment is added to any
	 * transaction.
	 */
	private static Fragment withArgument(Fragment fragment, String key, String value) {
		Bundle args = new Bundle();
		args.putString(key, value);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Adds a screen over the current one, which is hidden.
	 */
	private void showScreen(Fragment fragment, String tag, String title) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		Fragment top = topScreen();
		if (top != null) transaction.hide(top);

		transaction.add(R.id.contentFrame, fragment, tag);
		// Allowing state loss lets a screen change after onSaveInstanceState go ahead instead of
		// throwing, but such a change is missing from the saved state.
		transaction.commitAllowingStateLoss();

		// The lists change at once although the transaction runs later. findScreen may therefore
		// see this fragment before its views exist, and it skips the fragment until then.
		screens.add(fragment);
		// The title is pushed with the screen so the two lists stay index-aligned.
		titles.add(title);
		updateActionBar();
	}

	/**
	 * Replaces all screens with this one.
	 */
	private void showTopLevel(Fragment fragment, String tag, String title) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

		// Every screen is removed in the same transaction that adds the new one, so the frame goes
		// from the old stack to the new screen in one step.
		for (Fragment screen : screens) {
			transaction.remove(screen);
		}
		screens.clear();
		titles.clear();

		transaction.add(R.id.contentFrame, fragment, tag);
		transaction.commitAllowingStateLoss();

		screens.add(fragment);
		titles.add(title);
		updateActionBar();
	}

	private void removeScreen(int index) {
		// The lists are updated first, so topScreen below already sees the new top.
		Fragment fragment = screens.remove(index);
		titles.remove(index);

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);

		// The screen below comes back when the top one leaves.
		if (index == screens.size() && !screens.isEmpty()) {
			// index equals the new size only when the removed screen was the top. A screen taken
			// from the middle leaves the visible top untouched.
			transaction.show(topScreen());
		}
		transaction.commitAllowingStateLoss();

		// An emptied stack, as when the only screen is dismissed, falls back to the home screen
		// instead of leaving the frame blank.
		if (screens.isEmpty()) showHomeScreen();
		else updateActionBar();
	}

	/**
	 * Removes the newest screen with this tag; nothing happens when there is none.
	 */
	private void dismissScreen(String tag) {
		// Searches from the top, so of two screens with one tag the newer goes. Unlike findScreen,
		// this also matches a screen without views.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (tag.equals(screens.get(i).getTag())) {
				removeScreen(i);
				return;
			}
		}
	}

	/**
	 * The members list when logged in, otherwise the landing page.
	 */
	private void showHomeScreen() {
		// These are the same calls as choosing Members in the drawer, so the stack then holds only
		// this screen.
		if (isLoggedIn()) showTopLevel(new FragmentMembers(), FragmentKeys.FRAGMENT_MEMBER, DRAWER_MEMBERS);
		else showLandingPage();
	}

	private void showLandingPage() {
		// The empty title means the landing page shows no text in the action bar.
		showTopLevel(new FragmentLoginLandingPage(), FRAGMENT_LOGIN_LANDING_PAGE, "");
	}

	//====================================================================================================
	// Start-up checks, notification and login state
	//====================================================================================================

	private boolean needsProfileSetup() {
		KEAMember member = LoginManager.currentMember;
		// All four must hold: the wizard has not been launched yet in this process, the user is
		// logged in, the member is loaded, and the member is not yet an app user.
		return !setupProfileLaunched && isLoggedIn() && member != null && !member.appUser;
	}

	private void checkForUpdate() {
		// Only the updateRequired flag of the metadata reply is used here. A failure is ignored
		// and the app carries on.
		MetaDataManager.INSTANCE.getMetaData(this, new MetaDataManager.CountriesAndUnisCallback() {

			@Override
			public void onStart() {}

			@Override
			public void onFail() {}

			@Override
			public void onSuccess(ArrayList<String> countries, ArrayList<String> universities,
					HashMap<String, String> countriesHash, HashMap<String, String> universitiesHash, boolean updateRequired) {
				// onActivityResult finishes this activity when the update screen returns.
				if (updateRequired) UpdateActivity.launchUpdateActivity(MainActivity.this);
			}
		});
	}

	/**
	 * A tapped message notification opens the sender's conversation over the inbox.
	 */
	private void openNotificationConversation(Intent intent) {
		// These extras come from a tapped notification. A normal start has neither of them, so
		// nothing happens.
		String senderId = intent.getStringExtra("senderId");

		// When logged out, the tap only leads to the normal start screen.
		if ("newMessage".equals(intent.getStringExtra("action")) && senderId != null && isLoggedIn()) {
			RLog.d(TAG, "Opening conversation from notification", senderId);
			// The inbox becomes the only screen, so Back from the conversation lands on it.
			showTopLevel(new FragmentMessaging(), FRAGMENT_MESSAGING, DRAWER_MESSAGES);
			viewMessagingConversationFragment(senderId);
		}
	}

	/**
	 * Runs once after the login and register screens have all been dismissed (they are dismissed
	 * in several calls).
	 */
	private void refreshAfterLogin() {
		// Being logged out means no login took place, so there is nothing to refresh.
		if (loginRefreshPending || !isLoggedIn()) return;
		loginRefreshPending = true;

		// Posted after the dismiss transactions were committed, so it runs once this pass of
		// dismiss calls is over and the screens below are shown again.
		drawerLayout.post(new Runnable() {

			@Override
			public void run() {
				// Cleared before the work so a later login can schedule a new run.
				loginRefreshPending = false;

				updateNavDrawerProfileImage();
				updateUnreadMessageCount();
				// The members list and any open member profile are told about the new login.
				refreshMembersAfterLoginOrLogoutOrBlocking();

				FragmentMembersViewSingle member = (FragmentMembersViewSingle) findScreen(FragmentKeys.FRAGMENT_MEMBERS_VIEW_SINGLE);
				if (member != null) member.loggedInStatusChanged(true);

				// The freshly logged-in member may still need the profile wizard.
				if (needsProfileSetup()) {
					setupProfileLaunched = true;
					SetupProfileActivity.launchActivity(MainActivity.this);
				}
			}
		});
	}

	/**
	 * Recounts the unread messages and shows the count on the drawer's Messages badge.
	 */
	public void updateUnreadMessageCount() {
		// When logged out, the drawer is only redrawn with the stored count, which logout sets to
		// 0.
		if (!isLoggedIn()) {
			refreshDrawer();
			return;
		}

		// Only onSuccess is implemented, so the badge changes only when a count arrives.
		MessageManager.getUnreadMessagesRequest(new MessageManager.UnreadMessageCountCallback() {

			@Override
			public void onSuccess(int numberOfUnreadMessages) {
				UserPrefsManager userPrefs = new UserPrefsManager(MainActivity.this);
				userPrefs.setUnreadMessageCount(numberOfUnreadMessages);
				// Committed before the redraw because the adapter reads the count back from the
				// prefs.
				userPrefs.commit();

				refreshDrawer();
			}
		});
	}

	//====================================================================================================
	// FragmentsInterface: pickers and lists
	//====================================================================================================

	/**
	 * The callers pass day, month (0-based), year; a year of -1 opens on today.
	 */
	@Override
	public void viewDatePicker(int day, int month, int year, String source) {
		// The source is stored as currentFragment and comes back in updateDateSelection to choose
		// the screen to update.
		Bundle args = new Bundle();
		args.putString("currentFragment", source);
		args.putInt(AppConstants.DAY, day);
		args.putInt(AppConstants.MONTH, month);
		args.putInt(AppConstants.YEAR, year);

		Fragment_DatePicker datePicker = new Fragment_DatePicker();
		datePicker.setArguments(args);
		// Shown as a dialog fragment outside the screens list, so it is neither saved with the
		// screens nor reached by findScreen.
		datePicker.show(getSupportFragmentManager(), "datePicker");
	}

	/**
	 * Fragment_DatePicker passes day, month, year and the source it was opened with.
	 */
	@Override
	public void updateDateSelection(int day, int month, int year, String source) {
		// Only these three sources are handled; a date from any other source is dropped.
		if (FragmentKeys.FRAGMENT_REGISTER.equals(source)) {
			FragmentRegister register = (FragmentRegister) findScreen(FragmentKeys.FRAGMENT_REGISTER);
			if (register != null) register.updateDateSelection(day, month, year);
		}
		else if (FRAGMENT_MYPROFILE_EDIT.equals(source)) {
			FragmentMyProfileEdit editProfile = (FragmentMyProfileEdit) findScreen(FRAGMENT_MYPROFILE_EDIT);
			if (editProfile != null) editProfile.updateDateSelection(day, month, year);
		}
		else if (FragmentKeys.FRAGMENT_EVENTS_ADD.equals(source)) {
			FragmentAddEvent addEvent = (FragmentAddEvent) findScreen(FragmentKeys.FRAGMENT_EVENTS_ADD);
			if (addEvent != null) addEvent.updateDateSelection(day, month, year);
		}
	}

	/**
	 * The callers pass minute, hour; an hour of -1 opens on the current time.
	 */
	@Override
	public void viewTimePicker(int minute, int hour, String source) {
		// Uses the same scheme as viewDatePicker: the source travels as currentFragment and
		// returns to updateTimeSelection.
		Bundle args = new Bundle();
		args.putString("currentFragment", source);
		args.putInt(AppConstants.MINUTE, minute);
		args.putInt(AppConstants.HOUR, hour);

		Fragment_TimePicker timePicker = new Fragment_TimePicker();
		timePicker.setArguments(args);
		timePicker.show(getSupportFragmentManager(), "timePicker");
	}

	/**
	 * Fragment_TimePicker passes minute, hour and the source.
	 */
	@Override
	public void updateTimeSelection(int minute, int hour, String source) {
		// Only the add-event screen uses a time; a time from any other source is dropped.
		if (FragmentKeys.FRAGMENT_EVENTS_ADD.equals(source)) {
			FragmentAddEvent addEvent = (FragmentAddEvent) findScreen(FragmentKeys.FRAGMENT_EVENTS_ADD);
			if (addEvent != null) addEvent.updateTimeSelection(minute, hour);
		}
	}

	/**
	 * The second argument is the caller's request code: 9001 register, 9003 edit profile.
	 */
	@Override
	public void viewCountryList(final String[] countriesArray, final int requestCode) {
		// The dialog lists countriesArray in its own order, so which indexes straight into it.
		new AlertDialog.Builder(this).setTitle("Select your country")
				.setItems(countriesArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String country = countriesArray[which];

						// The request code chooses the screen that gets the pick; any other code
						// drops it.
						if (requestCode == AppConstants.FRAGMENT_REGISTER_INT_CALLBACK) {
							FragmentRegister register = (FragmentRegister) findScreen(FragmentKeys.FRAGMENT_REGISTER);
							if (register != null) register.updateCountrySelection(country);
						}
						else if (requestCode == AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK) {
							FragmentMyProfileEdit editProfile = (FragmentMyProfileEdit) findScreen(FRAGMENT_MYPROFILE_EDIT);
							if (editProfile != null) editProfile.updateCountrySelection(country);
						}
					}
				}).show();
	}

	/**
	 * As viewCountryList.
	 */
	@Override
	public void viewUniversityList(final String[] universityArray, final int requestCode) {
		new AlertDialog.Builder(this).setTitle("Select your university")
				.setItems(universityArray, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String university = universityArray[which];

						if (requestCode == AppConstants.FRAGMENT_REGISTER_INT_CALLBACK) {
							FragmentRegister register = (FragmentRegister) findScreen(FragmentKeys.FRAGMENT_REGISTER);
							if (register != null) register.updateUniversitySelection(university);
						}
						else if (requestCode == AppConstants.FRAGMENT_EDIT_PROFILE_INT_CALLBACK) {
							FragmentMyProfileEdit editProfile = (FragmentMyProfileEdit) findScreen(FRAGMENT_MYPROFILE_EDIT);
							if (editProfile != null) editProfile.updateUniversitySelection(university);
						}
					}
				}).show();
	}

	@Override
	public ArrayList<String> getCountriesList() {
		return KEACountry.getCountryList();
	}

	@Override
	public MyLocationManager getMyLocationManager() {
		return myLocationManager;
	}

	//====================================================================================================
	// FragmentsInterface: login and account
	//====================================================================================================

	@Override
	public void showLoginFragment() {
		// Pushed over the current screen, so Back returns to where the user was.
		showScreen(new FragmentLogin(), FragmentKeys.FRAGMENT_LOGIN, "Sign in");
	}

	@Override
	public void dismissLoginFragment() {
		dismissScreen(FragmentKeys.FRAGMENT_LOGIN);
		// The refresh is posted, so a register screen dismissed in the same pass is gone before it
		// runs.
		refreshAfterLogin();
	}

	@Override
	public void dismissLoginLandingPageFragment() {
		dismissScreen(FRAGMENT_LOGIN_LANDING_PAGE);
	}

	/**
	 * extras are the profile fields of a social network login (facebookId or linkedinId tells
	 * which); username is not read by the register screen.
	 */
	@Override
	public void showCreateAccountFragment(String username, Bundle extras, boolean isSocialNetwork) {
		String requestType = "";
		if (isSocialNetwork && extras != null) {
			// Social extras without facebookId count as LinkedIn. Without social extras the type
			// stays "".
			requestType = extras.containsKey("facebookId") ? "facebook" : "linkedin";
		}

		Bundle args = new Bundle();
		args.putString("requestType", requestType);
		// Passed through even when null; the register screen prefills its fields from it.
		args.putBundle("populatedFields", extras);
		// The register screen closes the login screen too when one is open below it.
		args.putBoolean("dismissLoginFragment", findScreen(FragmentKeys.FRAGMENT_LOGIN) != null);

		FragmentRegister register = new FragmentRegister();
		register.setArguments(args);
		showScreen(register, FragmentKeys.FRAGMENT_REGISTER, "Join us");
	}

	/**
	 * successful is false when dismissLoginFragment follows, which then refreshes after the login.
	 */
	@Override
	public void dismissRegisterFragment(boolean successful) {
		dismissScreen(FragmentKeys.FRAGMENT_REGISTER);
		if (successful) refreshAfterLogin();
	}

	@Override
	public void showForgotPasswordFragment() {
		showScreen(new FragmentForgotPassword(), FRAGMENT_FORGOT_PASSWORD, "Forgot password");
	}

	@Override
	public void dismissForgotPasswordFragment() {
		dismissScreen(FRAGMENT_FORGOT_PASSWORD);
	}

	@Override
	public void logoutFromProfile() {
		// Does the same local clean-up as a forced relogin, then the landing page replaces every
		// screen.
		serverForcedRelogin();
		showLandingPage();
	}

	/**
	 * Clears the local login: token, member, cached members and messages, and the badge.
	 */
	@Override
	public void serverForcedRelogin() {
		// Resetting the flag lets the next login in this process launch the profile wizard again.
		LoginManager.clearLoginData(this);
		setupProfileLaunched = false;

		UserPrefsManager userPrefs = new UserPrefsManager(this);
		userPrefs.setUnreadMessageCount(0);
		userPrefs.commit();

		// The badge and header are redrawn at once from the cleared state.
		refreshDrawer();
		updateNavDrawerProfileImage();
	}

	/**
	 * The server dropped the session: the screens are left for the login screen, and after the
	 * login the home screen starts afresh.
	 */
	@Override
	public void showServerForcedReloginFragment() {
		Toast.makeText(this, "You have been logged out from another device, please re-login.", Toast.LENGTH_LONG).show();
		serverForcedRelogin();
		// The landing page first replaces the stack, then the login screen goes over it, so Back
		// from the login lands on the landing page.
		showLandingPage();
		showLoginFragment();
	}

	@Override
	public void updateNavDrawerProfileImage() {
		KEAMember member = LoginManager.currentMember;

		// Cleared first so that a logged-out state, or a member without an image, shows no old
		// picture.
		drawerProfileImage.setImageDrawable(null);
		if (member != null && StringHelper.notNull(member.image)) {
			ImageManager.getInstance().displayImage(MEMBER_THUMB_URL + member.image, drawerProfileImage);
		}
		// An empty or "null" full name shows as empty text.
		drawerProfileName.setText(member == null ? "" : StringHelper.optString(member.getFullname()));
	}

	//====================================================================================================
	// FragmentsInterface: members, events, businesses
	//====================================================================================================

	@Override
	public void viewSingleUser(String memberId) {
		// Each detail screen gets its id as its only argument and is pushed over the list it came
		// from.
		showScreen(withArgument(new FragmentMembersViewSingle(), FragmentMembersViewSingle.USERID, memberId),
				FragmentKeys.FRAGMENT_MEMBERS_VIEW_SINGLE, "Member");
	}

	@Override
	public void viewSingleBusiness(String businessId) {
		showScreen(withArgument(new FragmentBusinessesViewSingle(), FragmentBusinessesViewSingle.BUSINESS_ID, businessId),
				FRAGMENT_BUSINESSES_VIEW_SINGLE, "Business");
	}

	@Override
	public void viewSingleEvent(String eventId) {
		showScreen(withArgument(new FragmentViewEvent(), FragmentViewEvent.EVENTID, eventId),
				FragmentKeys.FRAGMENT_EVENTS_VIEW_SINGLE, "Event");
	}

	@Override
	public void viewMembersFromNearby() {
		// The nearby shortcuts behave exactly as the drawer items, login checks included.
		openDrawerItem(DRAWER_MEMBERS);
	}

	@Override
	public void viewBusinessesFromNearby() {
		openDrawerItem(DRAWER_BUSINESSES);
	}

	@Override
	public void viewEventsFromNearby() {
		openDrawerItem(DRAWER_EVENTS);
	}

	@Override
	public void refreshMembersAfterLoginOrLogoutOrBlocking() {
		// Finds the list even while it is hidden under other screens, as long as its views exist.
		FragmentMembers members = (FragmentMembers) findScreen(FragmentKeys.FRAGMENT_MEMBER);
		if (members != null) members.refreshAfterLoginOrLogoutOrNoFilterResults();
	}

	@Override
	public void refreshMemberProfileAfterBlockingFromMessaging() {
		FragmentMembersViewSingle member = (FragmentMembersViewSingle) findScreen(FragmentKeys.FRAGMENT_MEMBERS_VIEW_SINGLE);
		if (member != null) member.refreshMemberProfileAfterBlockingFromMessaging();
	}

	@Override
	public void showAddEventFragment() {
		showScreen(new FragmentAddEvent(), FragmentKeys.FRAGMENT_EVENTS_ADD, "Add event");
	}

	@Override
	public void dismissAddEventFragment() {
		dismissScreen(FragmentKeys.FRAGMENT_EVENTS_ADD);
	}

	@Override
	public void showAddBusinessFragment() {
		showScreen(new FragmentBusinessesAdd(), FRAGMENT_BUSINESSES_ADD, "Add business");
	}

	@Override
	public void dismissAddBusinessFragment() {
		dismissScreen(FRAGMENT_BUSINESSES_ADD);
	}

	@Override
	public void showAddEventOrBusinessSuccessFragment(String type) {
		showScreen(withArgument(new FragmentAddingEventOrBusinessSuccess(), "type", type), FRAGMENT_ADD_SUCCESS, "");
	}

	/**
	 * Back on the list, it is reloaded to show the new event or business.
	 */
	@Override
	public void dismissAddEventOrBusinessSuccessFragment() {
		Fragment success = findScreen(FRAGMENT_ADD_SUCCESS);
		// The type is read before dismissing, since the screen leaves the lists afterwards.
		String type = success == null ? null : success.getArguments().getString("type");

		dismissScreen(FRAGMENT_ADD_SUCCESS);

		// The matching list reloads once the success screen is gone; an unknown type reloads
		// nothing.
		if ("event".equals(type)) refreshEventsAfterCreation();
		else if ("business".equals(type)) refreshBusinessesAfterCreation();
	}

	@Override
	public void refreshEventsAfterCreation() {
		FragmentEvents events = (FragmentEvents) findScreen(FragmentKeys.FRAGMENT_EVENT);
		if (events != null) events.refreshAfterACreation();
	}

	@Override
	public void refreshBusinessesAfterCreation() {
		FragmentBusinesses businesses = (FragmentBusinesses) findScreen(FragmentKeys.FRAGMENT_BUSINESSES);
		if (businesses != null) businesses.refreshAfterACreation();
	}

	//====================================================================================================
	// FragmentsInterface: messaging
	//====================================================================================================

	@Override
	public void showContactsFragment() {
		showScreen(new FragmentContactMembers(), FRAGMENT_CONTACT_MEMBERS, "New message");
	}

	/**
	 * The title is the member's name, set by sneakyAddTitleToStack once the conversation loads.
	 */
	@Override
	public void viewMessagingConversationFragment(String userId) {
		// The action bar is hidden while this screen is on top, so the empty title is not seen.
		showScreen(withArgument(new FragmentMessagingViewConversation(), "otherUserId", userId),
				FRAGMENT_MESSAGING_VIEW_CONVERSATION, "");
	}

	/**
	 * Gives the newest conversation screen its title.
	 */
	@Override
	public void sneakyAddTitleToStack(String title) {
		// The newest conversation gets the title. If none is on the stack the titles stay as they
		// are and only the bar is refreshed.
		for (int i = screens.size() - 1; i >= 0; i--) {
			if (FRAGMENT_MESSAGING_VIEW_CONVERSATION.equals(screens.get(i).getTag())) {
				titles.set(i, title);
				break;
			}
		}
		// Reapplies the top screen's title and hides or shows the bar to match.
		updateActionBar();
	}

	@Override
	public void refreshViewMessagesIfBehindConversation() {
		FragmentMessaging inbox = (FragmentMessaging) findScreen(FRAGMENT_MESSAGING);
		if (inbox != null) inbox.refreshViewMessagesIfBehindConversation();
	}

	@Override
	public void checkForUnreadMessages() {
		updateUnreadMessageCount();
	}

	@Override
	public void setUnreadMessagesToZero() {
		// Stored first, since the drawer reads the count back from the prefs when it is redrawn.
		UserPrefsManager userPrefs = new UserPrefsManager(this);
		userPrefs.setUnreadMessageCount(0);
		userPrefs.commit();

		refreshDrawer();
	}

	@Override
	public void hideActionBarForMessaging() {
		// updateActionBar calls this whenever the conversation is on top.
		getSupportActionBar().hide();
	}

	@Override
	public void showActionBarLeavingMessaging() {
		getSupportActionBar().show();
	}

	//====================================================================================================
	// FragmentsInterface: profile
	//====================================================================================================

	@Override
	public void showEditProfileFragment() {
		showScreen(new FragmentMyProfileEdit(), FRAGMENT_MYPROFILE_EDIT, "Edit profile");
	}

	@Override
	public void dismissEditProfileFragment() {
		dismissScreen(FRAGMENT_MYPROFILE_EDIT);
	}

	@Override
	public void refreshProfileAfterEdit() {
		// Finds the profile even while it is hidden under the edit screen, as long as its views
		// exist.
		FragmentMyProfile profile = (FragmentMyProfile) findScreen(FragmentKeys.FRAGMENT_MYPROFILE);
		if (profile != null) profile.refreshAfterEdit();
	}
}
