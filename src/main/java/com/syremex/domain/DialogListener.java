/*
 * Opens the badge detail screen once a dialog is dismissed, using the badge data set beforehand
 * through setBadgeInfo; setFlag(-1) turns the jump off.
 */
package com.syremex.domain;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.syremex.userinfo.BadgeInfoActivity;

public class DialogListener implements DialogInterface.OnDismissListener {

	private Context context;
	/**
	 * Only -1 suppresses navigation; any other value, including the default 0, allows it.
	 */
	private int flag = 0;
	private String userId, badgeId, imageUrl, imageTitle;
	
	public DialogListener(Context context){
		this.context = context;
	}
	
	public void setFlag(int flag){
		this.flag = flag;
	}
	
	public void setBadgeInfo(String userId, String badgeId, String imageUrl, String imageTitle){
		this.userId = userId;
		this.badgeId = badgeId;
		this.imageUrl = imageUrl;
		this.imageTitle = imageTitle;
	}
	
	/**
	 * Navigation needs a flag other than -1 and a non-empty badge id. The other three strings are
	 * passed exactly as set, possibly null, and a fixed congratulation text goes under "title".
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		// 关闭窗口之后做什么
		if(flag != -1 && badgeId != null && badgeId.length() > 0){
			Intent intentInfo = new Intent();
			Bundle bundleInfo = new Bundle();
			bundleInfo.putString("badge_id", this.badgeId);
			bundleInfo.putString("user_id", this.userId);
			bundleInfo.putString("image_url", this.imageUrl);
			bundleInfo.putString("image_title", this.imageTitle);
			bundleInfo.putString("title", "恭喜您获得签到徽章一枚");
			intentInfo.putExtras(bundleInfo);
			intentInfo.setClass(this.context, BadgeInfoActivity.class);
			this.context.startActivity(intentInfo);
		}
	}

}
