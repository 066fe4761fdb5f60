/*
 * Lets the signed-in user change their password. It checks the three entered fields, sends the old
 * and new passwords to the server and, on success, stores the returned account values and closes.
 * A click on the register button runs infoValidation, which either shows a toast for the first
 * failing check or calls sendChange. sendChange reads the stored id and index, RSA-encodes both
 * passwords and posts them through Retrofit. The callback then hides the shared loading dialog and
 * either saves the new values to preferences or reports the server's message.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.RSAEncrypt;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.Regist;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class ModifyPasswdActivity extends Activity{

	private Button btn_regist;

	private EditText et_now_passwd;
	private EditText et_passwd;
	private EditText et_passwdconfirm;

	private RelativeLayout iv_back;
	private TextView tv_title;

	private LinearLayout activity_regist;
	private String mId;
	/**
	 * Holds the stored user index followed directly by the RSA-encoded current password;
	 * sendChange builds it and passes it as the second argument of modifyPasswd.
	 */
	private String mIdxPasswd;
	private String mPasswd;
	/**
	 * Created once in init and shown during the request. onDestroy dismisses it and sets it to
	 * null, which is why each later use checks for null first.
	 */
	private Dialog mLoadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifypasswd);
		init();
	}

	/**
	 * Wraps the base context with TypekitContextWrapper before the activity uses it, so the
	 * library can apply its typefaces to the views inflated here.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLoadingDialog != null){
			mLoadingDialog.dismiss();
			mLoadingDialog = null;
		}
	}

	private void init() {

		et_now_passwd = (EditText) findViewById(R.id.et_now_passwd);

		et_passwd = (EditText) findViewById(R.id.et_passwd);
		et_passwdconfirm = (EditText) findViewById(R.id.et_passwdconfirm);

		btn_regist = (Button) findViewById(R.id.btn_regist);
		iv_back = (RelativeLayout) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		activity_regist = (LinearLayout) findViewById(R.id.activity_regist);

		mLoadingDialog = Util.getInstance().getLoadingPopup(this);

		tv_title.setText(R.string.label_setting_modifypass);

		setClickListener();

	}

	private void setClickListener() {
		btn_regist.setOnClickListener(mOnClickListener);
		activity_regist.setOnClickListener(mOnClickListener);
		iv_back.setOnClickListener(mOnClickListener);
	}

	/**
	 * Checks run in order and only the first failure is reported. Every field is trimmed before it
	 * is checked and before it is sent, so leading or trailing spaces never count.
	 */
	private void infoValidation() {
		if (et_now_passwd.getText().toString().trim().length() < 1) {
			ToastUtil.showToast(getString(R.string.msg_no_old_passwd));
		} else if (et_passwd.getText().toString().trim().length() < 1) {
			ToastUtil.showToast(getString(R.string.msg_no_new_passwd));
		} else if (!Pattern.matches("^(?=.*\\d)(?=.*[a-zA-Z]).{8,32}$",
				et_passwd.getText().toString().trim())) {
			ToastUtil.showToast(getString(R.string.msg_wrong_passwdconfirm));
		} else if (et_passwdconfirm.getText().toString().trim().length() < 1) {
			ToastUtil.showToast(getString(R.string.msg_no_new_passwd_confirm));
		} else if (!(et_passwd.getText().toString().trim()
				.equals(et_passwdconfirm.getText().toString().trim()))) {
			ToastUtil.showToast(getString(R.string.msg_check_passwd));
		} else {
			sendChange();
		}
	}

	/**
	 * A single listener serves the root layout, the register button and the back arrow, and
	 * branches on the clicked view's id.
	 */
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			int nId = v.getId();
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

			switch (nId) {
			// Clicks on the root layout fall through with no action.
			case R.id.activity_regist:
			break;

			case R.id.btn_regist:
				infoValidation();
				break;

			case R.id.iv_back:
				onBackPressed();
				break;

			}

		}
	};

	private void sendChange(){
		if(mLoadingDialog != null){
			mLoadingDialog.show();
		}

		NetworkApi networkApi = NetworkApi.retrofit.create(NetworkApi.class);
		mId = PrefHelper.getPrefValue("ems_user_id");
		// newPasswd is final because the callback stores this encoded form, not the plain text,
		// under ems_user_pass once the change succeeds.
		final String newPasswd = RSAEncrypt.getRSAEncode(et_passwd.getText().toString().trim());
		mIdxPasswd = PrefHelper.getPrefValue("ems_user_idx")+RSAEncrypt.getRSAEncode(et_now_passwd.getText().toString().trim());

		Call<Regist> call = networkApi.modifyPasswd(mId, mIdxPasswd, newPasswd);
		call.enqueue(new Callback<Regist>() {

			@Override
			public void onResponse(Call<Regist> call, Response<Regist> response) {
				if (response.body() == null) {
					// An error status or an empty body: shown like a failed request.
					onFailure(call, new HttpException(response));
					return;
				}
				// Code "0" is the only value handled as success. The stored password, index and id
				// are replaced with the encoded new password and the values the server returns, so
				// later requests that build a token from them use the new ones.
				if(response.body().code.equals("0")){
					PrefHelper.setPrefValue("ems_user_pass", newPasswd);
					PrefHelper.setPrefValue("ems_user_idx", response.body().item.idx);
					PrefHelper.setPrefValue("ems_user_id", response.body().item.id);
					if(mLoadingDialog != null){
						mLoadingDialog.hide();
					}
					ToastUtil.showToast(R.string.msg_modifypasswd_ok);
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
					}else {
						ToastUtil.showToast(response.body().message);
					}
				}
			}

			@Override
			public void onFailure(Call<Regist> call, Throwable t) {
				// Network errors and null bodies both end here: the user sees the generic data
				// error and the dialog is hidden so the form can be retried.
				ToastUtil.showToast(R.string.data_error);
				t.printStackTrace();
				if(mLoadingDialog != null){
					mLoadingDialog.hide();
				}
			}
		});

	}

}
