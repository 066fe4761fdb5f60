/*
 * Signs a user in by email and password and, on success, saves the account details to preferences
 * and opens MainActivity. A click on the login button clears the token field and runs
 * loginValidation, which checks the inputs and only then calls sendLogin. sendLogin shows the
 * loading dialog, picks the password argument from the stored login type and sends an asynchronous
 * Retrofit call. The callback either writes the user fields and moves on, or hides the dialog and
 * shows a toast for the server's error message. The register and password-search buttons open
 * their own screens.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.Const;
import app.com.ems.common.LogUtil;
import app.com.ems.common.RSAEncrypt;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.Login;

import com.tsengvn.typekit.TypekitContextWrapper;

import java.security.MessageDigest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

/**
 * Login screen, entered from MainActivity's logout and left for MainActivity once a login
 * succeeds.
 */
public class LoginActivity extends Activity {

    private EditText edit_id;
    private EditText edit_passwd;
    private ImageView iv_back;
    private Button btnLogin;
    private Button btnRegist;
    private Button btnPasswd;

    private Context mContext;

    private String mAccessToken = "";
    private String mPasswd = "";

    /**
     * Created once in onCreate, shown and hidden for each request, and dismissed only in
     * onDestroy.
     */
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Kept in a field, but the toasts in this class go through ToastUtil instead.
        mContext = getBaseContext();

        getAppKeyHash();

