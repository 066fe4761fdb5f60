/*
 * Collects sign-up data (email, password typed twice, gender, birth year, height, weight and two
 * policy consents), checks it and posts it to the server. The gender, birth, height and weight
 * buttons share one WheelPicker inside a SlidingLayer. A click sets selectMode, refills the shared
 * pickerDataList, positions the wheel and opens the layer, and the wheel's close button copies the
 * chosen entry into the matching m* field through saveData. The register button runs
 * infoValidation, which calls sendRegist only when every check passes. The server reply either
 * stores the returned profile in preferences and opens MainActivity, or shows an error toast.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.Const;
import app.com.ems.common.LogUtil;
import app.com.ems.common.RSAEncrypt;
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
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Registers itself as the wheel's item listener, but the picked value is read later, in saveData,
 * from the wheel's current position.
 */
public class RegistActivity extends Activity implements WheelPicker.OnItemSelectedListener{

    private WheelDatePicker datePicker;
    private WheelPicker textPicker;
    /**
     * Backing list handed to textPicker by each set*Data method. saveData indexes it with the
     * wheel position, so it must hold the same entries the wheel is showing.
     */
    private List<String> pickerDataList = new ArrayList<>();
    /**
     * Values for selectMode. They tell showTextPicker, saveData and onBackPressed which of the
     * four fields the open wheel is editing.
     */
    public static final int NONE = 0;
    public static final int GENDER = 1;
    public static final int BIRTH = 2;
    public static final int HEIGHT = 3;
    public static final int WEIGHT = 4;
    /**
     * Stays at the last picker's mode after the layer is closed. Only onBackPressed sets it back
     * to NONE.
     */
    private int selectMode = NONE;
    /**
     * An empty string means "not chosen yet", and infoValidation rejects it. Gender holds "M" or
     * "F"; the other three hold only the digits of the picked entry, for example "170" from
     * "170cm".
     */
    private String mGender = "", mBirth = "", mWeight = "", mHeight = "";

    private Button btn_gender, btn_birthday, btn_height, btn_weight, btn_wheel_close, btn_wheel_cancel;

    private Button btn_regist, btn_viewusepolicy, btn_viewprivatepolicy;
    private EditText edit_id, et_passwd, et_passwdconfirm;
    private Context mContext;
    private SlidingLayer mSlidingLayer;
    private ImageView iv_privatepolicy_check, iv_usepolicy_check;
    private TextView tv_title;
    private RelativeLayout iv_back;
    private LinearLayout linear_privacypolicy, activity_regist, linear_userpolicy;
    private Dialog mLoadingDialog;

