package com.syremex.domain;

import android.content.Context;

/**
 * 
 * GPS 定位组建
 * 
 */
public interface IGpsBinder {
	/**
	 * 绑定上下文并更新位置
	 * 
	 * @param context
	 */
	void bindService(Context context);

	/**
	 * 刷新位置
	 */
	void refreshLocation(Context context);
}