        // Built with the activity as its context so the dialog can attach to this activity's
        // window.
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);

        init();
    }

    @Override
    protected void onDestroy(){
        // Dismissing here keeps the dialog's window from outliving the destroyed activity; the
        // request callbacks only hide it.
        if(mLoadingDialog != null){
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets the Typekit fonts apply to every view this activity
        // inflates.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    private void init(){
        edit_id = (EditText)findViewById(R.id.edit_id);
        edit_passwd = (EditText)findViewById(R.id.edit_passwd);

        iv_back = (ImageView)findViewById(R.id.iv_back);
        btnLogin = (Button)findViewById(R.id.btnLogin);
        btnRegist = (Button)findViewById(R.id.btnRegist);
        btnPasswd = (Button)findViewById(R.id.btnPasswd);

        setClickListener();
    }

    private void loginValidation(){
        if(edit_id.getText().toString().trim().length() < 1) {
            ToastUtil.showToast(getString(R.string.msg_no_ic));
        } else if(!Patterns.EMAIL_ADDRESS.matcher(edit_id.getText().toString().trim()).matches()) {
            ToastUtil.showToast(getString(R.string.msg_wrong_email));
        } else if(edit_passwd.getText().toString().trim().length() < 1) {
            ToastUtil.showToast(getString(R.string.msg_no_passwd));
        } else {
            sendLogin();
        }
    }

    private void setClickListener(){
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccessToken = "";
                loginValidation();
            }
        });

        btnRegist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration replaces this screen without a transition animation, and finish()
                // keeps Back from returning here.
                startActivity(new Intent(LoginActivity.this, RegistActivity.class));
                overridePendingTransition(0, 0);
                finish();
            }
        });

        btnPasswd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search screen reads its header from the "title" extra, and login stays on
                // the back stack beneath it.
                Intent intent = new Intent(LoginActivity.this, SearchPasswdActivity.class);
                intent.putExtra("title", getString(R.string.label_search_passwd));
                startActivity(intent);
            }
        });
    }

    private void sendLogin(){
        if(mLoadingDialog != null){
            mLoadingDialog.show();
        }

        // Kept unprefixed because this value, and not mPasswd, is saved as "ems_user_pass" after
        // success.
        final  String rsaPasswd = RSAEncrypt.getRSAEncode(edit_passwd.getText().toString().trim());

        NetworkApi retro = NetworkApi.retrofit.create(NetworkApi.class);

        Call<Login> call = null;
        String deviceID = Util.getInstance().GetGUID();

        String strEmail = edit_id.getText().toString().trim();

        // With a stored type of Const.NORMAL, the stored "ems_user_idx" is prepended to the
        // encoded password and sent as the fifth argument, and the sixth is empty. Any other
        // stored type, such as the Const.NONE written at logout, sends the encoded password alone
        // as the sixth argument and leaves the fifth empty.
        if(PrefHelper.getPrefIntValue("ems_login_type") == Const.NORMAL){
            mPasswd = PrefHelper.getPrefValue("ems_user_idx") + RSAEncrypt.getRSAEncode(edit_passwd.getText().toString().trim());
            call = retro.doLogin(Const.APP_IDX, deviceID, "", strEmail, mPasswd, "");
        } else {
            mPasswd = RSAEncrypt.getRSAEncode(edit_passwd.getText().toString().trim());
            call = retro.doLogin(Const.APP_IDX, deviceID, "", strEmail, "", mPasswd);
        }

        // Retrofit on Android runs these callbacks on the main thread, so they can touch the
        // dialog and start activities directly.
        call.enqueue(new Callback<Login>() {
            @Override
            public void onResponse(Call<Login> call, Response<Login> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A code of "0" is success, and the item fields are copied into preferences under
                // the keys MainActivity's deleteUserInfo clears at logout.
                if (response.body().code.equals("0")) {
                    LogUtil.d("network", "URL:" + response.headers().toString() + "|" + response.toString());

                    // Setting the type to NORMAL makes the next sendLogin take the branch that
                    // adds the stored user idx.
                    PrefHelper.setPrefValue("ems_login_type", Const.NORMAL);
                    PrefHelper.setPrefValue("ems_user_pass", rsaPasswd);
                    PrefHelper.setPrefValue("ems_user_id", response.body().item.id);
                    PrefHelper.setPrefValue("ems_user_idx", response.body().item.idx);
                    PrefHelper.setPrefValue("ems_user_gender", response.body().item.gender);
                    PrefHelper.setPrefValue("ems_user_birth", response.body().item.birth_date);
                    PrefHelper.setPrefValue("ems_user_weight", response.body().item.weight);
                    PrefHelper.setPrefValue("ems_user_height", response.body().item.height);

                    // The dialog is hidden before navigating, and finish() in goMainActivity then
                    // triggers onDestroy, which dismisses it.
                    if(mLoadingDialog != null){
                        mLoadingDialog.hide();
                    }

                    goMainActivity();

                } else {
                    if(mLoadingDialog != null){
                        mLoadingDialog.hide();
                    }

                    // Known message codes map to localized strings; any other message is shown to
                    // the user as the raw text from the server.
                    if(response.body().message.equals("11000")){
                        ToastUtil.showToast(getString(R.string.msg_respond_11000));
                    } else if(response.body().message.equals("11001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_11001));
                    } else if(response.body().message.equals("11002")){
                        ToastUtil.showToast(getString(R.string.msg_respond_11002));
                    } else if(response.body().message.equals("12001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_12001));
                    } else if(response.body().message.equals("12002")){
                        ToastUtil.showToast(getString(R.string.msg_respond_12002));
                    } else if(response.body().message.equals("10001")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10001));
                    } else if(response.body().message.equals("10016")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10016));
                    } else if(response.body().message.equals("10017")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10017));
                    } else if(response.body().message.equals("10018")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10018));
                    } else if(response.body().message.equals("10019")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10019));
                    } else if(response.body().message.equals("10020")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10020));
                    } else if(response.body().message.equals("10021")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10021));
                    } else {
                        ToastUtil.showToast(response.body().message);
                    }
                }
            }

            @Override
            public void onFailure(Call<Login> call, Throwable t) {
                // Network errors, and any response with no body passed on from onResponse, end
                // here with one generic error toast.
                if(mLoadingDialog != null){
                    mLoadingDialog.hide();
                }

                ToastUtil.showToast(R.string.data_error);

                t.printStackTrace();
            }
        });
    }

    /**
     * Base64.DEFAULT wraps lines and appends a trailing newline to each logged value.
     */
    private void getAppKeyHash() {

        try {

            // GET_SIGNATURES fills info.signatures with the signing certificates, and the loop
            // below hashes each one.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

            for ( Signature signature : info.signatures) {

                // "SHA" is the standard Java name for SHA-1; a fresh digest per signature keeps
                // one certificate's bytes out of the next hash.
                MessageDigest md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());

                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));

                LogUtil.d("Hash key", "Hash" + keyHash);

                LogUtil.e("Hash key", keyHash);

            }

        } catch (Exception e) {

            // Every exception lands here, including a missing package or an unsupported digest
            // algorithm; it is only logged, so onCreate goes on.
            LogUtil.e("name not found", e.toString());

        }
    }

    /**
     * finish() removes the login screen so Back from the main screen does not return to it.
     */
    private void goMainActivity(){
        startActivity(new Intent(LoginActivity.this, MainActivity.class));
        finish();
    }
}
