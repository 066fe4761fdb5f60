/*
 * Edits the stored profile fields (gender, birth year, height and weight) with a wheel picker
 * inside a sliding layer, then sends them to the server. setData loads the current values from
 * preferences into the fields and the buttons. Each field button sets selectMode, refills the
 * shared pickerDataList, moves the picker to the current value and opens the layer. The layer's
 * confirm button runs saveData, which uses selectMode to copy the chosen entry into the matching
 * field and button. The modify button posts all four fields, and on success the server's values
 * replace the stored ones.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.Regist;

import com.aigestudio.wheelpicker.WheelPicker;
import com.aigestudio.wheelpicker.widgets.WheelDatePicker;
import com.tsengvn.typekit.TypekitContextWrapper;
import com.wunderlist.slidinglayer.SlidingLayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ModifyUserActivity extends Activity implements WheelPicker.OnItemSelectedListener, WheelDatePicker.OnDateSelectedListener{

	private Context mContext;

	private Button btn_gender;
	private Button btn_birthday;
	private Button btn_height;
	private Button btn_weight;

	private Button btn_wheel_close;
	private Button btn_wheel_cancel;

	private Button btn_modify;

	/**
	 * Hold the values that are sent to the server: gender as M or F, the others as digit-only
	 * strings. They start from preferences and change only through saveData.
	 */
	private String mGender;
	private String mBirth;
	private String mHeight;
	private String mWeight;

	/**
	 * Values for selectMode, which tell showTextPicker and saveData which field is being edited; 0
	 * means none has been chosen yet.
	 */
	public static final int GENDER = 1;
	public static final int BIRTH = 2;
	public static final int HEIGHT = 3;
	public static final int WEIGHT = 4;

	private SlidingLayer mSlidingLayer;
	private WheelPicker textPicker;
	private WheelDatePicker datePicker;

	private TextView txt_id;

	/**
	 * One list backs the text picker for every field. Each set...Data method clears and refills
	 * it, so a position from getCurrentItemPosition only makes sense for the field that was loaded
	 * last.
	 */
	private List<String> pickerDataList = new ArrayList<String>();

	RelativeLayout iv_back;
	Dialog mLoadingDialog;

	private int selectMode = 0;

	TextView tv_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_user);

		// The base context is used only to convert dp sizes to pixels in setPickers.
		mContext = getBaseContext();
		mLoadingDialog = Util.getInstance().getLoadingPopup(this);

		init();

	}

	private void init(){

		txt_id = (TextView) findViewById(R.id.txt_id);
		txt_id.setText(PrefHelper.getPrefValue("ems_user_id"));

		iv_back = (RelativeLayout) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(R.string.title_modifyprofile);

		btn_gender = (Button) findViewById(R.id.btn_gender);
		btn_birthday = (Button) findViewById(R.id.btn_birthday);
		btn_height = (Button) findViewById(R.id.btn_height);
		btn_weight = (Button) findViewById(R.id.btn_weight);

		btn_wheel_close = (Button) findViewById(R.id.btn_wheel_close);
		btn_wheel_cancel = (Button) findViewById(R.id.btn_wheel_cancel);

		btn_modify = (Button) findViewById(R.id.btn_modify);

		setSlidingLayer();
		setPickers();
		setClickListener();

		setData();
	}

	/**
	 * A button keeps its layout text when its stored value is empty. A non-empty gender other than
	 * M or F sets the gender button to an empty label.
	 */
	private void setData(){
		mGender = PrefHelper.getPrefValue("ems_user_gender");
		mBirth = PrefHelper.getPrefValue("ems_user_birth");
		mHeight = PrefHelper.getPrefValue("ems_user_height");
		mWeight = PrefHelper.getPrefValue("ems_user_weight");

		String gender = "";

		if(mGender.equals("M")){
			gender = getString(R.string.label_male);
		} else if(mGender.equals("F")){
			gender = getString(R.string.label_female);
		}

		if(!mGender.equals(""))
			btn_gender.setText(gender);
		if(!mBirth.equals(""))
			btn_birthday.setText(mBirth+getString(R.string.Year));
		if(!mHeight.equals(""))
			btn_height.setText(mHeight+"cm");
		if(!mWeight.equals(""))
			btn_weight.setText(mWeight+"kg");
	}

	@Override
	protected void onDestroy() {
		// Dismisses the dialog before the superclass call and clears the field, so a callback that
		// arrives afterward skips its hide call.
		if(mLoadingDialog != null){
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
		super.onDestroy();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}
	
	/**
	 * The scroll listener is registered but takes no action on scroll.
	 */
	private void setSlidingLayer() {
		mSlidingLayer = (SlidingLayer) findViewById(R.id.slidingLayer);

		mSlidingLayer.setOnScrollListener(new SlidingLayer.OnScrollListener() {

			@Override
			public void onScroll(int scrollOffset) {
			}
		});

	}
	
	private void setClickListener() {

		btn_gender.setOnClickListener(mOnClickListener);
		btn_birthday.setOnClickListener(mOnClickListener);
		btn_height.setOnClickListener(mOnClickListener);
		btn_weight.setOnClickListener(mOnClickListener);

		btn_wheel_close.setOnClickListener(mOnClickListener);
		btn_wheel_cancel.setOnClickListener(mOnClickListener);
		
		btn_modify.setOnClickListener(mOnClickListener);
		iv_back.setOnClickListener(mOnClickListener);
	}

	/**
	 * Back first closes an open picker layer and leaves the screen only when the layer is already
	 * closed; the back arrow in the title bar also routes here.
	 */
	@Override
	public void onBackPressed() {
		if(mSlidingLayer.isOpened()){
			mSlidingLayer.closeLayer(true);
			return;
		}
		super.onBackPressed();
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			switch (v.getId()) {

			// Each field case must set selectMode and load its data before showTextPicker runs,
			// because showTextPicker reads the mode to choose a start position within the list
			// that was just loaded.
			case R.id.btn_gender:
				selectMode = GENDER;
				setGenderData();
				showTextPicker();
				mSlidingLayer.openLayer(true);
				break;
				
			case R.id.btn_birthday:
				selectMode = BIRTH;
				setBirthData();
				showTextPicker();
				mSlidingLayer.openLayer(true);
				break;
				
			case R.id.btn_height:
				selectMode = HEIGHT;
				setHeightData();
				showTextPicker();
				mSlidingLayer.openLayer(true);
				break;
				
			case R.id.btn_weight:
				selectMode = WEIGHT;
				setWeightData();
				showTextPicker();
				mSlidingLayer.openLayer(true);
				break;

			// Confirm saves the highlighted entry before closing, while cancel closes without
			// touching any field, so the previous value stays in place.
			case R.id.btn_wheel_close:
				saveData();
				mSlidingLayer.closeLayer(true);
				break;
				
			case R.id.btn_wheel_cancel:
				mSlidingLayer.closeLayer(true);
				break;
				
			case R.id.btn_modify:
				sendModify();
				break;
				
			case R.id.iv_back:
				onBackPressed();
				break;

			}

		}
	};
	
	/**
	 * Fills 200 entries, the years 1900 to 2099, each with the year suffix, and starts at position
	 * 80, which is 1900 + 80 = 1980. showTextPicker leaves this position unchanged for BIRTH.
	 */
	private void setBirthData(){
		pickerDataList.clear();
		for (int i = 1900; i < 2100; i++) {
			pickerDataList.add(String.valueOf(i)+getString(R.string.Year));
		}
		textPicker.setData(pickerDataList);
		textPicker.setSelectedItemPosition(80);
	}

	/**
	 * Date selections are received, but no branch acts on them.
	 */
	@Override
	public void onDateSelected(WheelDatePicker picker, Date date) {
		switch (picker.getId()) {
		case R.id.wheel_date:
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemSelected(WheelPicker picker, Object data, int position) {
		switch (picker.getId()) {
		case R.id.wheel_text:

			if (selectMode == GENDER) {

			} else {

			}

			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the highlighted entry for the current mode and writes it both to the button label and
	 * to the field that sendModify posts. A mode of 0 changes nothing.
	 */
	private void saveData(){
		
		switch(selectMode){
		case GENDER:
			
			// Gender is found by matching the entry against the male and female labels. An entry
			// that matches neither updates only the button text and leaves mGender as it was.
			if (pickerDataList.get(textPicker.getCurrentItemPosition()).equals(getString(R.string.label_male))) {
				mGender = "M";
			} else if (pickerDataList.get(textPicker.getCurrentItemPosition()).equals(getString(R.string.label_female))) {
				mGender = "F";
			}
			btn_gender.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
			
			break;
			
		case BIRTH:
			btn_birthday.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
			// Every non-digit is stripped, so an entry such as 170cm becomes 170 and the field
			// holds only the number.
			mBirth = pickerDataList.get(textPicker.getCurrentItemPosition()).replaceAll("[^0-9]", "");
			break;
			
		case HEIGHT:
			btn_height.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
			mHeight = pickerDataList.get(textPicker.getCurrentItemPosition()).replaceAll("[^0-9]", "");
			break;
			
		case WEIGHT:
			btn_weight.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
			mWeight = pickerDataList.get(textPicker.getCurrentItemPosition()).replaceAll("[^0-9]", "");
			break;
		default:
			break;

		}
		
	}

	/**
	 * The text picker reports its selections to this activity. The date picker is set up as curved
	 * and cyclic, with dp sizes converted to pixels and a starting date of year 1980, month 1, day
	 * 1.
	 */
	private void setPickers() {

		textPicker = (WheelPicker) findViewById(R.id.wheel_text);

		textPicker.setOnItemSelectedListener(this);

		datePicker = (WheelDatePicker) findViewById(R.id.wheel_date);
		datePicker.setOnDateSelectedListener(this);
		datePicker.setCurved(true);
		datePicker.setCyclic(true);
		datePicker.setAtmospheric(true);

		datePicker.setItemSpace(Util.getInstance().dpToPx(mContext,80));
		datePicker.setItemTextSize(Util.getInstance().dpToPx(mContext,36));

		datePicker.setItemTextColor(Color.parseColor("#47A7AB"));
		datePicker.setSelectedItemTextColor(Color.parseColor("#536D8A"));

		datePicker.setSelectedYear(1980);
		datePicker.setSelectedMonth(1);
		datePicker.setSelectedDay(1);

	}

	private void showDatePicker() {
		textPicker.setVisibility(View.GONE);
		datePicker.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the non-cyclic text picker in place of the date picker, then moves it to the stored
	 * value for the current mode if one exists.
	 */
	private void showTextPicker() {
		textPicker.setVisibility(View.VISIBLE);
		textPicker.setCyclic(false);
		datePicker.setVisibility(View.GONE);
		
		switch(selectMode){
		case GENDER:
			// F selects the second entry of the gender array and any other value selects the
			// first, so the order of the array must match this.
			if(mGender.equals("F")){
				textPicker.setSelectedItemPosition(1);
			} else 
				textPicker.setSelectedItemPosition(0);
			break;
		case BIRTH:
			break;
		case HEIGHT:
			if(!mHeight.equals("")){
				// The height list starts at 1cm, so a value h sits at position h - 1; for example,
				// a stored 170 moves the picker to position 169, the entry 170cm. Because this
				// runs after setHeightData, it overrides that method's default position.
				textPicker.setSelectedItemPosition(Integer.valueOf(mHeight) - 1);
			}
			break;
		case WEIGHT:
			if(!mWeight.equals("")){
				// Weight uses the same mapping: a stored 65 gives position 64, the entry 65kg.
				textPicker.setSelectedItemPosition(Integer.valueOf(mWeight) - 1);
			}
			break;
		default:
			break;

		}
	}

	/**
	 * Loads the gender labels from the ArrayGender resource; saveData compares these entries with
	 * the male and female label strings.
	 */
	private void setGenderData() {
		pickerDataList.clear();
		pickerDataList.addAll(Arrays.asList(getResources().getStringArray(R.array.ArrayGender)));
		textPicker.setData(pickerDataList);
	}
	
	/**
	 * Fills 299 entries, from 1cm to 299cm. The default position of 170 applies only when no
	 * height is stored, because showTextPicker moves the picker otherwise.
	 */
	private void setHeightData(){
		pickerDataList.clear();
		for (int i = 1; i < 300; i++) {
			pickerDataList.add(String.valueOf(i)+"cm");
		}
		textPicker.setData(pickerDataList);
		textPicker.setSelectedItemPosition(170);
	}

	/**
	 * Fills 399 entries, from 1kg to 399kg, with a default position of 70 that applies only when
	 * no weight is stored.
	 */
	private void setWeightData(){
		pickerDataList.clear();
		for (int i = 1; i < 400; i++) {
			pickerDataList.add(String.valueOf(i)+"kg");
		}
		textPicker.setData(pickerDataList);
		textPicker.setSelectedItemPosition(70);
	}


	/**
	 * Posts the four edited fields with the stored user id and a token made of the stored index
	 * followed by the stored password, which ModifyPasswdActivity writes in RSA-encoded form.
	 * Fields the user never set are sent as they were loaded.
	 */
	private void sendModify(){

		mLoadingDialog.show();

		String identifier ="";
		String user_id = PrefHelper.getPrefValue("ems_user_id");
		String user_token = PrefHelper.getPrefValue("ems_user_idx") + PrefHelper.getPrefValue("ems_user_pass");

		NetworkApi networkApi = NetworkApi.retrofit.create(NetworkApi.class);
		Call<Regist> call = networkApi.modifyUseinfo(identifier, user_id, user_token, mGender, mBirth, mHeight, mWeight);
		call.enqueue(new Callback<Regist>() {
			@Override
			public void onResponse(Call<Regist> call, Response<Regist> response) {
				if (response.body() == null) {
					// An error status or an empty body: shown like a failed request.
					onFailure(call, new HttpException(response));
					return;
				}

				// On code "0", every value the server returns overwrites its preference, so
				// setData shows the saved profile the next time this screen opens.
				if(response.body().code.equals("0")){
					PrefHelper.setPrefValue("ems_user_idx", response.body().item.idx);
					PrefHelper.setPrefValue("ems_user_id", response.body().item.id);

					PrefHelper.setPrefValue("ems_user_gender", response.body().item.gender);
					PrefHelper.setPrefValue("ems_user_birth", response.body().item.birth_date);
					PrefHelper.setPrefValue("ems_user_height", response.body().item.height);
					PrefHelper.setPrefValue("ems_user_weight", response.body().item.weight);

					if(mLoadingDialog != null){
						mLoadingDialog.hide();
					}
					ToastUtil.showToast(R.string.msg_modifyinfo_ok);
					finish();

				} else {
					if(mLoadingDialog != null){
						mLoadingDialog.hide();
					}
					if(response.body().message.equals("11000")){
						ToastUtil.showToast(getString(R.string.msg_respond_11000));
					}else if(response.body().message.equals("11001")){
						ToastUtil.showToast(getString(R.string.msg_respond_11001));
					}else if(response.body().message.equals("11002")){
						ToastUtil.showToast(getString(R.string.msg_respond_11002));
					}else if(response.body().message.equals("12001")){
						ToastUtil.showToast(getString(R.string.msg_respond_12001));
					}else if(response.body().message.equals("12002")){
						ToastUtil.showToast(getString(R.string.msg_respond_12002));
					}else if(response.body().message.equals("10001")){
						ToastUtil.showToast(getString(R.string.msg_respond_10001));
					}else if(response.body().message.equals("10016")){
						ToastUtil.showToast(getString(R.string.msg_respond_10016));
					}else if(response.body().message.equals("10017")){
						ToastUtil.showToast(getString(R.string.msg_respond_10017));
					}else if(response.body().message.equals("10018")){
						ToastUtil.showToast(getString(R.string.msg_respond_10018));
					}else if(response.body().message.equals("10019")){
						ToastUtil.showToast(getString(R.string.msg_respond_10019));
					}else if(response.body().message.equals("10020")){
						ToastUtil.showToast(getString(R.string.msg_respond_10020));
					}else if(response.body().message.equals("10021")){
						ToastUtil.showToast(getString(R.string.msg_respond_10021));
					}else if(response.body().message.equals("10007")){
						ToastUtil.showToast(getString(R.string.msg_respond_10007));
					}else if(response.body().message.equals("10008")){
						ToastUtil.showToast(getString(R.string.msg_respond_10008));
					}else if(response.body().message.equals("10009")){
						ToastUtil.showToast(getString(R.string.msg_respond_10009));
					}else if(response.body().message.equals("10010")){
						ToastUtil.showToast(getString(R.string.msg_respond_10010));
					}else {
						ToastUtil.showToast(response.body().message);
					}
				}

			}

			@Override
			public void onFailure(Call<Regist> call, Throwable t) {

				// Network errors and null bodies both end here: the user sees the generic data
				// error, and the dialog is hidden while the edited fields are kept for another
				// attempt.
				ToastUtil.showToast(R.string.data_error);
				t.printStackTrace();
				if(mLoadingDialog != null){
					mLoadingDialog.hide();
				}
			}
		});

	}

}
