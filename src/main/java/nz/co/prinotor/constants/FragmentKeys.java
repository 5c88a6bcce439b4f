/*
 * String identifiers for app screens. They are passed to the picker dialogs as "currentFragment"
 * and handed back unchanged in the callbacks, so the receiver knows which screen asked.
 */
package nz.co.prinotor.constants;

public class FragmentKeys
{
	private static final String TAG = "FragmentKeys";

	public static final String FRAGMENT_LOGIN = "Fragment_Login";
	public static final String FRAGMENT_EVENT = "Fragment_Events";
	public static final String FRAGMENT_EVENTS_VIEW_SINGLE = "Fragment_Events_View_Single";
	/**
	 * The date picker compares against this key; only this screen may pick future dates.
	 */
	public static final String FRAGMENT_EVENTS_ADD = "Fragment_Events_Add";

	public static final String FRAGMENT_REGISTER = "Fragment_Register";

	public static final String FRAGMENT_BUSINESSES = "Fragment_Businesses";

	public static final String FRAGMENT_MEMBER = "Fragment_Members";
	public static final String FRAGMENT_MEMBERS_VIEW_SINGLE = "Fragment_Members_View_Single";

	public static final String FRAGMENT_MYPROFILE = "Fragment_MyProfile";

}
