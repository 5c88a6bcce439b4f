package nz.co.prinotor.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import nz.co.prinotor.R;
import nz.co.prinotor.activities.MainActivity;
import nz.co.prinotor.managers.UserPrefsManager;

/**
 * Handles GCM intents one at a time on a worker thread. They are delivered as wakeful intents by
 * GcmBroadcastReceiver.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	String TAG = "gcmintentservice";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// An intent with no extras skips all handling, but the wake lock is still released below.
		if (!extras.isEmpty()){  // has effect of unparcelling Bundle

			/*
			 * Filter messages based on message type. Send errors, deleted
			 * messages and unrecognised message types are ignored.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {

			}
			/*
			 * GCM has deleted some messages on the server because the phone
			 * hasn't connected to GCM in too long. Nothing is done here.
			 */
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

			}
			/*
			 * Regular message from the app server.
			 */
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				UserPrefsManager userPrefs = new UserPrefsManager(this);
				// Messages are acted on only while the user is logged in. Otherwise they are
				// dropped.
				if(userPrefs.getLoginStatus()){
					//user is logged in, so handle the message.

					//Modify the unread message count on the phone
					String unreadCount = extras.getString("unread");
					// "unread" must hold a decimal integer string. A missing or non-numeric value
					// makes parseInt throw.
					userPrefs.setUnreadMessageCount(Integer.parseInt(unreadCount));
					userPrefs.commit();

					//get the strings out of the extras
					String title= extras.getString("title");
					String message = extras.getString("message");

					//this is the id of the sender
					String senderId = extras.getString("from_id");





					//if the current conversation window is that of the sender.
					//the data onscreen should be refreshed
					Intent refreshIntent = new Intent("my.action.refreshMessageConversation");
					refreshIntent.putExtra("otherUserId", senderId);
					// unreadCount is sent as the raw String, not the parsed int.
					refreshIntent.putExtra("unreadCount", unreadCount);
					sendBroadcast(refreshIntent);


					// Post notification of received message.
					sendNotification(title, message, senderId);
				}
			}


		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(String title, String msg, String senderId) {
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


		//use timestamp so that the request code of the pending intent is always new
		int requestCode = (int) System.currentTimeMillis();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("senderId",senderId);
		intent.putExtra("action", "newMessage");

		// A different request code for each call keeps the PendingIntents separate, so
		// FLAG_UPDATE_CURRENT doesn't overwrite the senderId of an earlier notification's intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.not_icon)
		.setContentTitle(title)
		.setSound(defaultSoundUri)
		.setVibrate(new long[] {1000, 500})
		.setAutoCancel(true)
		.setContentText(msg);




		mBuilder.setContentIntent(contentIntent);

		// The fixed NOTIFICATION_ID means each new message replaces the previous notification
		// instead of adding another.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

	}
}
