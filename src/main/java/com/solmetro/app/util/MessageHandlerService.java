/*
 * Handles push messages delivered through the push SDK's intent service. Each message body is
 * parsed as JSON and its click is reported; its title and text are then shown by opening
 * MainActivity directly or by posting a notification that opens it. The status stored under the
 * key status in the MeiyikeApp shared preferences decides which. It is read afresh on every
 * message in multi-process mode, so values written by another process are seen.
 */
package com.solmetro.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solmetro.app.MainActivity;
import com.solmetro.meiyike.R;
import com.umeng.message.UTrack;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class MessageHandlerService  extends UmengBaseIntentService{
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = MessageHandlerService
			.class.getName();
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Defaults to 3, so when no status has been stored, the message takes the notification branch.
	 */
	private int activityStatus=3; 
	@Override
	protected void onMessage(Context context, Intent intent) {
		SharedPreferences sp=getSharedPreferences("MeiyikeApp", Context.MODE_MULTI_PROCESS);
		activityStatus=sp.getInt("status",3);
		super.onMessage(context, intent);
		// A status outside 0 to 3 matches neither branch, so the message is tracked and logged but
		// neither shown nor opened.
		try {
					String message = intent.getStringExtra("body");
					// 统计消息点击
					final UMessage msg=new UMessage(new JSONObject(message));
					UTrack.getInstance(context).trackMsgClick(msg);
					Log.d(TAG, "message=" + message); // 消息的内容
					
					Log.d(TAG, "custom=" + msg.custom); // 自定义消息的内容
					Log.d(TAG, "title=" + msg.title); // 消息的标题
					Log.d(TAG, "text=" + msg.text); // 消息的内容
					// 0、1: 前台; 2、3: 后台
					if(activityStatus==0||activityStatus==1){
						Log.e(TAG, "APP在前台,status:"+activityStatus);
						// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service
						// context. The text reaches MainActivity as the msg extra.
						Intent intent_front = new Intent(context,
								MainActivity.class);
						intent_front.putExtra("msg", msg.text);
						intent_front
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent_front);
					}else if(activityStatus==2||activityStatus==3){
						Log.e(TAG, "APP在后台,status:"+activityStatus);
						mNotificationManager = (NotificationManager)
					         context.getSystemService(Context.NOTIFICATION_SERVICE);
						 Intent intent_background = new Intent(context,
								 MainActivity.class);
						 intent_background.putExtra("msg",msg.text);
						 // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
						 // refreshes its msg extra with each message's text.
						 PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
						         intent_background, PendingIntent.FLAG_UPDATE_CURRENT);
						 NotificationCompat.Builder mBuilder =
							         new NotificationCompat.Builder(context)
							        .setSmallIcon(R.drawable.noti_icon)
							        .setContentTitle(msg.title)
							        .setAutoCancel(true)
							        .setDefaults(Notification.DEFAULT_ALL)
							        .setStyle(new NotificationCompat.BigTextStyle()
							                    .bigText(msg.text))
							            .setContentText(msg.text)
							            .setContentIntent(contentIntent);
						 // Because NOTIFICATION_ID is fixed, each new message replaces the
						 // previous notification instead of adding another.
						 mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
					}

		} catch (Exception e) {
			// Parse and display errors, including a body that is not valid JSON, are only logged.
			Log.e(TAG, e.getMessage());
		}

	}
}
