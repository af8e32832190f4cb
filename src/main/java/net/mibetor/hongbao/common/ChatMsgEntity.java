/*
 * Plain holder: the constructor sets sender, receiver, name, time, text, image and the incoming
 * flag, while nId, nSerId, nType, nMoney, ext1 and strLink are public and set by the caller
 * afterwards, as MessageServiceTest does with nSerId.
 */
package net.mibetor.hongbao.common;

/**
 * One chat message or hongbao as MessageDB stores it.
 */
public class ChatMsgEntity {
	public int nId;
	/**
	 * The id the server gave the message; MessageDB.getMsgBySerid looks messages up by it.
	 */
	public int nSerId;
	public int fromId;
	public int toId;
	public long nCreated;
	public int nType;
	public int nMoney;
	public int ext1;
	public String strLink;
	private String name;
	private String message;
	private int img;
	private boolean isComMsg;

	public ChatMsgEntity(int fromId, int toId, String name, long created, String message, int img, boolean isComMsg) {
		this.fromId = fromId;
		this.toId = toId;
		this.name = name;
		this.nCreated = created;
		this.message = message;
		this.img = img;
		this.isComMsg = isComMsg;
	}

	public String getName() {
		return name;
	}

	public String getMessage() {
		return message;
	}

	public int getImg() {
		return img;
	}

	public boolean getMsgCome() {
		return isComMsg;
	}
}
