/*
 * Typed envelope for socket messages: toString writes the type's enum position and the payload as
 * JSON, and objFromJson maps the position back, always reading the payload as a string.
 */
package net.mibetor.hongbao.common;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定义传输对象的封装类
 * 
 * @param <T>
 *            传输的实际对象
 */
@SuppressWarnings("rawtypes")
public class TranObject<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private T object;
	private TranObjectType type;

	public TranObject(TranObjectType type) {
		this.type = type;
	}

	public T getObject() {
		return object;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public TranObjectType getType() {
		return type;
	}

	@Override
	public String toString() {
		JSONObject jsonObj = new JSONObject();
		try {
			// The ordinal depends on the declaration order in TranObjectType, which objFromJson
			// relies on too.
			jsonObj.put("type", type.ordinal());
			jsonObj.put("object", object);
		} catch (JSONException e) {
		}
		return jsonObj.toString();
	}

	@SuppressWarnings("unchecked")
	public static TranObject objFromJson(String jsonString) {
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			int nType = jsonObj.getInt("type");
			TranObjectType[] types = TranObjectType.values();
			// A number outside the enum's range, such as -1, gives null, just like malformed JSON.
			if (nType < 0 || nType >= types.length) {
				return null;
			}
			TranObjectType type = types[nType];
			TranObject ObjMsg = new TranObject(type);		
			ObjMsg.setObject(jsonObj.getString("object"));
			return ObjMsg;
		} catch (JSONException e) {
			return null;
		}
	}

}
