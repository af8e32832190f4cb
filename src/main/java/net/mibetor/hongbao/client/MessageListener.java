package net.mibetor.hongbao.client;

import net.mibetor.hongbao.common.TranObject;

/**
 * Callback that ClientInputThread runs on its reading thread for each parsed message other than
 * REFRESH.
 */
public interface MessageListener {
	public void Message(TranObject message);
}
