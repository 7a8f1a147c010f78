/*
 * Runs a browser-based token login. A button picks the platform, authorize builds that platform's
 * authorize URL and loads it in a WebView, and the WebViewClient spots the redirect to
 * CALLBACK_URL. login parses the redirect's parameters, registers the account with the app's
 * server and checks it in through Common. On success the token and, optionally, the account are
 * stored, and pending shares for that platform are sent. On any failure the picker is shown again,
 * and the next attempt gets a fresh client with its own once-only flag.
 */
package com.syremex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.OtherUserDBHelper;
import com.syremex.domain.OtherUserInfo;
import com.syremex.domain.SystemConfig;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方账号登录（新浪微博、人人网、腾讯微博）。在 WebView 中打开平台的授权页，截获带
 * access_token、uid、name 的回调地址，注册/登录本应用的用户，保存令牌，发送该平台待分享的内容，
 * 然后进入首页。登录失败时提示并留在本页。
 * 参数：is_save_login_info（是否保存账号，下次启动自动登录）、share_comment（待分享的内容）。
 */
public class OtherLoginActivity extends Activity {

	private Common mCom;
	private boolean isSaveLoginInfo = false;	//是否保存登录信息
	private String shareComment;				//待分享的内容

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mCom = new Common(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Without extras, or without the key, the account is not saved.
			isSaveLoginInfo = bundle.getBoolean("is_save_login_info", false);
			shareComment = bundle.getString("share_comment");
		}
		showLoginView();
	}

	//选择平台
	private void showLoginView() {
		// Also used after a failed login to replace the WebView layout with the picker again.
		setContentView(R.layout.login_other);
		findViewById(R.id.other_login_sina).setOnClickListener(new LoginListener(SystemConfig.SINA_WEIBO));
		findViewById(R.id.other_login_renren).setOnClickListener(new LoginListener(SystemConfig.RENREN));
		findViewById(R.id.other_login_qq).setOnClickListener(new LoginListener(SystemConfig.TENCENT_WEIBO));
	}

	/**
	 * One instance per button, holding the platform constant that authorize and login branch on.
	 */
	class LoginListener implements View.OnClickListener {
		private String type;

		LoginListener(String type) {
			this.type = type;
		}

		public void onClick(View v) {
			authorize(type);
		}
	}

	//打开平台的授权页
	private void authorize(final String type) {
		String url;
		// Any type other than SINA_WEIBO and TENCENT_WEIBO takes the RENREN branch; login stores
		// tokens by the same rule.
		if (type.equals(SystemConfig.SINA_WEIBO)) {
			url = SystemConfig.SINA_AUTHORIZE_URL + "?client_id=" + SystemConfig.SINA_APP_KEY;
		} else if (type.equals(SystemConfig.TENCENT_WEIBO)) {
			url = SystemConfig.QQ_AUTHORIZE_URL + "?client_id=" + SystemConfig.QQ_APP_KEY;
		} else {
			url = SystemConfig.RENREN_AUTHORIZE_URL + "?client_id=" + SystemConfig.RENREN_API_KEY;
		}
		// response_type=token asks for the token in the redirect itself, which is why no
		// code-for-token exchange follows.
		url += "&response_type=token&redirect_uri=" + SystemConfig.CALLBACK_URL + "&display=mobile";

		setContentView(R.layout.other_login_web);
		WebView webView = (WebView) findViewById(R.id.other_login_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			// Per client, so each authorize call starts with caught false.
			private boolean caught = false;

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true for the callback URL keeps the WebView from loading it.
				return catchCallback(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Both hooks check the URL, so whichever sees the callback first handles it;
				// caught stops the other from logging in a second time.
				catchCallback(view, url);
			}

			//截获回调地址（只处理一次），返回是否为回调地址
			private boolean catchCallback(WebView view, String url) {
				if (!url.startsWith(SystemConfig.CALLBACK_URL)) {
					return false;
				}
				// Stops loading so the callback page itself is never shown.
				view.stopLoading();
				if (!caught) {
					caught = true;
					login(type, url);
				}
				return true;
			}
		});
		webView.loadUrl(url);
	}

	//回调地址的参数在 '?' 或 '#' 之后
	private Map<String, String> parseCallback(String url) {
		Map<String, String> params = new HashMap<String, String>();
		// With CALLBACK_URL followed by "#access_token=abc&uid=42", the rest becomes
		// "&access_token=abc&uid=42". Splitting that gives "", "access_token=abc" and "uid=42".
		String query = url.substring(SystemConfig.CALLBACK_URL.length()).replace('?', '&').replace('#', '&');
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			// eq > 0 skips the empty piece and any pair with an empty key; a value keeps
			// everything after the first '='.
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1)));
			}
		}
		return params;
	}

	private void login(String type, String url) {
		Map<String, String> params = parseCallback(url);
		String token = params.get("access_token");
		String otherUserId = params.get("uid");
		// Without a name parameter the platform uid doubles as the display name, so name is
		// non-null whenever uid is.
		String name = params.get("name") == null ? otherUserId : params.get("name");

		String userId = null;
		if (token != null && otherUserId != null) {
			userId = registerOtherUser(otherUserId, name, type);
		}
		// A missing token or uid, a failed registration or a rejected check all end here with the
		// same message.
		if (userId == null || !mCom.checkOtherLogin(userId, name, type)) {
			mCom.msg("第三方账号登录失败，请重试");
			showLoginView();
			return;
		}
		mCom.global.setLoginType(1);

		//保存令牌
		if (type.equals(SystemConfig.SINA_WEIBO)) {
			mCom.setSinaWeiboAccessToken(token);
		} else if (type.equals(SystemConfig.TENCENT_WEIBO)) {
			mCom.setQQWeiboAccessToken(token);
		} else {
			mCom.setRenrenAccessToken(token);
		}

		//保存账号，下次启动时自动登录
		if (isSaveLoginInfo) {
			OtherUserInfo info = new OtherUserInfo();
			info.setUserId(userId);
			info.setUserName(name);
			info.setWeiboId(type);
			info.setToken(token);
			info.setTokenSecret("");
			info.setGetTokenTime(String.valueOf(System.currentTimeMillis()));
			//UpdateOtherUserInfo只更新时间，新的令牌要整行重存
			OtherUserDBHelper helper = new OtherUserDBHelper(this);
			helper.DeleteOtherUserInfo(userId);
			helper.SaveOtherUserInfo(info);
			helper.close();
		}

		//发送该平台待分享的内容
		if (shareComment != null) {
			// Only entries whose value equals this platform are shared and removed; entries for
			// other platforms stay for their own login.
			Iterator<NameValuePair> it = mCom.global.tasks.iterator();
			while (it.hasNext()) {
				if (type.equals(it.next().getValue())) {
					mCom.shareComment(type, shareComment, null);
					it.remove();
				}
			}
		}

		mCom.msg(getString(R.string.main_login_success));
		startActivity(new Intent(OtherLoginActivity.this, MainActivity.class));
		finish();
	}

	//注册第三方用户，返回本应用的用户id（应答的 user.id），失败返回null
	private String registerOtherUser(String otherUserId, String name, String type) {
		Map<String, Object> map_param = new HashMap<String, Object>();
		map_param.put("other_user_id", otherUserId);
		// name cannot be null here, because login calls this only when uid is present and falls
		// back to it.
		map_param.put("name", URLEncoder.encode(name));
		map_param.put("nick_name", URLEncoder.encode(name));
		map_param.put("source", type);
		API api = mCom.global.getAPI(this);
		JSONObject json = api.registerOtherUser(map_param);
		if (json == null) {
			return null;
		}
		try {
			// A reply without a user object or a numeric id throws JSONException and yields null.
			return String.valueOf(json.getJSONObject("user").getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
