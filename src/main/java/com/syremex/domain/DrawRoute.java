/*
 * Draws a route on a map view as overlays. start_draw_route clears the overlays and places a start
 * marker, each drawing_route call appends a segment built from gp1 and gp2, and stop_draw_route
 * adds an end overlay that uses the bitmap. Callers set the public gp1, gp2 and currentPointId
 * before each call, and every step recenters the map on gp2 at zoomLevel.
 */
package com.syremex.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.syremex.R;

import java.util.List;

public class DrawRoute {

	private Context context;
	/**地图对象*/
	private MapView map =null;
	private MapController mapCon;
	/**覆盖物列表*/
	private List<Overlay> overlays;
	/**第一个点坐标*/
	public GeoPoint gp1 = null;
	/**第二个点坐标*/
	public GeoPoint gp2 = null;
	/**图片*/
	private Drawable marker;
	/**图片*/
	private Bitmap bmp;
	/**当前点id*/
	public int currentPointId = 0;
	
	public int zoomLevel = 16;
	
	public DrawRoute(Context context, MapView map, Bitmap bmp){
		this.context = context;
		this.map = map;
		this.bmp = bmp;
		// The list is fetched once here and checked in setStartPoint, while the other methods
		// fetch it again from the map.
		overlays = this.map.getOverlays();
		marker = this.context.getResources().getDrawable(R.drawable.btn_map_pop_icon);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
	}
	
	public void map_init(){
	  	//不显示交通状况
	  	map.setTraffic(false);
	  	//是否为卫星图
	  	map.setSatellite(false);
	  	//设置指定的可用性
	  	map.setEnabled(true);
	  	//设置是否接受所有的点击时间
	  	map.setClickable(true);
	  	//使用内置缩放控件
	  	map.setBuiltInZoomControls(true);
	  	//获取地图控制器
	  	mapCon =map.getController();
	  	//设置地图的缩放级别 
	  	mapCon.setZoom(zoomLevel);
	}
	
	/**划出经历路线 开始点*/
	public void start_draw_route(){
		resetOverlay();
		setStartPoint();
		refreshMapView();
	}
	
	/**划出经历路线 结束点*/
	public void stop_draw_route(){
		setEndPoint();
		refreshMapView();
	}
	public void drawing_route(){
		setRoute();
		refreshMapView();
	}
	//起点打点
	private void setStartPoint() {
		int mode = 1;
		if(!overlays.isEmpty()){
			// Index 0 is kept for the start marker. Replacing it there, after start_draw_route has
			// cleared the list, leaves at most one start marker at the front.
			map.getOverlays().remove(0);
		}
		map.getOverlays().add(0, new MyOverItem(marker, context, map, mode, gp1, gp2, currentPointId));
	}

	//绘制开始点到当前点线路
	private void setRoute() {
		// With either point missing no segment is added, although drawing_route still calls
		// refreshMapView.
		if (gp1 == null || gp2 == null){
			return;
		}
		int mode = 2;
		// Each call appends a new overlay, so the list grows by one per route update until the
		// next start_draw_route.
		map.getOverlays().add(new MyOverItem(marker, context, map, mode, gp1, gp2, currentPointId));
		
	}

	//终点打点
	private void setEndPoint() {
		int mode = 3;
		SxOverLay mOverlay = new SxOverLay(gp1, gp2, mode, bmp);
		List<Overlay> overlays = map.getOverlays();
		overlays.add(mOverlay);
	}
	//清除覆盖物
	private void resetOverlay(){
		List<Overlay> overlays = map.getOverlays();
		overlays.clear();
	}
	
	/**改变视图，停留在当前点*/
	public void refreshMapView(){
		//显示缩放控件
		map.displayZoomControls(true);
		//地图管理对象
	    MapController myMC =map.getController();
	    //停在第二个点
		myMC.animateTo(gp2);
		myMC.setZoom(zoomLevel);
		//是否以卫星地图显示
		map.setSatellite(false);
	}
}
