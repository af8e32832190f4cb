/*
 * Keeps a background connection to the chat server alive and turns incoming messages into stored
 * records, notifications or broadcasts. A SOCK_ACTION broadcast builds a Client, logs in on a
 * worker thread with credentials from preferences, and listens for replies; a login response
 * starts a one-minute heartbeat. Each incoming MESSAGE is saved through YGlobal.messageDB and then
 * either handed to the main-thread handler, which raises a sounding notification for type 2
 * messages, or rebroadcast under YGlobal.ACTION. onDestroy sends LOGOUT and stops the client
 * threads, and each start command checks a remote "switch" setting before registering YStat.
 */
package net.mibetor.hongbao.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.mibetor.hongbao.MyApplication;
import net.mibetor.hongbao.R;
import net.mibetor.hongbao.client.Client;
import net.mibetor.hongbao.client.ClientInputThread;
import net.mibetor.hongbao.client.ClientOutputThread;
import net.mibetor.hongbao.client.MessageListener;
import net.mibetor.hongbao.client.TextMessage;
import net.mibetor.hongbao.common.ChatMsgEntity;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.common.TranObject;
import net.mibetor.hongbao.common.TranObjectType;
import net.mibetor.hongbao.common.User;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;
import net.mibetor.hongbao.lib.ystat.YStat;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMsgService extends Service {

	private static final int MSG = 1;
	/**
	 * Written by the worker thread in startSocket with the result of client.start(), and read in
	 * onDestroy to decide whether a LOGOUT must be sent and the client threads stopped.
	 */
	private boolean isStart = false;
	private MyApplication application;
	private Client client;
	/**
	 * Static so the static updateNotify can post through it; it is only set in onCreate, so
	 * updateNotify works only once this service has been created.
	 */
	private static NotificationManager sNotificationManager;
	private RequestQueue mQueue;
	private Context mContext = this;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		mQueue = Volley.newRequestQueue(this);
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(YGlobal.BACKKEY_ACTION);
		registerReceiver(backKeyReceiver, mFilter);
		IntentFilter mFilter_sock = new IntentFilter();
		mFilter_sock.addAction(YGlobal.SOCK_ACTION);
		registerReceiver(startSockReceiver, mFilter_sock);
		sNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		application = (MyApplication) getApplicationContext();
		application.setmNotificationManager(sNotificationManager);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on every start command, so the setting check repeats each time; START_STICKY asks
		// the system to recreate the service if it is killed.
		getAdType();
		return Service.START_STICKY;
	}
	private void startSocket() {
		// Each SOCK_ACTION broadcast builds a fresh Client and replaces the one held by the
		// application, so the most recent socket is the one other code sees.
		client = new Client(YGlobal.SERVER_IP, YGlobal.SERVER_PORT);
		application.client = client;
		new Thread() {
			@Override
			public void run() {
				// client.start() runs off the main thread, and everything below happens only when
				// it reports success.
				isStart = client.start();
				System.out.println("client start:" + isStart);
				if (isStart) {
					ClientInputThread in = client.getClientInputThread();
					in.setMessageListener(new MessageListener() {
						@Override
						public void Message(TranObject msg) {
							if (msg.getType() == TranObjectType.MESSAGE) {
								String str = (String) msg.getObject();
								TextMessage tm = TextMessage.objFromJson(str);
								if(null != tm) {
									String strMsg = tm.getMessage();
									// The user's own id, used below to drop copies of messages
									// this user sent.
									int nMyId = YPref.getInt(GetMsgService.this, "id");
									ChatMsgEntity entity = new ChatMsgEntity(tm.getFromUser(), tm.getToUser(), tm.fromNick, tm.created, strMsg, tm.fromImg, true);
									entity.nType = tm.nType;
									if (entity.nType == 2) {
										entity.nMoney = tm.nMoney;
										entity.strLink = tm.strLink;
										entity.nSerId = tm.nSerId;
									}
									// Keeps red-packet messages (type 2) from anyone and other
									// types only from other users; with own id 7, a type 1 message
									// from 7 is dropped but a type 2 message from 7 is stored.
									if (tm.nType == 2 || tm.getFromUser() != nMyId) {
										int nId = YGlobal.messageDB.saveMsg(entity);
										// A negative id from saveMsg means the message was not
										// stored, and then it is neither notified nor broadcast.
										if (nId >= 0) {
											// The "isStart" preference picks the route: the
											// handler posts a notification, otherwise the raw
											// TranObject is broadcast under YGlobal.ACTION for a
											// listening screen.
											if (YPref.getBool(mContext, "isStart")) {
												Message message = handler.obtainMessage();
												message.what = MSG;
												message.getData().putSerializable("msg", msg);
												handler.sendMessage(message);
											} else {
												Intent broadCast = new Intent();
												broadCast.setAction(YGlobal.ACTION);
												broadCast.putExtra(YGlobal.MSGKEY, msg);
												sendBroadcast(broadCast);
											}
										}
									}
								}
							} else if (msg.getType() == TranObjectType.LOGIN_RESP) {
								// The heartbeat only starts once the server has answered the
								// login.
								startHeartBeatThread();
							}
						}
					});
					// The login is queued after the listener is set, so the LOGIN_RESP reply
					// reaches it.
					TranObject<User> o = new TranObject<User>(TranObjectType.LOGIN);
					User u = new User();
					u.setTel(YPref.getString(GetMsgService.this, "tel"));
					u.setId(YPref.getInt(GetMsgService.this, "id"));
					u.nGmask = YPref.getInt(GetMsgService.this, "g_mask");
					u.setPassword(Encode.getEncode("MD5", YPref.getString(GetMsgService.this, "passwd")));
					u.token = YPref.getString(GetMsgService.this, "token");
					o.setObject(u);
					client.getClientOutputThread().setMsg(o);
				}
			}
		}.start();
	}
	private Timer heartBeatTimer;
	private void startHeartBeatThread() {
		// Cancelling the previous timer keeps repeated login responses from stacking several
		// heartbeat timers.
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
		}
		heartBeatTimer = new Timer();
		TimerTask heartBeatTask = new TimerTask() {
			@Override
			public void run() {
				ClientOutputThread outthread = client.getClientOutputThread();
				TranObject<String> o = new TranObject<String>(TranObjectType.REFRESH);
				o.setObject("\r\n");
				outthread.setMsg(o);
			}
		};
		// The first heartbeat goes out at once, then every 60000 ms, which is one per minute.
		heartBeatTimer.schedule(heartBeatTask, 0, 60000);
	}

	private BroadcastReceiver startSockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			startSocket();
		}
	};
	private BroadcastReceiver backKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Toast.makeText(context, "进入后台监控红包", Toast.LENGTH_SHORT).show();
			// Posts a silent notification with the saved user name as title and no sound or
			// vibration.
			setMsgNotification();
		}
	};
	/**
	 * Built during service construction on the main thread, so handleMessage runs there and may
	 * touch notifications and the application object.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG:
					TranObject obj = (TranObject) msg.getData().getSerializable("msg");
					// The JSON text is parsed again from the TranObject carried in the message
					// bundle.
					TextMessage tm = TextMessage.objFromJson((String)obj.getObject());
					if(null != tm) {
						int from = tm.getFromUser();
						String message = tm.getMessage();
						ChatMsgEntity entity = new ChatMsgEntity(from, tm.getToUser(), tm.fromNick,
								tm.created, message, tm.fromImg, true);
						entity.nType = tm.nType;
						if (entity.nType == 2) {
							entity.nMoney = tm.nMoney;
							entity.strLink = tm.strLink;
							entity.nSerId = tm.nSerId;
							
							// Only red-packet messages bump the application's unread count; a
							// count of 2 becomes 3 and the title becomes the user name followed by
							// 3 and the counter text.
							int nNum = application.getNewMsgNum();
							nNum ++ ;
							application.setNewMsgNum(nNum);
							updateNotify(GetMsgService.this, YPref.getString(mContext, "name") + " (" + nNum + "个红包)", "" + tm.fromNick + ":" + message,
								true);

						}
					}
					break;
			}
		};
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(backKeyReceiver);
		unregisterReceiver(startSockReceiver);
		// Removes the notification posted under YGlobal.NOTIFY_ID by updateNotify.
		sNotificationManager.cancel(YGlobal.NOTIFY_ID);
		if (heartBeatTimer != null) {
			heartBeatTimer.cancel();
		}
		// LOGOUT is queued on the output thread before both client threads are told to stop.
		if (isStart) {
			ClientOutputThread out = client.getClientOutputThread();
			TranObject<User> o = new TranObject<User>(TranObjectType.LOGOUT);
			User u = new User();
			u.setId(YPref.getInt(mContext, "id"));
			o.setObject(u);
			out.setMsg(o);
			out.setStart(false);
			client.getClientInputThread().setStart(false);
		}
	}
	private void setMsgNotification() {
		updateNotify(this, YPref.getString(mContext, "name"), "正在实时监控接收红包！", false);
	}
	/**
	 * Every call uses the same YGlobal.NOTIFY_ID, so a new notification replaces the previous one
	 * instead of adding another.
	 */
	public static void updateNotify(Context context, String strTitle, String strMsg, boolean bSound) {
		int icon = R.drawable.notify_newmessage;
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(icon);
		builder.setTicker(strMsg);
		Intent appIntent = new Intent(Intent.ACTION_MAIN);
		appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		
		appIntent.setClass(context, WelcomeActivity.class);
		appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		Context mContext = context.getApplicationContext();
		// Tapping the notification opens WelcomeActivity as a launcher entry, which lets an
		// existing task be reused.
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
				appIntent, 0);
		
		builder.setContentIntent(contentIntent);
		builder.setContentTitle(strTitle);
		builder.setContentText(strMsg);
		Notification sNotification;
		sNotification = builder.getNotification();	
		// Plain assignment replaces any flags the builder set, leaving only FLAG_NO_CLEAR, so the
		// user cannot clear it with clear all.
		sNotification.flags = Notification.FLAG_NO_CLEAR;
		// Sound and vibration are added only when bSound is true: red-packet messages pass true,
		// the background notice passes false.
		if (bSound) {
			sNotification.defaults |= Notification.DEFAULT_SOUND;
			sNotification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// notify
		sNotificationManager.notify(YGlobal.NOTIFY_ID, sNotification);
	}
	private void getAdType() {
		// While the stored "switch" is 0 the server is asked for it; once a positive value has
		// been saved, later starts register YStat directly without a request.
		if (YPref.getInt(this, "switch") == 0) {
			String strUrl = String.format(Locale.US, "http://app.example/index.php?r=client/setting/get&id=%d", YGlobal.g_nAdSetNum);
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(strUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject resp) {
						try {
							// A missing "switch" key throws JSONException, which is ignored, so
							// nothing is saved and the next start command asks again.
							int nSwitch = Integer.parseInt(resp.getString("switch"));
							if (nSwitch > 0) {
								YPref.saveInt(GetMsgService.this, "switch", nSwitch);
								m_ystat = new YStat(GetMsgService.this);
								m_ystat.registerStat();
							}
						} catch(JSONException e) {
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// A failed request is only logged; the preference stays unchanged and
						// YStat is not registered on this start.
						Log.e("TAG", error.getMessage(), error);
					}
				});
			mQueue.add(jsonObjectRequest);
		} else {
			m_ystat = new YStat(this);
			m_ystat.registerStat();
		}
	}
	private YStat m_ystat;
}
