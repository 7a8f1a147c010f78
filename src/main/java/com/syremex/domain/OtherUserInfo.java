/*
 * Plain holder for a third-party login. Every field is a string with a setter and a getter and no
 * checks, so nulls pass through unchanged. Because the token time is kept as text, a caller has to
 * parse it to a long before handing it to SystemConfig.isExpired.
 */
package com.syremex.domain;

/**
 * 第三方平台登录的账号：userId 是本应用的用户id，weiboId 是平台类型（见 SystemConfig），
 * getTokenTime 是取得令牌时的 System.currentTimeMillis()（字符串）。
 */
public class OtherUserInfo {

	private String userId;
	private String userName;
	private String weiboId;
	private String token;
	private String tokenSecret;
	private String getTokenTime;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setWeiboId(String weiboId) {
		this.weiboId = weiboId;
	}

	public String getWeiboId() {
		return weiboId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setGetTokenTime(String getTokenTime) {
		this.getTokenTime = getTokenTime;
	}

	public String getGetTokenTime() {
		return getTokenTime;
	}
}
