/*
 * Wraps the message endpoints in static calls that each report back through a callback. The two
 * fetch methods parse the "objects" array of each response into KEAMessage records and save the
 * KEAMessage class once per batch. getMessagesForUser chains a sender query and then a receiver
 * query into one shared list. getUnreadMessagesRequest first syncs messages through getAllMessages
 * and only then counts unread rows in the local database. The delete calls post through Http2
 * behind a progress dialog, and sendMessage posts a new message and parses the echoed object.
 */
package nz.co.prinotor.managers;

import android.app.ProgressDialog;
import android.support.v7.app.ActionBarActivity;

import com.j256.ormlite.stmt.QueryBuilder;
import com.valnetia.appdatabase.DatabaseManager;
import com.valnetia.appdatabase.fetch.Predicate;
import com.evdelix.apimanager.APICallback;
import com.evdelix.apimanager.APIParams;
import com.evdelix.apimanager.APITools;
import com.evdelix.toolkit.logging.RLog;
import com.evdelix.toolkit.string.StringHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.prinotor.http.Http2;
import nz.co.prinotor.http.HttpCallback;
import nz.co.prinotor.managed.KEAMessage;
import nz.co.prinotor.managers.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles sending and receiving of messages between users.
 *
 */
public class MessageManager {
    private static final String TAG = "MessageService";

    /**
     * Fetches all of the KEA messages from the server and saves them locally.
     */
    public static void getAllMessages(final HttpCallback callback) {
        // onStart runs synchronously, before the request is issued, so callers see it even when
        // the request later fails.
        callback.onStart();

        HTTPManager.getInstance().GET("messages", null, new APICallback() {

			@Override
			public void onResult(boolean success, int code, String message, Object json) {
				
				if (success) {
					JSONObject response = (JSONObject)json;
					
					JSONArray messages = APITools.getChildArray(response, "objects");
					for (int i = 0; i < messages.length(); i++) {
						KEAMessage.fromJSON(messages.optJSONObject(i), false);
					}
					// Saving once after the loop writes the whole batch together; it runs only on
					// success, so a failed fetch stores nothing.
					DatabaseManager.getInstance().saveChangesForClass(KEAMessage.class);
					callback.onSuccess(response);
					
				} else
					callback.onFail("Error loading messages", message);
				
			}
			
		});
    }

    /**
     * Fetches all messages where the sender or receiver is a specific user. Both sets of results
     * are combined into a single list and returned in a callback.
     */
    public static void getMessagesForUser(final String userID, final int page, final KEAMessage.ListCallback callback) {
    	
        // Both requests send the same page number, so page n of sent messages and page n of
        // received messages are merged into one result.
        APIParams params = APIParams.make("SenderID", userID).with("page", page);

        // TODO - But how do we paginate? Run two queries?
        // Query for all messages the user sent out
        final List<KEAMessage> allMessages = new ArrayList<KEAMessage>();
        // allMessages is shared by both nested callbacks; sent messages are added first, then
        // received ones, with no de-duplication between them.
        HTTPManager.getInstance().GET("messages", params, new APICallback() {

			@Override
			public void onResult(boolean success, int code, String message, Object json) {
				
				// If the sender query fails, the callback gets success false and an empty list.
				if (success) {
					JSONArray messages = APITools.getChildArray((JSONObject)json, "objects");
					for (int i = 0; i < messages.length(); i++) {
						allMessages.add(KEAMessage.fromJSON(messages.optJSONObject(i), false));
					}
					
			        // The receiver query starts only after the sender query succeeds, so the two
			        // never overlap and the list order stays fixed.
			        final APIParams params = APIParams.make("ReceiverID", userID).with("page", page);

			        // Query for all messages the user received
			        HTTPManager.getInstance().GET("messages", params, new APICallback() {

						@Override
						public void onResult(boolean success, int code, String message, Object json) {
							
							// If the receiver query fails, the callback gets success false and a
							// list holding just the sent messages, and nothing is saved.
							if (success) {
								JSONArray messages = APITools.getChildArray((JSONObject)json, "objects");
								for (int i = 0; i < messages.length(); i++) {
									allMessages.add(KEAMessage.fromJSON(messages.optJSONObject(i), false));
								}
								
								DatabaseManager.getInstance().saveChangesForClass(KEAMessage.class);
				                callback.onResult(true, allMessages, null);
							} else
								callback.onResult(false, allMessages, message);
							
						}
					});
			        
				} else
					callback.onResult(false, allMessages, message);
			}
        	
        });
        
    }
    
    public interface UnreadMessageCountCallback {

