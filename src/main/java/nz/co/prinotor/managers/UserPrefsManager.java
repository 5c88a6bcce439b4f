package nz.co.prinotor.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdelix.toolkit.logging.RLog;

/**
 * Wraps one SharedPreferences file. Setters only stage values in the shared editor, and nothing is
 * saved until commit() is called. Getters read the saved file, so a getter called after a setter
 * but before commit() still returns the old value. Every getter returns a fixed fallback when the
 * key is missing or the file could not be opened.
 */
public class UserPrefsManager {
    /**
     * The file name and all key strings below are the format already stored on devices. Renaming
     * any of them makes previously saved values unreachable.
     */
    private static final String PREFS_NAME = "MyPrefsFile";
    private static final String UNREAD_MESSAGE_COUNT = "unreadMessageCount";
    private static final String SHOW_NEW_MESSAGE_ICON = "showNewMessageIcon";
    private static final String APP_CLOSING = "appClosing";
    private SharedPreferences settings;
    private SharedPreferences.Editor editor;
    private static final String IS_LOGGED_IN = "isLoggedIn";
    private static final String USER_UID = "userUid";
    private static final String FILTER_OPEN = "filterOpen";
    private static final String FILTER_OPEN_MEMBERS = "filterOpenMembers";
    private static final String FILTER_OPEN_EVENTS = "filterOpenEvents";
    private static final String FILTER_OPEN_BUSINESSES = "filterOpenBusinesses";
    private static final String FILTER_OPEN_CONTACTMEMBERS = "filterOpenContactMembers";
    private static final String LOCATION_COUNTRY = "locationCountry";
    private static final String LOCATION_CITY = "locationCity";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";
    private static final String DOB = "dob";
    private static final String GENDER = "gender";
    private static final String NATIONALITY = "nationality";
    private static final String LAST_LOGIN = "lastLogin";
    private static final String CONTACTABLE = "contactable";
    private static final String ADMIN = "admin";
    private static final String COOKIE_SESSION_ID = "cookieSessionId";
    private static final String COOKIE_TOKEN_ID = "cookieTokenId";
    private static final String PROFILE_IMAGE_THUMB_URL = "profileImageThumbUrl";
    private static final String PROFILE_IMAGE_URL = "profileImageUrl";
    private static final String TELL_US_MORE = "tellUsMore";
    private static final String CREATED_ON = "createdOn";
    private static final String BIO = "bio";
    private static final String FACEBOOK_PROFILE_ID = "facebookProfileId";
    private static final String LINKEDIN_PROFILE_ID = "linkedinProfileId";
    private static final String JOB_TITLE = "jobTitle";
    private static final String COMPANY = "company";
    private static final String NZ_RELATIONSHIP = "nzRelationship";
    private static final String STUDIED_IN_NZ = "studiedInNZ";
    private static final String UNIVERSITY_NAME = "universityName";
    private static final String PENDING_PROFILE_DATA = "pendingProfileData";
    private static final String SHOW_TOURGUIDE = "showTourguide";
    private static final String SAVED_TAB_INDICATOR_WIDTH = "savedIndicatorWidth";
    private static final String SAVED_TAB_VIEW_WIDTH_1 = "savedTabViewWidth1";
    private static final String SAVED_TAB_VIEW_WIDTH_3 = "savedTabViewWidth3";
    private static final String PROPERTY_REG_ID = "propertyRegId";
    private static final String PROPERTY_APP_VERSION = "propertyAppVersionGCM";
    private static final String EVENT_ADDED_TITLE = "eventAddedTitle";
    private static final String EVENT_ADDED_CONTENT = "eventAddedContent";
    private static final String EVENT_ADDED_BUTTON = "eventAddedButton";
    private static final String BUSINESS_ADDED_TITLE = "businessAddedTitle";
    private static final String BUSINESS_ADDED_CONTENT = "businessAddedContent";
    private static final String BUSINESS_ADDED_BUTTON = "businessAddedButton";

    /**
     * With a null context, settings and editor both stay null. Getters then return their fallbacks
     * and commit() returns false. Setters assume a non-null context was passed.
     */
    public UserPrefsManager(Context context){
        if(context!=null) {
            settings = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        }
        if(settings!=null){
            // One editor is created per instance and reused by every setter. Values staged through
            // several setters are therefore written together by a single commit().
            editor = settings.edit();
        }else{
            RLog.e("SETTING IS NULL?");
        }
    }

