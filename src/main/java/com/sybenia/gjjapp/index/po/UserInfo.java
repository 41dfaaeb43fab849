/*
 * Holds three user fields read from a JSON object; they have getters only, so they cannot change
 * after construction.
 */
package com.sybenia.gjjapp.index.po;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录用户信息(各字段为DES密文)
 */
public class UserInfo {
	private String userName;
	private String trueName;
	private String userIDCard;

	public UserInfo(JSONObject json) throws JSONException {
		// getString throws JSONException when a key is missing, so construction fails rather than
		// leaving a field null.
		userName = json.getString("userName");
		trueName = json.getString("trueName");
		userIDCard = json.getString("userIDCard");
	}

	public String getUserName() {
		return userName;
	}

	public String getTrueName() {
		return trueName;
	}

	public String getUserIDCard() {
		return userIDCard;
	}
}
