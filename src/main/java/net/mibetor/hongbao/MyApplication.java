/*
 * Holds app-wide state: the chat Client, the notification manager and an unread-message counter
 * that only setNewMsgNum changes, starting at zero.
 */
package net.mibetor.hongbao;

import android.app.Application;
import android.app.NotificationManager;

import net.mibetor.hongbao.client.Client;

public class MyApplication extends Application {
	public Client client;
	private NotificationManager mNotificationManager;
	private int newMsgNum = 0;

	public void setmNotificationManager(NotificationManager notificationManager) {
		mNotificationManager = notificationManager;
	}

	public int getNewMsgNum() {
		return newMsgNum;
	}

	public void setNewMsgNum(int newMsgNum) {
		this.newMsgNum = newMsgNum;
	}
}
