/*
 * Login credentials for the chat server: id, tel and password are set through setters, g_mask and
 * token directly, and toString writes all five into a JSON object.
 */
package net.mibetor.hongbao.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private String tel;
	private String password;
	public int nGmask;
	public String token;

	public void setId(int id) {
		this.id = id;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Its JSON, the form in which TranObject sends it to the chat server. */
	@Override
	public String toString() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", id);
			jsonObj.put("tel", tel);
			jsonObj.put("pwd", password);
			jsonObj.put("g_mask", nGmask);
			// org.json's put with a null value removes the key, so a null tel, password or token
			// is left out of the JSON.
			jsonObj.put("token", token);
		} catch (JSONException e) {
		}
		return jsonObj.toString();
	}
}
