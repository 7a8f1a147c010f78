/*
 * Runs the app's startup sequence: it checks connectivity, fetches the newest version from the
 * server on a background thread, offers an update, then requests a position and tries to log in.
 * The login order is stored credentials, then saved third-party tokens, then automatic
 * registration. Worker threads report back to a Handler built on the main thread with the codes
 * CHECK_VERSION_FINISHED, INIT_DATA_FINISHED and INIT_DATA_FAILED, and that Handler picks the next
 * step or screen. A downloaded package reaches the installer only when its signatures match the
 * installed app's; otherwise startup resumes at the location check. onDestroy nulls mCom, and the
 * Handler treats null mCom as a closed screen.
 */
package com.syremex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.OtherUserDBHelper;
import com.syremex.domain.OtherUserInfo;
import com.syremex.domain.SyremexService;
import com.syremex.domain.SystemConfig;
import com.syremex.domain.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Shared helper for the network and GPS checks, toasts, login calls and the progress dialog;
     * it is set to null in onDestroy, so null here means the screen is gone.
     */
    private Common mCom;
    /**
     * Written by the login thread and read by the Handler; it is true only when automatic
     * registration succeeded, which sends the user to the guide screen instead of the main screen.
     */
    private boolean mAutoRegister;

    private TextView tv_loading;
    private SharedPreferences sp;
    /**
     * Both are read once in onCreate from the "userinfo" preferences and default to an empty
     * string, which makes the login thread skip the stored-credential login.
     */
    private String token_name;
    private String token_pwd;

    private Handler mHandler = null;
    /**
     * Set by the version thread before it posts CHECK_VERSION_FINISHED; the Handler treats null as
     * a failed version request.
     */
    private JSONObject mVersionResponse;
    private final int CHECK_VERSION_FINISHED = 1;
    private final int INIT_DATA_FINISHED = 2;
	private final int INIT_DATA_FAILED = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before setContentView, which is called below.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        mCom = new Common(this);
        tv_loading = (TextView) findViewById(R.id.loading);
        // The running-service check matches the class name as a string, so renaming SyremexService
        // also means changing this literal.
        if(!mCom.isServiceRunning("com.syremex.domain.SyremexService")){
			Intent intents = new Intent(this,SyremexService.class);
			intents.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);   
			startService(intents);
        }

        sp = getSharedPreferences("userinfo",MODE_PRIVATE);
        token_name = sp.getString("user_name", "");
        token_pwd = sp.getString("user_pwd", "");
        // Created on the main thread, so handleMessage runs there and may update views on behalf
        // of the worker threads.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Messages can arrive after onDestroy has nulled mCom; they are dropped here.
                if (mCom == null) return;	// 界面已关闭
                switch (msg.what) {
                case CHECK_VERSION_FINISHED:
                    // do version check
                    if (mVersionResponse == null) {
                        // 无网络连接，则退出软件
                        if(!mCom.checkNetwork()) {
                            tv_loading.setText("未打开网络连接，无法使用本软件,系统将自动退出！");
                            // Waits six seconds so the message can be read, then closes the
                            // screen.
                            mHandler.postDelayed(new Runnable () {
                                @Override
                                    public void run () {
                                        finish();
                                        SystemConfig.back(SplashActivity.this);

                                    }
                            },6000);
                        } else {
                            // 网络连接存在，则看是否开启GPS
                            gpsCheck();
                        }

                        return;
                    }

                    // 2. 获取最新版本信息
                    String newest_verName = "v1.0.0.1";
                    // These defaults stay in effect when the "message" object or its fields are
                    // missing; with code 1, any installed versionCode of 1 or more skips the
                    // update.
                    int newest_verCode = 1;
                    try {
                        JSONObject message = mVersionResponse.getJSONObject("message");
                        newest_verName = message.getString("version");
                        // The server sends "version_code" as a string, so it is parsed here before
                        // the numeric comparison.
                        newest_verCode = Integer.parseInt(message.getString("version_code"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    // 3. 获取当前版本信息
                    int curr_verCode = -1;
                    String curr_verName = "";
                    try {
                        // If the package lookup fails, curr_verCode stays -1, which is below any
                        // non-negative server code and so leads to the update offer.
                        curr_verCode = getPackageManager().getPackageInfo(
                            "com.syremex", 0).versionCode;
                        curr_verName = getPackageManager().getPackageInfo(
                            "com.syremex", 0).versionName;

                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    // 4. check if need to update new version
                    if (curr_verCode < newest_verCode) {
                        // do update
                        doNewVersionUpdate(curr_verName, curr_verCode, newest_verName,
                                           newest_verCode);
                    } else {
                        // For example, installed code 3 against server code 4 takes the update
                        // branch; equal or higher installed codes continue with the location
                        // check.
                        gpsCheck();
                    }

                    break;
                case INIT_DATA_FINISHED:
                    // A freshly auto-registered user is shown the guide first; everyone else goes
                    // to the main screen. finish() keeps Back from returning to the splash.
                    mCom.msg(getString(R.string.loading_login_success));
                    if (mAutoRegister){
                        startActivity(new Intent(SplashActivity.this, UserGuideActivity.class));
                        finish();

                    }else {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                        finish();
                    }
                    break;
				case INIT_DATA_FAILED:
					// Every failed login path ends on the manual login screen.
					startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                    finish();
					break;
                }

                super.handleMessage(msg);
            }
        };

        checkNetwork();
    }

    /**
     * Without a network, Wi-Fi settings open with request code 1, and wireless settings open on
     * top of them. Returning from the Wi-Fi settings reruns the version check through
     * onActivityResult; with a network the version check starts at once.
     */
    public void checkNetwork() {
    	
        tv_loading.setText(getString(R.string.loading_network));
        if (!mCom.checkNetwork()) {
            mCom.msg(getString(R.string.loading_network_error));
            Intent myIntent=new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);  
    		startActivityForResult(myIntent,1);
    		Intent myIntent1= new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);  
    		startActivity(myIntent1);
        } else {
            upgradNewestVersion();
        }
    }

    /**
     * The network call runs off the main thread. The result is stored in mVersionResponse before
     * the message is sent, because the Handler reads the field rather than the message.
     */
    public void upgradNewestVersion() {
        // check new version
        if (tv_loading != null) {
            tv_loading.setText(getString(R.string.loading_version_status));
        }
        new Thread() {
            public void run () {
                // fetch newest version information
                API api = mCom.global.getAPI(SplashActivity.this);
                mVersionResponse = api.getNewestVersion();
                Message message = new Message();
                message.what = CHECK_VERSION_FINISHED;
                mHandler.sendMessage(message);
            }
        }.start();
    }

    /**
     * A disabled GPS only produces a warning and never blocks startup; initData always runs next.
     */
    public void gpsCheck() {
        // initialize data
        if (tv_loading != null) {
            tv_loading.setText(getString(R.string.loading_location));
        }

        if(mCom != null) {
        	if (!mCom.checkGPS()){
            	mCom.msg(getString(R.string.loading_location_error));
            }
        }

        initData();
    }

    /**
     * Starts a position request, then tries the logins on a worker thread and always posts exactly
     * one result message.
     */
    public void initData() {
        if (tv_loading != null) {
            tv_loading.setText(getString(R.string.loading_data));
        }

        // check GPS , request location
        mCom.global.requestPosition(1);

        // check user info
        new Thread() {
            public void run () {
            	Message message = new Message();
                // The message defaults to failure; only a successful login path switches it to
                // INIT_DATA_FINISHED.
                message.what = INIT_DATA_FAILED;//登录失败
                mAutoRegister = false;

                UserInfo user= new UserInfo();
                // Id 0 marks that no unexpired third-party account was found, which the later id
                // <= 0 test relies on.
                user.setId(0);
                
                OtherUserDBHelper helper = new OtherUserDBHelper(SplashActivity.this);
                List<OtherUserInfo> otherUsers =  helper.GetUserList();
                // Each unexpired saved account installs its tokens in mCom and overwrites user.
                // For example, if two entries are unexpired, the second one's id, name and source
                // are used for the third-party login.
                if(otherUsers != null && otherUsers.size()>0){
                	for(int i=0;i<otherUsers.size();i++){
                		OtherUserInfo otherUserInfo =otherUsers.get(i);
                		// The token time is stored as a string and parsed to a Long before the
                		// expiry test for that provider id.
                		if(!SystemConfig.isExpired(otherUserInfo.getWeiboId(), Long.valueOf(otherUserInfo.getGetTokenTime()))){
	                		if(otherUserInfo.getWeiboId().equalsIgnoreCase("sina_weibo")){
	                			mCom.setSinaWeiboAccessToken(otherUserInfo.getToken());
	                			mCom.setSinaWeiboAccessTokenSecret(otherUserInfo.getTokenSecret());
	                		}
	                		else if(otherUserInfo.getWeiboId().equalsIgnoreCase("tencent_weibo")){
	                			mCom.setQQWeiboAccessToken(otherUserInfo.getToken());
	                			mCom.setQQWeiboAccessTokenSecret(otherUserInfo.getTokenSecret());
	                		}
	                		else if(otherUserInfo.getWeiboId().equalsIgnoreCase("renren")){
	                			mCom.setRenrenAccessToken(otherUserInfo.getToken());
	                		}
                		
	                		user.setId(Integer.valueOf(otherUserInfo.getUserId()));
	                		user.setName(otherUserInfo.getUserName());
	                		user.setSource(otherUserInfo.getWeiboId());
                		}
                		
                	}
                }
				helper.close();
                // The stored name and password are tried only when both are non-empty; success
                // sets login type 0, and failure falls through to the third-party and registration
                // paths.
                if(token_name.equals("") || token_pwd.equals("") || !mCom.checkLogin(token_name, token_pwd)){
                	// The third-party login is tried only with a positive id taken from a saved
                	// account; otherwise automatic registration runs.
                	if (user.getId()<=0 || !mCom.checkOtherLogin(String.valueOf(user.getId()), user.getName(), user.getSource())){
                		if (mCom == null){
                			finish();
                			return;
                		}
                		// A usable registration response needs a "data" object with the user
                		// fields and a top-level "cookie"; any missing field leaves the result as
                		// failure.
                		JSONObject responseObject  = mCom.autoRegister();

                		if (responseObject != null){
                			try {
	                			JSONObject userData = responseObject.getJSONObject("data");
	                			user.setId(Integer.valueOf(userData.getString("user_id")));
	                			user.setName(userData.getString("user_name"));
	                			user.setTextPwd(userData.getString("user_password"));
	                			user.setPwd(userData.getString("user_crypted_password"));
	                			String cookie = responseObject.getString("cookie");
	    						mCom.global.setCookie(cookie);
	    						SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
	    						// Saving the new name and crypted password lets the next start
	    						// succeed through the stored-credential path instead of
	    						// registering again.
	    						sp.edit().putString("user_id", String.valueOf(user.getId())).commit();
	    						sp.edit().putString("user_name", user.getName()).commit();
	    						sp.edit().putString("user_pwd", user.getPwd()).commit();	// 只保存密码的MD5
	    						
	    						// Reached only after every field has been read, so a JSON error
	    						// leaves both this flag and the failure message unchanged.
	    						mAutoRegister = true;
	    						message.what = INIT_DATA_FINISHED;//登录
                			}catch(JSONException e) {
			    				e.printStackTrace();
			    			}
                			
                		}
                	}else {
                		// Login type 1 marks a third-party login, against 0 for stored
                		// credentials.
                		mCom.global.setLoginType(1);
                		message.what = INIT_DATA_FINISHED;//第三方登陆成功
                	}
                	// Runs on both the third-party and the registration paths, even when
                	// registration returned nothing, in which case user may still have id 0.
                	mCom.setTokenUser(user);
                }else{
                	mCom.global.setLoginType(0);
                	message.what = INIT_DATA_FINISHED;//登录
                }
                

                mHandler.sendMessage(message);
            }
        }.start();
    }
    
    @Override
   	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
   		// Request code 1 comes from the Wi-Fi settings opened in checkNetwork; coming back retries
   		// the version check.
   		if(requestCode==1){
   			upgradNewestVersion();
   		}
   		else if(requestCode==2){
   			initData();
   		}
   	}

    /**
     * Builds a message with both version names and codes. The positive button starts the download,
     * and the negative button continues startup with the location check.
     */
    public void doNewVersionUpdate(String curr_verName, int curr_verCode,
                                   String newest_verName, int newest_verCode) {
        StringBuffer sb = new StringBuffer();
        sb.append("当前版本:");
        sb.append(curr_verName);
        sb.append(" Code:");
        sb.append(curr_verCode);
        sb.append(", \u53D1\u73B0\u65B0\u7248\u672C:");
        sb.append(newest_verName);
        sb.append(" Code:");
        sb.append(newest_verCode);
        sb.append(", \u662F\u5426\u66F4\u65B0?");

        Dialog dialog = new AlertDialog.Builder(this).setTitle(
            "\u8F6F\u4EF6\u66F4\u65B0").setMessage(sb.toString())
            // 设置内容
            .setPositiveButton("\u66F4\u65B0",// 设置确定按钮
                               new DialogInterface.OnClickListener() {
                                   @Override
                                       public void onClick(
                                           DialogInterface dialog,
                                           int which) {
                                       mCom.showProgressDialog("正在下载");
                                       // The download address can be overridden with the JVM
                                       // system property "syremex.download.url"; otherwise the
                                       // built-in default is used.
                                       String download_url = System.getProperty("syremex.download.url", "http://www.downloads.example/4x.apk");
                                       downFile(download_url);
                                   }
                               })
            .setNegativeButton("\u6682\u4E0D\u66F4\u65B0",
                               new DialogInterface.OnClickListener() {
                                   public void onClick(
                                       DialogInterface dialog,
                                       int whichButton) {//  关闭alertDialog
                                	   gpsCheck();
                                   }
                               }).create();// 创建
        // 显示对话框
        dialog.show();
    }

    /**
     * Shows the progress dialog, then downloads on a worker thread into "4x.apk" at the external
     * storage root, overwriting any earlier file. On success, down() returns control to the main
     * thread; exceptions are only printed.
     */
    public void downFile(final String url) {
        mCom.mProgressDialog.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    entity.getContentLength();
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        File file = new File(
                            Environment.getExternalStorageDirectory(),

                            "4x.apk");

                        fileOutputStream = new FileOutputStream(file);

                        // Copies the body in 1 KB chunks until read() returns -1.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                        }

                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    down();

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        }.start();

    }

    /**
     * Hiding the dialog and starting the installer touch the UI, so both are posted to the
     * main-thread Handler.
     */
    public void down() {
        mHandler.post(new Runnable() {
                public void run() {
                    mCom.mProgressDialog.hide();
                    update();
                }
            });
    }

    public void update() {
        // Uses the same path that downFile writes to.
        File apk = new File(Environment.getExternalStorageDirectory(), "4x.apk");
        // A package that fails the signature test is deleted, and startup continues as if the
        // update had been declined.
        if (!isSignedLikeThisApp(apk)) {
            apk.delete();
            gpsCheck();
            return;
        }

        // Hands the file to the system package installer through ACTION_VIEW with the APK MIME
        // type.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(Uri.fromFile(apk),
                              "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * Rejects an archive that cannot be parsed, has no signatures or has a different package name.
     * It then compares signature sets, so order does not matter: archive [A, B] against installed
     * [B, A] counts as equal.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                                                           PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                                                      PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                || archive.signatures.length == 0 || installed.signatures == null
                || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Dismisses the progress dialog and nulls mCom so that late Handler messages and callbacks are
     * ignored.
     */
    @Override
        protected void onDestroy() {
        super.onDestroy();
        if (mCom != null) {
            if (mCom.mProgressDialog != null) {
                mCom.dismissProgressDiaglog();
                mCom.mProgressDialog = null;
            }
            mCom = null;
        }
        finish();
    }
}
