/*
 * Lists the callbacks a hosting activity must implement so fragments can ask it to open and close
 * other fragments, show pickers and lists, refresh data after changes, and reach shared objects.
 * FragmentMetadata and FragmentAddingEventOrBusinessSuccess cast their activity to this type in
 * onAttach and throw a ClassCastException if it does not implement it.
 */
package nz.co.prinotor.fragments;

import android.os.Bundle;

import java.util.ArrayList;

import nz.co.prinotor.managers.MyLocationManager;

public interface FragmentsInterface {

	/**
	 * The date comes as separate day, month and year ints; updateDateSelection takes the same
	 * values plus the same kind of source string.
	 */
	public void viewDatePicker(int day, int month, int year, String source);
	public ArrayList<String> getCountriesList();
	public void viewCountryList(String[] countriesArray, int requestCode);
	public void viewUniversityList(String[] universityArray,
			int requestCode);
	public void updateDateSelection(int day, int month, int year, String source);
	public void updateTimeSelection(int minute, int hour, String source);
	public void viewTimePicker(int minute, int hour, String source);

	public void dismissLoginFragment();

	public void showContactsFragment();

	public void dismissLoginLandingPageFragment();

	public void showLoginFragment();

	public void updateNavDrawerProfileImage();

	public void logoutFromProfile();

	public void showCreateAccountFragment(String username, Bundle extras, boolean isSocialNetwork);

	public void dismissRegisterFragment(boolean successful);

	public void refreshMemberProfileAfterBlockingFromMessaging();

	public void viewSingleUser(String memberId);

	public void viewSingleBusiness(String businessId);

	public void viewSingleEvent(String eventId);

	public void showForgotPasswordFragment();

	public void dismissForgotPasswordFragment();

	void viewMembersFromNearby();

	void viewBusinessesFromNearby();

	void viewEventsFromNearby();

	void viewMessagingConversationFragment(String userId);

	void serverForcedRelogin();

	void refreshMembersAfterLoginOrLogoutOrBlocking();

	void showServerForcedReloginFragment();

	void checkForUnreadMessages();
	void hideActionBarForMessaging();
	void showActionBarLeavingMessaging();
	void setUnreadMessagesToZero();
	
	/**
	 * Gives fragments access to the location manager object held by the activity.
	 */
	MyLocationManager getMyLocationManager();
	void showEditProfileFragment();
	void dismissEditProfileFragment();
	void refreshProfileAfterEdit();

	void showAddEventFragment();
	void dismissAddEventFragment();

	/**
	 * FragmentAddingEventOrBusinessSuccess recognises only "business" or "event" in its "type"
	 * argument and leaves its title, content and button text empty for any other value.
	 */
	void showAddEventOrBusinessSuccessFragment(String type);
	/**
	 * Called from the return button of FragmentAddingEventOrBusinessSuccess, through the callback
	 * it stores in onAttach.
	 */
	void dismissAddEventOrBusinessSuccessFragment();

	void sneakyAddTitleToStack(String tag);
	void refreshEventsAfterCreation();
	void showAddBusinessFragment();
	void dismissAddBusinessFragment();
	void refreshBusinessesAfterCreation();

	void refreshViewMessagesIfBehindConversation();

}
