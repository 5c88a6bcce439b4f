/*
 * Singleton for member profile traffic, sent through HTTPManager and copied into local KEAMember
 * rows and LoginManager.currentMember. fetchProfile replaces currentMember with the first
 * "objects" entry, then refreshes the blocked list. That refresh hands each blocked id to
 * lazyLoadMember, which marks its row or creates a stub and fetches it. updateProfile and
 * setContactable post to "members/me/update" and store the server's returned member. blockMember
 * and unblockMember change the local flag only after the server reports success.
 */
package nz.co.prinotor.managers;

import android.content.Context;

import com.valnetia.appdatabase.DatabaseManager;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.logging.RLog;

import java.text.SimpleDateFormat;

import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMember;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class MemberManager {
    private static final String TAG = "MemberManager";
    private static final MemberManager instance = new MemberManager();
    /**
     * "yyyy MM dd" turns 5 March 1990 into "1990 03 05". SimpleDateFormat is not thread-safe, and
     * this single instance is shared.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy MM dd");
    private Context context;

    public static MemberManager getInstance() {
        return instance;
    }

    /**
     * Only the first call's context is kept, as its application context.
     */
    public void setContext(Context context) {
        if (this.context == null)
            this.context = context.getApplicationContext();
    }

    public void fetchMember(String memberId, APICallback callback) {
        HTTPManager.getInstance().GET("members/" + memberId, null, callback);
    }

    /**
     * Success with an empty "objects" array is turned into failure before the caller is told.
     * fetchBlockedUsers runs after the callback whether or not the fetch succeeded.
     */
    public void fetchProfile(final APICallback callback) {
        HTTPManager.getInstance().GET("members/me", null, new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    JSONObject jsonObject = (JSONObject) object;
                    JSONArray array = APITools.getChildArray(jsonObject, "objects");
                    if (array.length() == 0) {
                        success = false;
                    } else {
                        LoginManager.currentMember = KEAMember.fromJSON(array.optJSONObject(0), true);
                        RLog.e("BEW BEW", LoginManager.currentMember);
                    }
                }

                if (callback != null)
                    callback.onResult(success, code, result, object);

                fetchBlockedUsers();
            }
        });
    }

    /**
     * Makes sure a local row exists for memberId; a null id does nothing. A known member is only
     * touched when blocked is true. An unknown member first gets a row holding just memberId and
     * the blocked flag, so a second call made while the fetch is pending finds that row and does
     * not fetch again.
     */
    public void lazyLoadMember(final String memberId, final boolean blocked) {
        if (memberId != null) {
            KEAMember member = DatabaseManager.getInstance().getFirstMatching("memberId", memberId, KEAMember.class);
            if (member != null) {
                if (blocked) {
                    member.blocked = true;
                    member.update();
                }
            } else {
                member = new KEAMember();
                member.memberId = memberId;
                member.blocked = blocked;
                member.create();

                // Each member in the response is stored with !blocked as fromJSON's second
                // argument.
                fetchMember(memberId, new APICallback() {
                    @Override
                    public void onResult(boolean success, int code, String result, Object object) {
                        if (success) {
                            JSONArray array = APITools.getChildArray((JSONObject) object, "objects");

                            for (int i = 0; i < array.length(); i++) {
                                KEAMember kMember = KEAMember.fromJSON(array.optJSONObject(i), !blocked);
                                if (blocked) {
                                    kMember.blocked = blocked;
                                    // Blocked entries get their flag set and are saved with a full
                                    // saveChanges, once for each entry.
                                    DatabaseManager.getInstance().saveChanges();
                                }

                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * LoginManager.currentMember must be non-null. Its fields are sent, with a null dateOfBirth
     * sent as null and AppUser always true.
     */
    public void updateProfile(final HttpCallback httpCallback) {
        final KEAMember member = LoginManager.currentMember;
        APIParams apiParams = new APIParams()
                .with("FirstName", member.firstName)
                .with("Surname", member.lastName)
                .with("Biography", member.biography)
                .withOpt("Gender", member.gender)
                .with("DateOfBirth", member.dateOfBirth == null ? null : DATE_FORMAT.format(member.dateOfBirth))
                .with("Company", member.company)
                .with("LocationCity", member.city)
                .with("Contactable", member.contactable)
                .with("AppUser", true)
                .with("JobTitle", member.jobTitle)
                .with("NZRelationship", member.relationship)
                .with("NZFriendStatus", member.friendStatus)
                .with("NZStudent", member.student)
                .with("University", member.university);
        httpCallback.onStart();
        HTTPManager.getInstance().POST("members/me/update", apiParams, new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    JSONObject jsonObject = (JSONObject) object;
                    JSONArray array = APITools.getChildArray(jsonObject, "objects");
                    // An empty "objects" array keeps the old currentMember, but the caller is
                    // still told of success.
                    if (array.length() != 0)
                        LoginManager.currentMember = KEAMember.fromJSON(array.optJSONObject(0), true);
                    httpCallback.onSuccess(jsonObject);
                } else {
                    httpCallback.onFail("Error", result);
                }
            }
        });
    }

    public void setContactable(boolean value, final HttpCallback callback) {
        callback.onStart();
        // Sends only the Contactable field, then replaces currentMember from the response as
        // updateProfile does.
        HTTPManager.getInstance().POST("members/me/update", APIParams.make("Contactable", value), new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    JSONObject jsonObject = (JSONObject) object;
                    JSONArray array = APITools.getChildArray(jsonObject, "objects");

                    if (array.length() > 0)
                        LoginManager.currentMember = KEAMember.fromJSON(array.optJSONObject(0), true);
                    callback.onSuccess(jsonObject);
                } else {
                    callback.onFail("Error updating profile", result);
                }
            }
        });
    }

    /**
     * Entries that are not objects, or have no "ID", are skipped. Each remaining id goes to
     * lazyLoadMember with blocked true, so a known row is marked and an unknown id gets a stub row
     * and a fetch.
     */
    public void fetchBlockedUsers() {
        HTTPManager.getInstance().GET("blockedMembers", null, new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    JSONArray array = APITools.getChildArray((JSONObject) object, "objects");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.optJSONObject(i);
                        if (jsonObject != null) {
                            String userId = jsonObject.optString("ID", null);
                            if (userId != null) {
                                lazyLoadMember(userId, true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * The local flag changes only after the server succeeds. If no local row exists, none is
     * created, but success is still reported.
     */
    public void blockMember(final String memberId, final HttpCallback callback) {
        callback.onStart();
        HTTPManager.getInstance().POST("blockedMembers/block", APIParams.make("MemberID", memberId), new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    KEAMember member = DatabaseManager.getInstance().getFirstMatching("memberId", memberId, KEAMember.class);
                    if (member != null) {
                        member.blocked = true;
                        member.update();
                    }
                    callback.onSuccess((JSONObject) object);
                } else {
                    callback.onFail("Error blocking user", result);
                }
            }
        });
    }

    /**
     * As with blockMember, the flag is cleared only after success, and a member with no local row
     * is left with none.
     */
    public void unblockMember(final String memberId, final HttpCallback callback) {
        callback.onStart();
        HTTPManager.getInstance().POST("blockedMembers/unblock", APIParams.make("MemberID", memberId), new APICallback() {
            @Override
            public void onResult(boolean success, int code, String result, Object object) {
                if (success) {
                    KEAMember member = DatabaseManager.getInstance().getFirstMatching("memberId", memberId, KEAMember.class);
                    if (member != null) {
                        member.blocked = false;
                        member.update();
                    }
                    callback.onSuccess((JSONObject) object);
                } else {
                    callback.onFail("Error unblocking user", result);
                }
            }
        });
    }
}
