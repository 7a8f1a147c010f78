/*
 * Adds nothing to SimpleAdapter: the base class binds each row map's values to the views named by
 * from and to.
 */
package com.syremex.domain;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * 路过列表：每行把 from[i] 的值显示在 id 为 to[i] 的 TextView 中。
 */
public class PassingListAdapter extends SimpleAdapter {

	public PassingListAdapter(Context c, List<Map<String, Object>> list,
			int resource, String[] from, int[] to) {
		super(c, list, resource, from, to);
	}
}
