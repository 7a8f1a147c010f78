/*
 * Shows a notice and closes itself within onCreate, so the screen never shows content and the user
 * is left where they were before it opened.
 */
package com.syremex.game;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.syremex.domain.Common;

/**
 * 游戏（由 NearGameActivity 带 venue_id 打开）。游戏模块尚未完成：提示后关闭。
 */
public class GameActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		new Common(this).msg("游戏模块尚未全部完成，敬请关注！");
		finish();
	}
}
