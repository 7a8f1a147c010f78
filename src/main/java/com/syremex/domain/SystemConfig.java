/*
 * Central constants for third-party sharing: the platform keys that identify a login's platform,
 * endpoint addresses built from per-platform hosts, and the token lifetimes used by isExpired. All
 * addresses are computed once, when the class loads, so the host property must be set before then
 * to take effect.
 */
package com.syremex.domain;

import android.app.Activity;
import android.content.Intent;

/**
 * 系统配置：第三方平台（新浪微博、腾讯微博、人人网）的授权与分享地址、回调地址、应用key，
 * 以及令牌有效期。
 */
public class SystemConfig {

	//第三方平台类型，与OtherUserInfo的weiboId一致
	public static final String SINA_WEIBO = "sina_weibo";
	public static final String TENCENT_WEIBO = "tencent_weibo";
	public static final String RENREN = "renren";

	//授权完成后跳转的回调地址，OtherLoginActivity在WebView中截获
	public static final String CALLBACK_URL = "http://www.checkin-api.example/oauth/callback";

	//应用key
	public static final String SINA_APP_KEY = "YOUR_SINA_APP_KEY";
	public static final String QQ_APP_KEY = "YOUR_QQ_APP_KEY";
	public static final String RENREN_API_KEY = "YOUR_RENREN_API_KEY";
	public static final String RENREN_SECRET = "YOUR_RENREN_SECRET";

	//各平台主机，系统属性syremex.share.host可将其指向本机
	private static final String SINA_HOST = System.getProperty("syremex.share.host", "https://api.weibo.com");
	/**
	 * All four hosts read the same property, so setting it sends every platform's calls to one
	 * host.
	 */
	private static final String QQ_HOST = System.getProperty("syremex.share.host", "https://open.t.qq.com");
	private static final String RENREN_GRAPH_HOST = System.getProperty("syremex.share.host", "https://graph.renren.com");
	private static final String RENREN_API_HOST = System.getProperty("syremex.share.host", "http://api.renren.com");

	//授权地址
	public static final String SINA_AUTHORIZE_URL = SINA_HOST + "/oauth2/authorize";
	public static final String QQ_AUTHORIZE_URL = QQ_HOST + "/cgi-bin/oauth2/authorize";
	public static final String RENREN_AUTHORIZE_URL = RENREN_GRAPH_HOST + "/oauth/authorize";

	//分享地址
	public static final String SINA_UPDATE_URL = SINA_HOST + "/2/statuses/update.json";
	public static final String QQ_UPDATE_URL = QQ_HOST + "/api/t/add";
	//人人网 REST 接口，状态（status.set）与照片（photos.upload）同一地址
	public static final String RENREN_API_URL = RENREN_API_HOST + "/restserver.do";

	//令牌有效期（毫秒）
	private static final long SINA_TOKEN_LIFETIME = 7L * 24 * 3600 * 1000;
	private static final long QQ_TOKEN_LIFETIME = 7L * 24 * 3600 * 1000;
	private static final long RENREN_TOKEN_LIFETIME = 30L * 24 * 3600 * 1000;

	/**
	 * 在getTokenTime（毫秒）取得的令牌是否已超过该平台的有效期；未知平台视为已过期。
	 */
	public static boolean isExpired(String weiboId, long getTokenTime) {
		long lifetime;
		// Matching ignores case. A null weiboId matches no branch and is treated as expired.
		if (SINA_WEIBO.equalsIgnoreCase(weiboId)) {
			lifetime = SINA_TOKEN_LIFETIME;
		} else if (TENCENT_WEIBO.equalsIgnoreCase(weiboId)) {
			lifetime = QQ_TOKEN_LIFETIME;
		} else if (RENREN.equalsIgnoreCase(weiboId)) {
			lifetime = RENREN_TOKEN_LIFETIME;
		} else {
			return true;
		}
		// The comparison is strictly greater. A Sina token taken 8 days ago is expired and one
		// taken 6 days ago is not. A token time in the future gives a negative age and never
		// expires.
		return System.currentTimeMillis() - getTokenTime > lifetime;
	}

	/**
	 * 退出软件：关闭当前界面并回到桌面
	 */
	public static void back(Activity activity) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
		// Finishes only this activity after handing the screen to the home screen; other
		// activities in the task stay.
		activity.finish();
	}
}