    /**
     * Closes the picker layer when any of the three text fields gains focus, so the wheel does not
     * stay open while the keyboard is in use. Losing focus does nothing.
     */
    View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener(){
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus){
                switch (view.getId()){
                    case R.id.edit_id:
                        mSlidingLayer.closeLayer(true);
                        break;
                    case R.id.et_passwd:
                        mSlidingLayer.closeLayer(true);
                        break;
                    case R.id.et_passwdconfirm:
                        mSlidingLayer.closeLayer(true);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_regist);

        // The dialog is created once and reused: sendRegist shows it, and every reply branch hides
        // it.
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);
        mContext = getBaseContext();
        init();
    }

    private void init(){
        edit_id = (EditText)findViewById(R.id.edit_id);
        et_passwd = (EditText)findViewById(R.id.et_passwd);
        et_passwdconfirm = (EditText)findViewById(R.id.et_passwdconfirm);
        btn_viewusepolicy = (Button)findViewById(R.id.btn_viewusepolicy);
        btn_viewprivatepolicy = (Button)findViewById(R.id.btn_viewprivatepolicy);
        btn_regist = (Button)findViewById(R.id.btn_regist);
        iv_privatepolicy_check = (ImageView)findViewById(R.id.iv_privatepolicy_check);
        iv_usepolicy_check = (ImageView)findViewById(R.id.iv_usepolicy_check);
        iv_back = (RelativeLayout)findViewById(R.id.iv_back);
        tv_title = (TextView)findViewById(R.id.tv_title);
        linear_privacypolicy = (LinearLayout) findViewById(R.id.linear_privacypolicy);
        activity_regist = (LinearLayout)findViewById(R.id.activity_regist);
        linear_userpolicy = (LinearLayout)findViewById(R.id.linear_userpolicy);
        btn_gender = (Button)findViewById(R.id.btn_gender);
        btn_birthday = (Button)findViewById(R.id.btn_birthday);
        btn_height = (Button)findViewById(R.id.btn_height);
        btn_weight = (Button)findViewById(R.id.btn_weight);
        btn_wheel_close = (Button)findViewById(R.id.btn_wheel_close);
        btn_wheel_cancel = (Button)findViewById(R.id.btn_wheel_cancel);

        tv_title.setText(R.string.title_regist);

        // Slide up 레이아웃 호출
        setSlidingLayer();
        // 휠피커
        setPickers();

        // Listeners are attached last, after setSlidingLayer and setPickers, because the click and
        // focus handlers use mSlidingLayer and textPicker.
        setClickListener();
        setFocusChangeListener();

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a still-showing loading dialog from outliving the activity's
        // window, which would leak it.
        if (mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        super.onDestroy();
    }

    /**
     * Single click handler for every clickable view, dispatched on view id. The keyboard is hidden
     * using edit_id's window token; any view in this window gives the same token.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 키보드를 내리기 위한 서비스 객체 획득
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            switch (v.getId()){
                case R.id.btn_regist:
                    infoValidation();
                    break;
                case R.id.btn_viewusepolicy:
                    Intent intent = new Intent(RegistActivity.this, WebViewerActivity.class);
                    intent.putExtra("title", getString(R.string.label_setting_service_policy));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    break;
                case R.id.btn_viewprivatepolicy:
                    Intent intent2 = new Intent(RegistActivity.this, WebViewerActivity.class);
                    intent2.putExtra("title", getString(R.string.label_setting_privacy_policy));
                    intent2.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent2);
                    break;
                case R.id.linear_privacypolicy:
                    // Each consent row toggles the selected state of its check image.
                    // infoValidation reads that state as the consent flag.
                    iv_privatepolicy_check.setSelected(!iv_privatepolicy_check.isSelected());
                    break;
                case R.id.linear_userpolicy:
                    iv_usepolicy_check.setSelected(!iv_usepolicy_check.isSelected());
                    break;
                case R.id.btn_gender:
                    // The steps must run in this order: selectMode first, because showTextPicker
                    // reads it. Then the data, because setData replaces the wheel's list before
                    // showTextPicker moves the position.
                    selectMode = GENDER;
                    setGenderData();
                    showTextPicker();
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    mSlidingLayer.openLayer(true);
                    break;
                case R.id.btn_birthday:
                    selectMode = BIRTH;
                    setBirthData();
                    showTextPicker();
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    mSlidingLayer.openLayer(true);
                    break;
                case R.id.btn_height:
                    selectMode = HEIGHT;
                    setHeightData();
                    showTextPicker();
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    mSlidingLayer.openLayer(true);
                    break;
                case R.id.btn_weight:
                    selectMode = WEIGHT;
                    setWeightData();
                    showTextPicker();
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    mSlidingLayer.openLayer(true);
                    break;
                // Cancel closes the layer without saveData, so the stored value and the button
                // text keep their previous state.
                case R.id.btn_wheel_cancel:
                    mSlidingLayer.closeLayer(true);
                    break;
                case R.id.btn_wheel_close:
                    saveData();
                    mSlidingLayer.closeLayer(true);
                    break;
                case R.id.iv_back:
                    onBackPressed();
                    break;
                // A tap on the empty background of the root layout hides the keyboard and closes
                // the picker.
                case R.id.activity_regist:
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    mSlidingLayer.closeLayer(true);
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Typekit so that this activity's views are inflated with its
        // font setup.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    /**
     * Only looks up the layer. The scroll listener does nothing.
     */
    private void setSlidingLayer(){
        mSlidingLayer = (SlidingLayer)findViewById(R.id.slidingLayer);
        mSlidingLayer.setOnScrollListener(new SlidingLayer.OnScrollListener() {
            @Override
            public void onScroll(int i) {
            }
        });
    }

    private void setClickListener(){

        btn_regist.setOnClickListener(mOnClickListener);
        linear_privacypolicy.setOnClickListener(mOnClickListener);
        linear_userpolicy.setOnClickListener(mOnClickListener);
        btn_gender.setOnClickListener(mOnClickListener);
        btn_birthday.setOnClickListener(mOnClickListener);
        btn_height.setOnClickListener(mOnClickListener);
        btn_weight.setOnClickListener(mOnClickListener);
        btn_wheel_close.setOnClickListener(mOnClickListener);
        btn_wheel_cancel.setOnClickListener(mOnClickListener);
        btn_viewusepolicy.setOnClickListener(mOnClickListener);
        btn_viewprivatepolicy.setOnClickListener(mOnClickListener);
        activity_regist.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
    }

    private void setFocusChangeListener(){
        edit_id.setOnFocusChangeListener(mOnFocusChangeListener);
        et_passwd.setOnFocusChangeListener(mOnFocusChangeListener);
        et_passwdconfirm.setOnFocusChangeListener(mOnFocusChangeListener);
    }

    /**
     * While selectMode is not NONE, back only resets the mode and closes the layer. Because
     * closing the wheel does not reset the mode, after any picker use the first back press stays
     * on this screen and the second one returns to LoginActivity.
     */
    @Override
    public void onBackPressed() {
        if (selectMode == NONE) {
            Intent intent = new Intent(RegistActivity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // Passing zero for both animations switches to the login screen with no transition.
            overridePendingTransition(0, 0);
            finish();
        }else {
            selectMode = NONE;
            mSlidingLayer.closeLayer(true);
        }
    }

    /**
     * Reads the entry at the wheel's current position from pickerDataList. It sets the button text
     * and the m* value for the field chosen by selectMode. With NONE it does nothing.
     */
    private void saveData(){
        switch (selectMode){
            case GENDER:
                // Maps the displayed label back to a code by comparing it with the localized male
                // and female strings. If neither matches, mGender keeps its old value, while the
                // button text below still changes.
                if (pickerDataList.get(textPicker.getCurrentItemPosition()).equals(getString(R.string.label_male))) {
                    mGender = "M";
                } else if (pickerDataList.get(textPicker.getCurrentItemPosition()).equals(getString(R.string.label_female))) {
                    mGender = "F";
                }
                btn_gender.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
                break;
            case BIRTH:
                btn_birthday.setText(pickerDataList.get(textPicker.getCurrentItemPosition()));
                // Strips everything except digits, so the year's suffix drops out as long as the
                // Year string holds no digits. Example: entry index 80 gives 1900 + 80 = 1980.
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
        }
    }

    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
        switch (picker.getId()){
            case R.id.wheel_text:
                if (selectMode == GENDER) {
                }
                break;
        }
    }

    /**
     * Binds the shared wheel. Its data is set later, on each picker button click.
     */
    private void setPickers() {
        textPicker = (WheelPicker) findViewById(R.id.wheel_text);
        textPicker.setOnItemSelectedListener(this);
    }

    /**
     * Turns off wrap-around and restores a previous choice over the default position set by
     * set*Data. Birth has no case, so it always reopens at index 80.
     */
    private void showTextPicker(){
        textPicker.setVisibility(View.VISIBLE);
        textPicker.setCyclic(false);
        switch (selectMode){
            case GENDER:
                // The gender array is assumed to list male at index 0 and female at index 1.
                // Anything other than "F" selects index 0.
                if (mGender.equals("F")) {
                    textPicker.setSelectedItemPosition(1);
                } else {
                    textPicker.setSelectedItemPosition(0);
                }
                break;
            case HEIGHT:
                // Lists start at 1, so a stored value maps to index value - 1. For example, "170"
                // gives index 169, the "170cm" entry. An empty value keeps setHeightData's
                // default.
                if (!mHeight.equals(""))
                    textPicker.setSelectedItemPosition(Integer.valueOf(mHeight) - 1);
                break;
            case WEIGHT:
                if (!mWeight.equals(""))
                    textPicker.setSelectedItemPosition(Integer.valueOf(mWeight) - 1);
                break;
        }
    }

    /**
     * Gender entries come from a string-array resource, so their order in that resource sets which
     * index showTextPicker and saveData treat as each gender.
     */
    private void setGenderData(){
        pickerDataList.clear();
        pickerDataList.addAll(Arrays.asList(getResources().getStringArray(R.array.ArrayGender)));
        textPicker.setData(pickerDataList);
    }

    private void setBirthData(){
        pickerDataList.clear();
        // Builds 200 entries, 1900 through 2099, each followed by the localized Year suffix.
        for(int i = 1900; i < 2100; i++){
            pickerDataList.add(String.valueOf(i) + getString(R.string.Year));
        }
        textPicker.setData(pickerDataList);
        // Starts the wheel at index 80, the 1980 entry.
        textPicker.setSelectedItemPosition(80);

    }

    private void setHeightData(){
        pickerDataList.clear();
        // Builds 299 entries, "1cm" through "299cm". Index n holds n + 1.
        for(int i = 1; i < 300; i++){
            pickerDataList.add(String.valueOf(i) + "cm");
        }
        textPicker.setData(pickerDataList);
        // Default when no height is stored. Index 170 holds "171cm".
        textPicker.setSelectedItemPosition(170);
    }
    private void setWeightData(){
        pickerDataList.clear();
        // Builds 399 entries, "1kg" through "399kg". Index n holds n + 1, so default index 70
        // shows "71kg".
        for(int i = 1; i < 400; i++){
            pickerDataList.add(String.valueOf(i) + "kg");
        }
        textPicker.setData(pickerDataList);
        textPicker.setSelectedItemPosition(70);
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing one toast.
     * sendRegist runs only after all of them pass. Text fields are trimmed before every check.
     */
    private void infoValidation(){
        if (edit_id.getText().toString().trim().length() < 1){
            ToastUtil.showToast(getString(R.string.msg_no_ic));
        }else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(edit_id.getText().toString().trim()).matches()){
           ToastUtil.showToast(getString(R.string.msg_wrong_email));        // 이메일 형식이 아님
        }else  if(et_passwd.getText().toString().trim().length() < 1){
            ToastUtil.showToast(getString(R.string.msg_no_passwd));
        }else if (!Pattern.matches("^(?=.*[a-zA-Z]).{8,32}$", et_passwd.getText().toString().trim())) {
            ToastUtil.showToast(getString(R.string.msg_wrong_passwdconfirm));   // 영문자 포함 8~32자.
        }else if(et_passwdconfirm.getText().toString().trim().length() < 1){
            ToastUtil.showToast(getString(R.string.msg_no_passwdconfirm));
        }else if (!et_passwd.getText().toString().trim().equals(et_passwdconfirm.getText().toString().trim())){
            ToastUtil.showToast(getString(R.string.msg_check_passwd));
        }else if (mGender.equals("")){
            ToastUtil.showToast(getString(R.string.msg_check_gender));
        }else if (mBirth.equals("")){
            ToastUtil.showToast(getString(R.string.msg_check_birth));
        }else if (mHeight.equals("")){
            ToastUtil.showToast(getString(R.string.msg_check_height));
        }else if (mWeight.equals("")){
            ToastUtil.showToast(getString(R.string.msg_check_weight));
        }else if (!iv_usepolicy_check.isSelected()){
            ToastUtil.showToast(getString(R.string.msg_no_user));
        }else if (!iv_privatepolicy_check.isSelected()){
            ToastUtil.showToast(getString(R.string.msg_no_privacy));
        }else {
            sendRegist();
        }
    }

    /**
     * Sends the validated fields asynchronously through Retrofit. The password goes out
     * RSA-encoded, and the chosen values go out as the strings built in saveData. The loading
     * dialog shown here is hidden in every reply branch.
     */
    private void sendRegist(){
        if (mLoadingDialog != null)
            mLoadingDialog.show();

        NetworkApi api = NetworkApi.retrofit.create(NetworkApi.class);
        String Guid = Util.getInstance().GetGUID();
        // Declared final so the callback below can capture it. The same encoded value is sent and
        // later stored in preferences.
        final String passwd = RSAEncrypt.getRSAEncode(et_passwd.getText().toString().trim());
        Call<Regist> router = api.regiUser(Const.APP_IDX,Guid, edit_id.getText().toString().trim(), passwd, mGender, mBirth, mHeight, mWeight);
        router.enqueue(new Callback<Regist>() {
            @Override
            public void onResponse(Call<Regist> call, Response<Regist> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                LogUtil.d("network", "URL:" + response.headers().toString() + "|" + response.toString());
                LogUtil.d("ems", "code : " + String.valueOf(response.body()));
                // A code of "0" is the only success case. The returned item's fields, not the
                // local inputs, are saved before MainActivity opens and this screen finishes.
                if (response.body().code.equals("0")){
                    PrefHelper.setPrefValue("ems_login_type", Const.NORMAL);
                    PrefHelper.setPrefValue("ems_user_pass", passwd);
                    PrefHelper.setPrefValue("ems_user_idx", response.body().item.idx);
                    PrefHelper.setPrefValue("ems_user_id", response.body().item.id);
                    PrefHelper.setPrefValue("ems_user_gender", response.body().item.gender);
                    PrefHelper.setPrefValue("ems_user_birth", response.body().item.birth_date);
                    PrefHelper.setPrefValue("ems_user_height", response.body().item.height);
                    PrefHelper.setPrefValue("ems_user_weight", response.body().item.weight);
                    // Dialog 숨기고 페이지 이동
                    if (mLoadingDialog != null)
                        mLoadingDialog.hide();
                    Intent intent = new Intent(RegistActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }else {
                    // 서버로부터 code가 0이 아니면 실패로 간주
                    if (response.body().message.equals("11000")){
                        // Each known message code maps to its own localized string resource.
                        ToastUtil.showToast(getString(R.string.msg_respond_11000));
                    } else if (response.body().message.equals("11001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_11001));
                    } else if (response.body().message.equals("11002")){
                        ToastUtil.showToast(getString(R.string.msg_respond_11002));
                    } else if (response.body().message.equals("12001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_12001));
                    } else if (response.body().message.equals("12002")){
                        ToastUtil.showToast(getString(R.string.msg_respond_12002));
                    } else if (response.body().message.equals("10001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10001));
                    } else if (response.body().message.equals("10002")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10002));
                    } else if (response.body().message.equals("10003")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10003));
                    } else if (response.body().message.equals("10004")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10004));
                    } else if (response.body().message.equals("10005")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10005));
                    } else if (response.body().message.equals("10006")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10006));
                    } else if (response.body().message.equals("10007")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10007));
                    } else if (response.body().message.equals("10008")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10008));
                    } else if (response.body().message.equals("10009")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10009));
                    } else if (response.body().message.equals("10010")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10010));
                    } else if (response.body().message.equals("10011")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10011));
                    } else if (response.body().message.equals("10012")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10012));
                    } else if (response.body().message.equals("10014")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10014));
                    } else if (response.body().message.equals("10015")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10015));
                    } else{
                        // An unknown message code is shown as the raw text sent by the server.
                        ToastUtil.showToast(response.body().message);
                    }
                    // Hidden here for all the error branches above. The success branch hides it
                    // before starting MainActivity.
                    if (mLoadingDialog != null)
                        mLoadingDialog.hide();
                }
            }

            @Override
            public void onFailure(Call<Regist> call, Throwable t) {
                // 서버와의 연결 실패 시

                ToastUtil.showToast(R.string.data_error);
                t.printStackTrace();
                if (mLoadingDialog != null)
                    mLoadingDialog.hide();
            }
        });
    }
}