    public SharedPreferences getSettings(){
        return this.settings;
    }

    public SharedPreferences.Editor getEditor(){
        return this.editor;
    }

    /**
     * Writes all staged values synchronously. Returns false when there is no editor or the write
     * fails.
     */
    public boolean commit(){
        return editor!=null ? editor.commit() : false;
    }

    /**
     * Returns boolean to indicate logged in status
     * @return true if accessToken is found, false if no access token found
     */
    public boolean getLoginStatus(){
        // Login state comes only from the stored "accessToken" key; any non-null stored token
        // counts as logged in.
        return (getAccessToken()!=null);
    }

    /**
     * Returns returns the accessToken for current logged in user, otherwise null
     * @return accessToken if called after login, otherwise null
     */
    public String getAccessToken(){
        // "accessToken" is a literal key rather than a constant and must match the key in
        // setAccessToken.
        return (settings!=null) ? settings.getString("accessToken", null) : null;
    }

    /**
     * Sets the accessToken for the current logged in user
     * @param token required for authorising saved access
     */
    public void setAccessToken(String token){
        // Passing null removes the key once committed, so getLoginStatus() then returns false.
        editor.putString("accessToken", token);
    }

    /**
     * Sets user's Facebook Profileid, for facebook case
     * @param fid String that contains facebook user's profileid
     */
    public void setFacebookProfileId(String fid){
        editor.putString(FACEBOOK_PROFILE_ID, fid);
    }

    /**
     * Sets whether or not to show the tourguide
     * @param value true if tourguide should be shown, false if not
     */
    public void setShowTourguide(boolean value) { editor.putBoolean(SHOW_TOURGUIDE, value); }

    /**
     * Gets user's Facebook Profileid, for facebook case
     * @return String that contains facebook user's profileid
     */
    public String getFacebookProfileId(){
        // A missing id yields the string "nullFacebookProfileId", not null. Callers must compare
        // against that string to detect absence.
        return (settings==null) ? "nullFacebookProfileId" : settings.getString(FACEBOOK_PROFILE_ID,"nullFacebookProfileId");
    }

    /**
     * Gets whether or not to show the tourguide
     * @return true if tourguide should be shown, false if not
     */
    public boolean getShowTourguide() { return (settings!=null) ? settings.getBoolean(SHOW_TOURGUIDE, true) : true; }

    /**
     * Gets the admin status for the current logged in user
     * @return the admin status for the current logged in user, otherwise "nulladmin"
     */
    public String getAdmin(){
        // A missing value yields "nulladmin", not null.
        return (settings==null) ? "nulladmin" : settings.getString(ADMIN, "nulladmin");
    }

    /**
     * Sets the admin for the current logged in user
     * @param admin the admin status
     */
    public void setAdmin(String admin) { editor.putString(ADMIN, admin); }

    /**
     * Gets the last login date/time of the current logged in user
     * @return the last login date/time for the current logged in user, otherwise "nulllastlogin"
     */
    public String getLastLogin(){
        // A missing value yields "nulllastlogin", not null.
        return (settings==null) ? "nulllastlogin" : settings.getString(LAST_LOGIN, "nulllastlogin");
    }

    /**
     * Sets the last login date/time of the current logged in user for later retrieval
     * @param lastLogin the last login date/time
     */
    public void setLastLogin(String lastLogin) { editor.putString(LAST_LOGIN, lastLogin); }

    /**
     * Gets the GCM registration id, returns an empty string if none
     * @return the GCM registration id, otherwise an empty string
     */
    public String getGCMId() {
        // A missing id yields an empty string, not null, so callers test for emptiness.
        return (settings==null) ? "" : settings.getString(PROPERTY_REG_ID, "");
    }

    /**
     * Sets the GCM id on local preferences for retrieval later
     *
     * @param regId the gcm id
     */
    public void setGCMId(String regId) {
        editor.putString(PROPERTY_REG_ID, regId);
    }

    /**
     * Gets the GCM app version saved locally, returns MIN_VALUE if none found
     * @return the GCM app version, otherwise MIN_VALUE
     */
    public int getGCMAppVersion() {
        // Integer.MIN_VALUE means nothing is stored. It compares unequal to any real app version
        // code.
        return (settings==null) ?  Integer.MIN_VALUE : settings.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
    }

    /**
     * Sets the app version that was used to obtain the GCM id on local preferences
     *
     * @param gcmVersion the app version
     */
    public void setGCMAppVersion(int gcmVersion) {
        // Shares the editor with setGCMId, so one commit() saves the id and its version together.
        editor.putInt(PROPERTY_APP_VERSION, gcmVersion);
    }

