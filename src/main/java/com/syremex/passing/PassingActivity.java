/*
 * Runs the passing screen, a map on which a route is drawn while the user switches recording on
 * and off. A loading layout shows first, and one second later contentViewTask swaps in the real
 * layout and calls init. init creates the Common helper, starts and binds SyremexService, and
 * redraws any line that is already recording. The control button chooses the current line and
 * venue when recording starts, and uploads elapsed time, distance and speed when it stops. In
 * between, locationChanged extends the drawn route and replaces the local distance and start time
 * with the values it receives.
 */
package com.syremex.passing;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.syremex.MainActivity;
import com.syremex.R;
import com.syremex.domain.Common;
import com.syremex.domain.DrawRoute;
import com.syremex.domain.IGpsBinder;
import com.syremex.domain.Pug;
import com.syremex.domain.SyremexService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PassingActivity extends MapActivity {
	/**
	 * True while recording is on; the control button flips it, and init sets it when recording was
	 * already running.
	 */
	private boolean control = false;
	private Button btn_control;
	private TextView tv_title;
	private TextView tvTipinfo;
	private ImageButton imgBtnSearch;
	private ImageButton imgBtnHome;
	
	private ImageButton imgBtnPassing;
	private ImageButton imgBtnPassPug;
	private ImageButton imgBtnMore;

	public MapView mapView;
	public View popView;

	private Common mCom;
	private DrawRoute drawRoute;
	private Bitmap bmp;

	/**
	 * Metres on the current line: reset on start, replaced by locationChanged, and added to on
	 * stop.
	 */
	private double mDistance=0;
	/**
	 * Epoch milliseconds, taken from System.currentTimeMillis on start or from the value passed to
	 * locationChanged.
	 */
	private long mStartTime;
	private IGpsBinder mBinder;
	private ServiceConnection connection;
	private TextView tv_passing_venue;
	private CheckBox chkbox_personal;
	private DialogListener dialogListener = new DialogListener();
	private Handler mHandler;	// 延迟加载主界面，界面关闭时取消

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,    
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);  

	    setContentView(R.layout.loading);
	    
		tv_title = (TextView)findViewById(R.id.app_title);
		tv_title.setText("正在打开路过窗口");
		tvTipinfo =  (TextView)findViewById(R.id.loading_tipinfo);
	    tvTipinfo.setText(getString(R.string.passing_introduce));
	    // 延迟加载主界面
	    mHandler = new Handler();  
	    // The one-second delay lets the loading title and tip show before passing_main replaces
	    // them.
	    mHandler.postDelayed(new contentViewTask(),1000);  


	}
	
	/**
	 * Handlers are attached only after init, because every view field they use is null until init
	 * looks it up in passing_main.
	 */
	class contentViewTask implements Runnable{          
        public void run(){     

        	setContentView(R.layout.passing_main);
			init();
			btn_control.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					control = !control;
					// Common gets the new state before isRecording is read, so the check below
					// sees the state after this click.
					mCom.setRunReCording(control);
					if(mCom.isRecording()){
						// A line id of 0 means no line is chosen yet. A personal check-in opens
						// the setting dialog and leaves the choice to DialogListener; otherwise
						// this user's stored passing setting is removed and a line is chosen at
						// once.
						if(mCom.getCurrentLineId()==0){
							if(chkbox_personal.isChecked()){
								mCom.passingSetting(dialogListener);
							}else{
								Pug pug = mCom.global.getPug(PassingActivity.this);
								pug.removePassingSetting(new String[] { String.valueOf(mCom.getTokenUser().getId()) });
								JSONObject currentPassingVenue = mCom.setCurrentLineId();
								if(currentPassingVenue!=null){
									try {
										tv_passing_venue.setText(currentPassingVenue.getString("name")+"："+currentPassingVenue.getString("address")+"  "+currentPassingVenue.getString("distance")+"米");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						
					}
					if (control) {
						mCom.msg("路过开始");
						btn_control.setText(getString(R.string.passing_control_stop));
						drawRoute.start_draw_route();
						// 尚无定位时从按下开始计时，不沿用上一条线路的
						mStartTime = System.currentTimeMillis();
						mDistance = 0;
					} else {
						mCom.msg("结束路过");
						btn_control.setText(getString(R.string.passing_control));
						drawRoute.stop_draw_route();
						
						//计算距离
				        double delta_distance = mCom.getDistance(drawRoute.gp1,drawRoute.gp2);
				        mDistance += delta_distance;
				        
				        // Whole seconds since the start time last reported through
				        // locationChanged, or since the start press when no fix came.
				        Long elapseTime = (System.currentTimeMillis()-mStartTime)/1000;
				        // Converts metres per second to km/h. For example, 1500 m in 300 s is 5
				        // m/s, which gives 18 km/h. Under a second gives 0.
				        double speed = elapseTime > 0 ? mDistance/elapseTime*3600/1000 : 0;
				        // Sends elapsed seconds, metres and km/h as strings, marked "end".
				        mCom.doPassing(String.valueOf(elapseTime),String.valueOf(mDistance), String.valueOf(speed), "end");
				        // Stopping clears the current line after its last upload, so the next start
				        // picks a venue again.
				        mCom.initCurrentLineId();
				        
				        // Clears the venue label to match the cleared line.
				        tv_passing_venue.setText(null);
					}

				}
			});
			imgBtnPassing.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					mCom.msg("当前就是'正在路过'窗口");
				}
			});

			imgBtnPassPug.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("user_id", String.valueOf(mCom.getTokenUser().getId()));
					intent.putExtras(bundle);
					// Opens the userinfo package's PassingActivity, a different class of the same
					// name, with the user id passed as a string extra.
					intent.setClass(PassingActivity.this, com.syremex.userinfo.PassingActivity.class);
					startActivity(intent);
				}
			});
			
			imgBtnMore.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mCom.moreDialog();
				}
			});
			imgBtnSearch.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mCom.adSearchVenue();
				}
			});
			imgBtnHome.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View arg0) {
					startActivity(new Intent(PassingActivity.this, MainActivity.class));
				}
				
			});

        }     
	}
	
	/**
	 * Must run after setContentView(passing_main), because every lookup here reads that layout; it
	 * also creates mCom, which the handlers and locationChanged use.
	 */
	private void init(){
		mCom = new Common(this);
		
		imgBtnSearch = (ImageButton)findViewById(R.id.app_search);
		imgBtnHome = (ImageButton)findViewById(R.id.app_home);
		tv_title = (TextView)findViewById(R.id.app_title);
		tv_passing_venue = (TextView)findViewById(R.id.passing_venue);
		
		chkbox_personal = (CheckBox)findViewById(R.id.checkin_personal);
		
		btn_control = (Button) findViewById(R.id.passing_control);
		mapView = (MapView) findViewById(R.id.app_map);
		
		imgBtnPassing = (ImageButton)findViewById(R.id.app_passing);
		imgBtnPassPug = (ImageButton)findViewById(R.id.app_pug);
		imgBtnMore = (ImageButton)findViewById(R.id.app_more);

		tv_title.setText(getString(R.string.passing_title));

		bmp = BitmapFactory.decodeResource(this.getResources(),R.drawable.btn_map_pop);
		
		// The service is started as well as bound, so it keeps running after this activity
		// unbinds.
		if(!mCom.isServiceRunning("com.syremex.domain.SyremexService")){
			Intent intents = new Intent(this, SyremexService.class); 
			intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intents);
		}

        connection = new ServiceConnection(){  
  
            @Override  
            public void onServiceConnected(ComponentName name, IBinder service) {  
            	// Casts the service's binder to IGpsBinder and hands it this activity.
            	mBinder = (IGpsBinder)service;
            	if(mBinder!=null){
            		mBinder.bindService(PassingActivity.this);
            	}
            }  
  
            @Override  
            public void onServiceDisconnected(ComponentName name) {  
            }  
            	
        }; 
        
		Intent i = new Intent(this, SyremexService.class);

		// BIND_AUTO_CREATE creates the service if needed; onDestroy unbinds this connection.
		bindService(i,connection, Context.BIND_AUTO_CREATE);
		
		drawRoute = new DrawRoute(this, mapView, bmp);
		drawRoute.map_init();
		
        // Lat and lon are stored values, parsed from their string form.
        double lat = Double.parseDouble(mCom.getLocation().get("lat").toString());
        double lon = Double.parseDouble(mCom.getLocation().get("lon").toString());
        
		// GeoPoint takes integer microdegrees, so a latitude of 31.5 becomes 31500000. With gp2
		// equal to gp1, the route starts here with zero length.
		drawRoute.gp1 = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		drawRoute.gp2 = drawRoute.gp1;
		drawRoute.refreshMapView();
		
		// If recording is already on, the button state is restored, and so are the stored points
		// of the current line, when one is set.
		if(mCom.isRecording()){
			control = true;
			btn_control.setText(getString(R.string.passing_control_stop));
			if(mCom.getCurrentLineId()!=0){
				Pug pug = mCom.global.getPug(this);

				Map<String, Object> existLine = pug.getLineInfo(new String[] { String.valueOf(mCom.getCurrentLineId()) });
				ArrayList<HashMap<String, Object>> existPoints = (ArrayList<HashMap<String, Object>>) existLine.get("points");
				
				if(existPoints != null){
					double lat2;
					double lon2;
					// Replays the points in order. The first point sets both ends; each later
					// point draws from the previous one and then becomes the new start. Three
					// points thus give two real segments.
					for (int k = 0; k < existPoints.size(); k++) {
						Map<String, Object> point = existPoints.get(k);
						lat2 = Double.parseDouble(point.get("latitude").toString());
						lon2 = Double.parseDouble(point.get("longitude").toString());
						if (k == 0) {
							drawRoute.gp1 = new GeoPoint((int) (lat2 * 1E6), (int) (lon2 * 1E6));
							drawRoute.gp2 = drawRoute.gp1;
							drawRoute.currentPointId = Integer.parseInt(point.get("id").toString());
							drawRoute.drawing_route();
						} else {
							drawRoute.gp2 = new GeoPoint((int) (lat2 * 1E6), (int) (lon2 * 1E6));
							drawRoute.currentPointId = Integer.parseInt(point.get("id").toString());
							drawRoute.drawing_route();
							drawRoute.gp1 = drawRoute.gp2;
						}
					}
				}
			}
		}
	}
	
	@Override  
    protected void onDestroy() {  
        super.onDestroy();  
        // Drops the delayed contentViewTask if the activity closes within its first second. In
        // that case init never ran, so connection is still null and no unbind is tried.
        mHandler.removeCallbacksAndMessages(null);
		if(mCom!=null){
			// Closes any progress dialog Common left open before the reference is dropped.
			if (mCom.mProgressDialog != null) {
				mCom.dismissProgressDiaglog();
				mCom.mProgressDialog = null;
			}
			mCom = null;
		}
        if (connection != null) {
        	unbindService(connection);
        	connection = null;
        }
    } 
	
	/**
	 * Draws a segment from the previous point to the new fix, tagged with currentPugId, then makes
	 * the fix the new start. The venue label shows name and address but no distance. The given
	 * distance and start time replace the local totals, so the stop handler works from them. A
	 * null loc changes nothing.
	 */
	public void locationChanged(Location loc,int currentPugId,JSONObject currentPassingVenue,Double distance,Long startTime){
		if(loc!=null){
			drawRoute.gp2 = mCom.getGeoByLocation(loc);
			drawRoute.currentPointId = currentPugId;
			drawRoute.drawing_route();
			drawRoute.gp1 = drawRoute.gp2;
			if(currentPassingVenue!=null){
				try {
					tv_passing_venue.setText(currentPassingVenue.getString("name")+"："+currentPassingVenue.getString("address"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mDistance = distance;
			mStartTime = startTime;
		}
	}


	/**
	 * Runs when the personal setting dialog closes. Only then is the current line chosen and its
	 * venue shown, with distance in metres.
	 */
	private class DialogListener implements OnDismissListener {

		@Override
		public void onDismiss(DialogInterface dialog) {
			JSONObject currentPassingVenue = mCom.setCurrentLineId();
			if(currentPassingVenue!=null){
				try {
					tv_passing_venue.setText(currentPassingVenue.getString("name")+"："+currentPassingVenue.getString("address")+"  "+currentPassingVenue.getString("distance")+"米");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Required by MapActivity; false reports that no route directions are shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

}
