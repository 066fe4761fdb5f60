/*
 * Screen that takes an email address, checks it on the device, and asks the server through
 * NetworkApi.searchPasswd to start a password search for that address and the device's country
 * code. init binds the views and attaches one shared click listener. The search button runs
 * infoValidation, which calls sendSearch only when the trimmed input is non-empty and matches the
 * email pattern. sendSearch shows the loading dialog and enqueues the call; the callback hides it
 * on every path. A "0" code opens SearchPasswd2Activity and closes this screen, and any other code
 * only shows a toast.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.LogUtil;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.model.Regist;

import com.tsengvn.typekit.TypekitContextWrapper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SearchPasswdActivity extends Activity {

    // Layout
    private LinearLayout activity_search;
    private EditText edit_id;
    private Button btn_search;
    private RelativeLayout iv_back;
    private TextView tv_title;

    // Object
    private Dialog mLoadingDialog;

    /**
     * The layout must be set before init, because init looks up every view by id inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_passwd);

        init();
    }

    @Override
    protected void onDestroy() {
        // Dismissing and clearing the dialog here means a callback that arrives after destruction
        // skips hide() through its null check.
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Wraps the base context with Typekit's wrapper before the activity uses it, which is how that
     * library applies its configured fonts to the views inflated here.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(TypekitContextWrapper.wrap(base));
    }

    /**
     * View 초기화 및 enable
     */
    private void init() {
        edit_id = (EditText) findViewById(R.id.edit_id);
        btn_search = (Button) findViewById(R.id.btn_search);
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        activity_search = (LinearLayout) findViewById(R.id.activity_search);
        // The loading popup is created once and then shown and hidden around each request by
        // sendSearch and its callback; every later use checks it for null first.
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);

        tv_title.setText(R.string.label_search_passwd);

        setClickListener();
    }

    /**
     * View의 ClickListener 설정
     */
    private void setClickListener(){
        btn_search.setOnClickListener(mOnClickListener);
        activity_search.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
    }

    /**
     * One listener serves three views and dispatches on the clicked view's id. Tapping the root
     * layout hides the soft keyboard opened for edit_id.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v){
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

            switch(v.getId()){
                case R.id.btn_search:
                    infoValidation();
                    break;
                case R.id.activity_search:
                    imm.hideSoftInputFromWindow(edit_id.getWindowToken(), 0);
                    break;
                case R.id.iv_back:
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * 아이디 입력여부 및 메일형식 확인
     */
    private void infoValidation() {
        // Trimming makes whitespace-only input count as empty, so "   " gives length 0 and shows
        // the no-input toast.
        if (edit_id.getText().toString().trim().length() < 1) {
            ToastUtil.showToast(getString(R.string.msg_no_ic));
        } else if (!Patterns.EMAIL_ADDRESS.matcher(edit_id.getText().toString().trim()).matches()) {
            // Reached for non-empty text that Patterns.EMAIL_ADDRESS rejects, such as "user@" with
            // no domain.
            ToastUtil.showToast(getString(R.string.msg_wrong_email));
        } else {
            // Only input that passed both checks reaches the network.
            sendSearch();
        }
    }


    /**
     * 비밀번호를 찾기위해 입력한 이메일과 국가 코드를 전송한다.
     */
    private void sendSearch(){
        // Shown before the request is enqueued; onResponse and onFailure each hide it again.
        if(mLoadingDialog != null){
            mLoadingDialog.show();
        }

        // A service proxy is built on every search from the shared NetworkApi.retrofit instance.
        NetworkApi api = NetworkApi.retrofit.create(NetworkApi.class);
        String id = edit_id.getText().toString().trim();
        LogUtil.d("EMS", "country"+ Util.getInstance().getCountryCode());

        // enqueue returns at once, and the result arrives later in one of the two callbacks below.
        Call<Regist> res = api.searchPasswd(id, Util.getInstance().getCountryCode());
        res.enqueue(new Callback<Regist>(){
            @Override
            public void onResponse(Call<Regist> call, Response<Regist> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A "0" code takes the success path. Here the message is checked only against
                // "10025", which has its own string resource; any other message text is shown as
                // the server sent it.
                if (response.body().code.equals("0")) {
                    if(mLoadingDialog != null){
                        mLoadingDialog.hide();
                    }

                    if(response.body().message.equals("10025")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10025));
                    }
                    else{
                        ToastUtil.showToast(response.body().message);
                    }

                    // SINGLE_TOP reuses a SearchPasswd2Activity that is already on top instead of
                    // stacking a second one. finish() then removes this screen, so Back does not
                    // return to it.
                    Intent intent = new Intent(SearchPasswdActivity.this, SearchPasswd2Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);

                    finish();

                } else {
                    // For a non-zero code, the message is compared against codes that have their
                    // own string resources, and the first match decides the toast. An unmatched
                    // message is shown as raw text. The user stays on this screen to try again.
                    if(response.body().message.equals("11000")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_11000));
                    }
                    else if(response.body().message.equals("11001")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_11001));
                    }
                    else if(response.body().message.equals("11002")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_11002));
                    }
                    else if(response.body().message.equals("12001")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_12001));
                    }
                    else if(response.body().message.equals("12002")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_12002));
                    }
                    else if(response.body().message.equals("10001")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10001));
                    }
                    else if(response.body().message.equals("10014")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10014));
                    }
                    else if(response.body().message.equals("10026")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10026));
                    }
                    else if(response.body().message.equals("10027")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10027));
                    }
                    else if(response.body().message.equals("11000")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_11000));
                    }

                    else {
                        ToastUtil.showToast(response.body().message);
                    }

                    if(mLoadingDialog != null){
                        mLoadingDialog.hide();
                    }
                }
            }

            @Override
            public void onFailure(Call<Regist> call, Throwable t) {
                // Network errors, parse errors and the null-body case passed in from onResponse
                // all end here. Each shows the generic data_error text and hides the dialog.
                ToastUtil.showToast(R.string.data_error);
                t.printStackTrace();
                if(mLoadingDialog != null){
                    mLoadingDialog.hide();
                }
            }
        });
    }

}