    /**
     * All filter flags default to false (closed) when never stored.
     */
    public boolean getFilterOpen() {
        return (settings==null) ? false : settings.getBoolean(FILTER_OPEN, false);
    }

    public void setFilterOpen(boolean value) {
        editor.putBoolean(FILTER_OPEN, value);
    }

    public boolean getFilterOpenMembers() {
        return (settings==null) ? false : settings.getBoolean(FILTER_OPEN_MEMBERS, false);
    }

    public void setFilterOpenMembers(boolean value) {
        editor.putBoolean(FILTER_OPEN_MEMBERS, value);
    }

    public boolean getFilterOpenEvents() {
        return (settings==null) ? false : settings.getBoolean(FILTER_OPEN_EVENTS, false);
    }

    public void setFilterOpenEvents(boolean value) {
        editor.putBoolean(FILTER_OPEN_EVENTS, value);
    }

    public boolean getFilterOpenBusinesses() {
        return (settings==null) ? false : settings.getBoolean(FILTER_OPEN_BUSINESSES, false);
    }

    public void setFilterOpenBusinesses(boolean value) {
        editor.putBoolean(FILTER_OPEN_BUSINESSES, value);
    }

    public boolean getFilterOpenContactMembers() {
        return (settings==null) ? false : settings.getBoolean(FILTER_OPEN_CONTACTMEMBERS, false);
    }

    public void setFilterOpenContactMembers(boolean value) {
        editor.putBoolean(FILTER_OPEN_CONTACTMEMBERS, value);
    }

    public String getCookieSessionId() {
        // Null means no session cookie is stored.
        return (settings==null) ? null : settings.getString(COOKIE_SESSION_ID, null);
    }

    public void setCookieSessionId(String value) {
        editor.putString(COOKIE_SESSION_ID, value);
    }

    public String getCookieTokenId() {
        // Null means no token cookie is stored.
        return (settings==null) ? null : settings.getString(COOKIE_TOKEN_ID, null);
    }

    public void setCookieTokenId(String value) {
        editor.putString(COOKIE_TOKEN_ID, value);
    }

    public String getProfileImageThumbUrl() {
        // Null means no thumbnail URL is stored.
        return (settings==null) ? null : settings.getString(PROFILE_IMAGE_THUMB_URL, null);
    }

    public void setProfileImageThumbUrl(String value) {
        editor.putString(PROFILE_IMAGE_THUMB_URL, value);
    }

    public boolean getShowNewMessageIcon() {
        // Defaults to false when never stored.
        return (settings==null) ? false : settings.getBoolean(SHOW_NEW_MESSAGE_ICON, false);
    }

    public void setShowNewMessageIcon(boolean value) {
        editor.putBoolean(SHOW_NEW_MESSAGE_ICON, value);
    }

    public int getUnreadMessageCount() {
        // Defaults to 0 when never stored.
        return (settings==null) ? 0 : settings.getInt(UNREAD_MESSAGE_COUNT, 0);
    }

    public void setUnreadMessageCount(int value) {
        editor.putInt(UNREAD_MESSAGE_COUNT, value);
    }

    public void setLinkedinProfileId(String value) {
        editor.putString(LINKEDIN_PROFILE_ID, value);
    }

    public String getLinkedinProfileId(){
        // A missing id yields "nullLinkedinProfileId", not null.
        return (settings==null) ? "nullLinkedinProfileId" : settings.getString(LINKEDIN_PROFILE_ID,"nullLinkedinProfileId");
    }


    /**
     * Defaults to false when the key is absent.
     */
    public boolean getPendingProfileData() {
        return (settings==null) ? false : settings.getBoolean(PENDING_PROFILE_DATA, false);
    }

    /**
     * Returns the saved tab indicator view width
     * @return the saved tab indicator view width
     */
    public int getSavedTabIndicatorWidth() { return (settings == null) ? 0 : settings.getInt(SAVED_TAB_INDICATOR_WIDTH, 0); }

    /**
     * Saves the tab indicator view width
     */
    public void setSavedTabIndicatorWidth(int width) {editor.putInt(SAVED_TAB_INDICATOR_WIDTH, width); }

    /**
     * Gets the tab view width for the first tab
     * @return tabview width1
     */
    public int getSavedTabViewWidth1() { return (settings == null) ? 0 : settings.getInt(SAVED_TAB_VIEW_WIDTH_1, 0); }