		public void onSuccess(int numberOfUnreadMessages);
    }

	public static void getUnreadMessagesRequest(final UnreadMessageCountCallback callBack) {

		// Only a successful fetch reaches callBack; the start and failure handlers are empty, so a
		// failed sync reports no count at all.
		getAllMessages(new HttpCallback(){

			@Override
			public void onStart() { }

			@Override
			public void onProgressUpdate(Integer... progress) {	}

			@Override
			public void onSuccess(JSONObject response) {
				
				// Now run our query again!
				callBack.onSuccess(DatabaseManager.getInstance().runQueryWithPredicate(KEAMessage.class, new Predicate<KEAMessage>(){

					@Override
					public void with(
							QueryBuilder<KEAMessage, Integer> queryBuilder)
							throws SQLException {
				
						// The count covers every stored KEAMessage whose Unread column is true,
						// not only the ones in this response.
						queryBuilder.where().eq("Unread", true);
					}
					
				}).size());
			}

			@Override
			public void onFail(String errorHeader, String errorText) { }
			
		});
	}

	public interface DeleteMessagesCallback {

		void onFail();

		void onSuccess();
		
	}
	
	public static void deleteConversationRequest(String otherUsersId, final ActionBarActivity ac, final DeleteMessagesCallback callBack) {
	
		Http2 myPoster = new Http2(ac.getApplicationContext(), "message/delete/conversation/" + otherUsersId, null, new HttpCallback(){

			// Set in onStart and dismissed in onSuccess and onFail, so those handlers rely on
			// onStart having run first.
			public ProgressDialog mProgressDialog;

			@Override
			public void onStart() {
				mProgressDialog = ProgressDialog.show(ac, "", "Deleting conversation...");
				mProgressDialog.setCancelable(true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				
				try {
					RLog.i(response.toString(2));
					
					// getBoolean throws if "success" is missing or not a boolean; the trace is
					// then printed, neither callback runs, and the dialog is still dismissed
					// below.
					boolean success = response.getBoolean("success");
					
					if (success)
						callBack.onSuccess();
					else
						callBack.onFail();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mProgressDialog.dismiss();
			}

			@Override
			public void onFail(String errorHeader, String errorText) {
				callBack.onFail();
				mProgressDialog.dismiss();
			}

			@Override
			public void onProgressUpdate(Integer... progress) { }
			
		});
		
		myPoster.post();
	}
    
    public static void deleteSingleMessageRequest(String messageId, final ActionBarActivity ac, final DeleteMessagesCallback callBack) {
    	
		Http2 myPoster = new Http2(ac.getApplicationContext(), "message/delete/message/" + messageId, null, new HttpCallback(){

			// Same lifecycle as in deleteConversationRequest: created in onStart and dismissed
			// after either outcome.
			public ProgressDialog mProgressDialog;

			@Override
			public void onStart() {
				mProgressDialog = ProgressDialog.show(ac, "", "Deleting message...");
				mProgressDialog.setCancelable(true);
			}

			@Override
			public void onSuccess(JSONObject response) {
				
				try {
					RLog.i(response.toString(2));
					
					boolean success = response.getBoolean("success");
					
					if (success)
						callBack.onSuccess();
					else
						callBack.onFail();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				mProgressDialog.dismiss();
			}

			@Override
			public void onFail(String errorHeader, String errorText) {
				callBack.onFail();
				mProgressDialog.dismiss();
			}

			@Override
			public void onProgressUpdate(Integer... progress) {	}
			
		});
		
		myPoster.post();
	}

	public static void sendMessage(String toMemberId, String message, final HttpCallback callback) {

    	// The sender is always the logged-in user from LoginManager.currentID; only the receiver
    	// and the text come from the caller.
    	final APIParams params = new APIParams()
        .with("SenderID", LoginManager.currentID())
        .with("ReceiverID", toMemberId) 
        .with("Message", StringHelper.optString(message));

    	callback.onStart();
    	
        HTTPManager.getInstance().POST("messages/create", params, new APICallback() {

			@Override
			public void onResult(boolean success, int code, String message, Object json) {
				
				// Failures call onFail with a null header and text, unlike getAllMessages, so
				// handlers must not assume non-null strings.
				if (success) {
					JSONObject response = (JSONObject)json;

					// The created message is read from the "Object" child, while
					// callback.onSuccess receives the whole response.
					KEAMessage.fromJSON(APITools.getChild(response, "Object"), true);
					callback.onSuccess(response);
				} else
					callback.onFail(null, null);
			}
        	
        });
    }
}
