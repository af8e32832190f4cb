/*
 * Chat message model that converts to and from a JSON object whose text fields (message, sender
 * nickname and link) are URL-encoded as UTF-8. toString produces the JSON form and objFromJson
 * reads it back, returning null when a required key is missing or invalid.
 */
package net.mibetor.hongbao.client;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class TextMessage implements Serializable {

	private static final long serialVersionUID = 1L;
	private String message;// 消息
	private int fromUser;// 消息来源
	private int toUser;// 消息目的
	public String fromNick;
	public int fromImg;
	public int nType;
	public int nMoney;
	public String strLink;
	/**
	 * Local row id; neither toString nor objFromJson uses it.
	 */
	public int nId = 0;
	public int nSerId = 0;
	public long created;

	public TextMessage() {
		
	}
	
	public TextMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getFromUser() {
		return fromUser;
	}

	public void setFromUser(int fromUser) {
		this.fromUser = fromUser;
	}

	public int getToUser() {
		return toUser;
	}

	public void setToUser(int toUser) {
		this.toUser = toUser;
	}

	/**
	 * Serialization errors are swallowed, so the result holds only the keys put before the
	 * failure.
	 */
	@Override
	public String toString() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("msg", URLEncoder.encode(message, "UTF-8"));
			jsonObj.put("fnick", URLEncoder.encode(fromNick, "UTF-8"));
			jsonObj.put("from", fromUser);
			jsonObj.put("img", fromImg);
			jsonObj.put("to", toUser);
			jsonObj.put("created", created);
			jsonObj.put("type", nType);
			// The "link" key is left out when no link is set.
			if(strLink != null)
				jsonObj.put("link", URLEncoder.encode(strLink, "UTF-8"));
			jsonObj.put("money", nMoney);
			jsonObj.put("ser_id", nSerId);
		} catch (JSONException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return jsonObj.toString();
	}

	public static TextMessage objFromJson(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			TextMessage message = new TextMessage();
			// The keys from, to, fnick, img, type, created and msg are required; if any is
			// missing, getInt or getString throws and the method returns null.
			message.setFromUser(jsonObj.getInt("from"));
			message.setToUser(jsonObj.getInt("to"));
			message.fromNick = URLDecoder.decode(jsonObj.getString("fnick"), "UTF-8");
			message.fromImg = jsonObj.getInt("img");
			message.nType = jsonObj.getInt("type");
			// Only type 2 reads money, link and ser_id; for other types they keep their defaults
			// of 0 and null.
			if(message.nType == 2) {
				message.nMoney = jsonObj.getInt("money");
				if(jsonObj.has("link"))
					message.strLink = URLDecoder.decode(jsonObj.getString("link"), "UTF-8");
				if(jsonObj.has("ser_id"))
					message.nSerId = jsonObj.getInt("ser_id");
			}
			message.created = jsonObj.getInt("created");
			message.setMessage(URLDecoder.decode(jsonObj.getString("msg"), "UTF-8"));
			return message;
		} catch (JSONException e) {
			return null;
		}
		catch (UnsupportedEncodingException e) {
			return null;
		}
	}

}
