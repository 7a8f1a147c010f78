/*
 * Adds nothing to SimpleAdapter: all binding from the row maps to the views is done by the base
 * class, driven by the from and to arrays passed in.
 */
package com.syremex.domain;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 订单历史列表：from[0] 是商家类型图片的资源id，显示在 ImageView to[0] 中；
 * 其余 from[i] 的值显示在 TextView to[i] 中。
 */
public class OrderListAdapter extends SimpleAdapter {

	public OrderListAdapter(Context c, List<Map<String, Object>> list,
			int resource, String[] from, int[] to) {
		super(c, list, resource, from, to);
	}
}
