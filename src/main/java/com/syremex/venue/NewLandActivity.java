/*
 * Form for submitting a new venue. It takes a name, address and phone, a type chosen from
 * Venue.getVenueType, and a latitude and longitude. The coordinates start from the shared location
 * in Common and can be replaced by a location picker started for a result, whose answer
 * onActivityResult writes into the two text views. On submit, CheckData validates the form, then
 * the fields are built into a URL query string and sent through API.addNewVenue, and the screen
 * closes.
 */
package com.syremex.venue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.syremex.R;
import com.syremex.domain.API;
import com.syremex.domain.Common;
import com.syremex.domain.Venue;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * 抢占场馆
 */
public class NewLandActivity extends Activity {
	/**
	 * Action string of the location picker. It is launched by an implicit intent, so some activity
	 * must declare this action or startActivityForResult throws.
	 */
	public static final String INTENT_SELECT_LOCATION = "com.syremex.venue.SelectLocationActivity";
	// 请求码
	private static final int INTENT_SELECT_LOCATION_RET = 1;
	private TextView tv_title;
	private Button btn_submit, btn_select_location;
	private ImageButton btn_search;
	private TextView tv_lat, tv_lon;
	private EditText et_name, et_address, et_phone;
	private Spinner sp_type;
	private Venue venue;
	private Common mCom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.newland);

		mCom = new Common(NewLandActivity.this);
		venue = new Venue(NewLandActivity.this);

		tv_title = (TextView) findViewById(R.id.app_title);
		btn_search = (ImageButton) findViewById(R.id.app_search);

		btn_submit = (Button) findViewById(R.id.newland_submit);
		btn_select_location = (Button) findViewById(R.id.select_location);
		
		tv_lat = (TextView) findViewById(R.id.newland_lat);
		tv_lon = (TextView) findViewById(R.id.newland_lon);
		et_name = (EditText) findViewById(R.id.newland_name);
		et_address = (EditText) findViewById(R.id.newland_address);
		et_phone = (EditText) findViewById(R.id.newland_phone);
		sp_type = (Spinner) findViewById(R.id.newland_type);
		sp_type.setSelection(0, true);

		tv_title.setText(getString(R.string.venue_newland_title));
		
		// 类型绑定
		ArrayAdapter<String> adapter_type = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, venue.getVenueType());
		adapter_type
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp_type.setAdapter(adapter_type);
		// Set again after the adapter is attached, so item 1 is the default type. The earlier call
		// at index 0 ran before any adapter was set.
		sp_type.setSelection(1, true);
		// 获取全局的经纬度
		// Locale.US 用小数点，不随系统语言变成逗号
		NumberFormat num_format4 = NumberFormat.getNumberInstance(Locale.US);
		// At most four decimals, so 31.230416 shows as 31.2304. Locale.US keeps a dot as the
		// separator whatever the system language.
		num_format4.setMaximumFractionDigits(4);
		tv_lat.setText(num_format4.format(Double.valueOf(mCom.getLocation().get(
				"lat").toString())));
		tv_lon.setText(num_format4.format(Double.valueOf(mCom.getLocation().get(
				"lon").toString())));

		// 按钮点击事件
		btn_select_location.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(INTENT_SELECT_LOCATION),
						INTENT_SELECT_LOCATION_RET);
			}
		});

		btn_submit.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CheckData()) {
					String lat = tv_lat.getText().toString();
					String lon = tv_lon.getText().toString();
					String name = et_name.getText().toString();
					String address = et_address.getText().toString();
					String phone = et_phone.getText().toString();
					// type_id is the zero-based position of the spinner selection.
					int type = sp_type.getSelectedItemPosition();

					// Name, address and phone are URL-encoded with the platform default charset.
					// Latitude and longitude go in exactly as the views display them.
					String queryString = "?user_id="
							+ mCom.getTokenUser().getId() + "&name=" + URLEncoder.encode(name)
							+ "&address=" + URLEncoder.encode(address) + "&latitude=" + lat
							+ "&longitude=" + lon + "&phone_number=" + URLEncoder.encode(phone)
							+ "&type_id=" + type;

					API api = mCom.global.getAPI(NewLandActivity.this);
					if (api.addNewVenue(queryString).equalsIgnoreCase("success")) {
						mCom.msg(getString(R.string.venue_newland_success));
					}
					// The screen closes after any reply. The success message appears only when the
					// reply equals "success", ignoring case.
					finish();
				}
			}
		});

		btn_search.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCom.adSearchVenue();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_SELECT_LOCATION_RET:
			// The views change only when both extras are present, whatever the result code.
			if (data != null && data.getStringExtra("lat") != null
					&& data.getStringExtra("lon") != null) {
				// The extras are scaled by a million, so "31230416" becomes 31.230416. They are
				// written without the four-digit formatting used in onCreate.
				double lat = Double.parseDouble(data.getStringExtra("lat")
						.toString()) / 1E6;
				double lon = Double.parseDouble(data.getStringExtra("lon")
						.toString()) / 1E6;

				tv_lat.setText("" + lat);
				tv_lon.setText("" + lon);
			}
			break;
		default:
			break;
		}
	}

	// 验证数据
	private boolean CheckData() {
		boolean isValid = false;
		// Fields are checked in order, and only the first empty one gets an error. Address and
		// phone may be empty.
		if (tv_lat.getText().toString().length() == 0) {
			tv_lat.setError(getString(R.string.venue_newland_null_lat));
		} else if (tv_lon.getText().toString().length() == 0) {
			tv_lon.setError(getString(R.string.venue_newland_null_lon));
		} else if (et_name.getText().toString().length() == 0) {
			et_name.setError(getString(R.string.venue_newland_null_name));
		} else {
			isValid = true;
		}
		return isValid;
	}
}