    /**
     * Saves the tab view width for the first tab
     */
    public void setSavedTabViewWidth1(int width) {editor.putInt(SAVED_TAB_VIEW_WIDTH_1, width); }

    /**
     * Gets the tab view width for the last tab
     * @return tabview width3
     */
    public int getSavedTabViewWidth3() { return (settings == null) ? 0 : settings.getInt(SAVED_TAB_VIEW_WIDTH_3, 0); }

    /**
     * Saves the tab view width for the last tab
     */
    public void setSavedTabViewWidth3(int width) {editor.putInt(SAVED_TAB_VIEW_WIDTH_3, width); }

    /**
     * Gets the generic event successfully added alert title.
     * @return The alert dialog title.
     */
    public String getEventAddedTitle() {
        // The stored title overrides the built-in default. Until one is committed, "Event Added"
        // is returned.
        return (settings == null) ? "Event Added" : settings.getString(EVENT_ADDED_TITLE, "Event Added");
    }

    /**
     * Set the generic event successfully added alert dialog title.
     * @param title title to set
     */
    public void setEventAddedTitle(String title) {
        // Storing null removes the key after commit, and getEventAddedTitle() then falls back to
        // "Event Added".
        editor.putString(EVENT_ADDED_TITLE, title);
    }

    /**
     * Gets the generic event successfully added alert content.
     * @return The alert dialog content.
     */
    public String getEventAddedContent() {
        // The fallback text appears in both branches; keep the two copies identical.
        return (settings == null) ? "Thank you for listing your event. Please allow up to 48 hours for your event to be approved." : settings.getString(EVENT_ADDED_CONTENT, "Thank you for listing your event. Please allow up to 48 hours for your event to be approved.");
    }

    /**
     * Set the generic event successfully added alert dialog content.
     * @param content content to set
     */
    public void setEventAddedContent(String content) {
        // Storing null removes the key after commit, restoring the built-in message.
        editor.putString(EVENT_ADDED_CONTENT, content);
    }

    /**
     * Gets the generic event successfully added alert button text.
     * @return The alert dialog button text.
     */
    public String getEventAddedButton() {
        // "Return" is used until a button text is committed.
        return (settings == null) ? "Return" : settings.getString(EVENT_ADDED_BUTTON, "Return");
    }

    /**
     * Set the generic event successfully added alert dialog button text.
     * @param buttonText button text to set
     */
    public void setEventAddedButton(String buttonText) {
        editor.putString(EVENT_ADDED_BUTTON, buttonText);
    }

    /**
     * Gets the generic business successfully added alert title.
     * @return The alert dialog title.
     */
    public String getBusinessAddedTitle() {
        // "Business Added" is used until a title is committed.
        return (settings == null) ? "Business Added" : settings.getString(BUSINESS_ADDED_TITLE, "Business Added");
    }

    /**
     * Set the generic business successfully added alert dialog title.
     * @param title title to set
     */
    public void setBusinessAddedTitle(String title) {
        // Storing null removes the key after commit, and getBusinessAddedTitle() then falls back
        // to "Business Added".
        editor.putString(BUSINESS_ADDED_TITLE, title);
    }

    /**
     * Gets the generic business successfully added alert content.
     * @return The alert dialog content.
     */
    public String getBusinessAddedContent() {
        // The fallback text appears in both branches; keep the two copies identical.
        return (settings == null) ? "Thank you for listing your business. Please allow up to 48 hours for your business to be approved." : settings.getString(BUSINESS_ADDED_CONTENT, "Thank you for listing your business. Please allow up to 48 hours for your business to be approved.");
    }

    /**
     * Set the generic business successfully added alert dialog content.
     * @param content content to set
     */
    public void setBusinessAddedContent(String content) {
        editor.putString(BUSINESS_ADDED_CONTENT, content);
    }

    /**
     * Gets the generic business successfully added alert button text.
     * @return The alert dialog button text.
     */
    public String getBusinessAddedButton() {
        // "Return" is used until a button text is committed.
        return (settings == null) ? "Return" : settings.getString(BUSINESS_ADDED_BUTTON, "Return");
    }

    /**
     * Set the generic business successfully added alert dialog button text.
     * @param buttonText button text to set
     */
    public void setBusinessAddedButton(String buttonText) {
        editor.putString(BUSINESS_ADDED_BUTTON, buttonText);
    }

}
