/*
 * Holds a push message as a topic plus a JSON payload. Equality rests only on the payload's msgId
 * and optional user fields, which lets duplicate messages be found in hash-based collections; the
 * topic plays no part.
 */
package com.netease.pushservice.core;

import com.netease.pushservice.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {
	private static final String LOGTAG = LogUtil.makeLogTag(Message.class);
	
	private String topic;
	private JSONObject msg;

	public Message(String topic, JSONObject msg) {
		this.topic = topic;
		this.msg = msg;
	}

	protected String getTopic() {
		return topic;
	}

	protected void setTopic(String topic) {
		this.topic = topic;
	}

	protected JSONObject getMsg() {
		return msg;
	}

	protected void setMsg(JSONObject msg) {
		this.msg = msg;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Message) {
			Message that = (Message) obj;
			JSONObject thisMsg = getMsg();
			JSONObject thatMsg = that.getMsg();
			// A missing user counts as "", so a message without user equals one whose user is "".
			String thisId = "";
			String thisUser = "";
			String thatId = "";
			String thatUser = "";
			try {
				// getString throws when msgId is absent, and the catch then leaves the result
				// false.
				thisId = thisMsg.getString("msgId");
				if (thisMsg.has("user")) {
					thisUser = thisMsg.getString("user");
				}
				thatId = thatMsg.getString("msgId");
				if (thatMsg.has("user")) {
					thatUser = thatMsg.getString("user");
				}
				if (thisId.equals(thatId) && thisUser.equals(thatUser)) {
					result = true;
				}
			} catch (JSONException e) {
				LogUtil.e(LOGTAG, "transform to json failed --> exception ", e);
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// optString gives "" for absent keys, which matches how equals treats a missing user. The
		// newline keeps pairs apart: msgId "ab" with user "c" joins differently from "a" with
		// "bc".
		return (msg.optString("msgId") + "\n" + msg.optString("user")).hashCode();
	}
}
