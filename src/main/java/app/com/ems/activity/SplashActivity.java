/*
 * Runs the launch sequence as a chain of asynchronous steps. onCreate starts GoogleAppIdTask to
 * read the advertising ID off the main thread. Its onPostExecute stores the result in mAdId and
 * calls sendDeviceInfo, which registers the device with the server, and a "0" reply leads to
 * versionCheck. versionCheck either shows an update popup whose button opens the market URL, or
 * posts a delayed message to delayHandler, which opens LoginActivity or MainActivity according to
 * the saved login type and finishes the splash. On any error a toast is shown, the loading dialog
 * is hidden, and the splash stays on screen.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.Const;
import app.com.ems.common.LogUtil;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.dialog.TGSAlertDialog;
import app.com.ems.model.GetVersion;
import app.com.ems.model.Regist;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class SplashActivity extends Activity {

    // Context
    private Context mContext;

    // Layout
    private RelativeLayout activity_splash;
    private ImageView iv_logo;

    // ADID
    private String mAdId;
    
    // Object
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private Dialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The base context, not the activity, is kept here; the background task passes it to the
        // advertising ID lookup.
        mContext = getBaseContext();

        activity_splash = (RelativeLayout) findViewById(R.id.activity_splash);
        iv_logo = (ImageView) findViewById(R.id.iv_logo);
        // Shown by sendDeviceInfo and hidden only by the callback that ends the chain, so it stays
        // up from registration through the version result.
        mLoadingDialog = Util.getInstance().getLoadingPopup(this);

        // Setting ADID
        new GoogleAppIdTask().execute();
    }

    @Override
    protected void onDestroy() {
        // A splash left with Back during the delay opens no further screen.
        delayHandler.removeCallbacksAndMessages(null);
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }

        super.onDestroy();
    }
    
    /**
     * getAdvertisingIdInfo blocks and must not be called on the main thread, so the lookup runs in
     * doInBackground.
     */
    public class GoogleAppIdTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // The result depends on the path taken: the ID when Play services is available, ""
            // when it is not, and null when one of the caught exceptions is thrown, because
            // strAdId keeps this initial value.
            String strAdId = null;

            try {
                GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
                // Any status other than SUCCESS, such as missing or outdated services, takes the
                // else branch and yields "".
                int result = googleApi.isGooglePlayServicesAvailable(SplashActivity.this);
                if (result == ConnectionResult.SUCCESS) {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                    strAdId = adInfo.getId();
                }
                else {
                    strAdId = "";
                }

            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (GooglePlayServicesRepairableException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();

            } catch (GooglePlayServicesNotAvailableException e) {
                e.printStackTrace();
            }
            return strAdId;
        }

        @Override
        protected void onPostExecute(String adv_id) {
            // onPostExecute runs on the main thread, so starting the request and showing the
            // dialog from here happens on the UI thread.
            mAdId = adv_id;

            // Send ADID
            sendDeviceInfo();
        }
    }


    private View.OnClickListener popClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing!!
        }
    };

    /**
     * Calls sendDeviceInfo again, which restarts the whole registration and version-check chain.
     */
    private View.OnClickListener popXClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendDeviceInfo();
        }
    };

    private View.OnClickListener popCheckClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The view's own selected flag serves as the checkbox state. It is flipped before it
            // is read, so the first tap counts as checked and stores the date.
            v.setSelected(!v.isSelected());

            //체크하면 오늘 날짜를 저장하고, 해제하면 초기화
            if(v.isSelected()) {
                LogUtil.d("log", "log"+Util.getInstance().getCurrentDate());
                PrefHelper.setPrefValue("ems_today_popview", Util.getInstance().getCurrentDate());
            }
            else {
                LogUtil.d("log", "log");
                PrefHelper.setPrefValue("ems_today_popview", "");
            }
        }
    };

    /**
     * Shows the update message with a single confirm button. Neither the popup nor its button
     * posts to delayHandler, so the app does not move past the splash from this path.
     */
    private void showVersionPopup(String title, final String market_url) {
        final TGSAlertDialog dialog = new TGSAlertDialog(this);

        dialog.setMessage(title);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(market_url));

                        // With an empty market_url the tap starts no activity.
                        if(!market_url.equals(""))
                            startActivity(intent);
                    }
                });
        dialog.show();

        Button btnPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(Color.parseColor("#004d40"));
    }

    /**
     * Created during construction on the main thread, so its messages are handled there; the
     * message content is never read. Any saved login type other than Const.NORMAL opens
     * LoginActivity, and NORMAL opens MainActivity.
     */
    Handler delayHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(PrefHelper.getPrefIntValue("ems_login_type") != Const.NORMAL) {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                // Switching to the login screen turns off the transition animation; the
                // MainActivity branch keeps the default animation.
                SplashActivity.this.overridePendingTransition(0, 0);
                finish();
            }
            else {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called only after sendDeviceInfo gets a "0" code, while the loading dialog is still showing.
     */
    private void versionCheck() {

        NetworkApi api = NetworkApi.retrofit.create(NetworkApi.class);
        Call<GetVersion> res = api.getVersion();

        res.enqueue(new Callback<GetVersion>() {
            @Override
            public void onResponse(Call<GetVersion> call, Response<GetVersion> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                if (response.body().code.equals("0")) {
                    final GetVersion version = response.body();

                    // The versions are compared part by part as numbers. For example, a market
                    // version "1.10" against an installed "1.9" shows the update popup.
                    if(isNewerVersion(response.body().item.market_app_ver, Util.getInstance().getAppVersion(SplashActivity.this))) {
                        LogUtil.d("check", "version"+Util.getInstance().getAppVersion(SplashActivity.this));

                        // 업데이트가 있습니다.
                        if(response.body().item.show_update_text.equals("10024")) {
                            showVersionPopup(getString(R.string.msg_respond_10024),  response.body().item.market_url);
                        }
                        else {
                            showVersionPopup(response.body().item.show_update_text, response.body().item.market_url);
                        }
                    }
                    else {
                        // Waits 1500 ms before navigating. The empty Message is enough, because
                        // handleMessage ignores its contents.
                        delayHandler.sendMessageDelayed(new Message(), 1500);
                    }

                    // 정상
                    if(mLoadingDialog != null){
                        // Hidden on both the popup path and the delayed-navigation path.
                        mLoadingDialog.hide();
                    }

                } else {
                    //에러
                    if(response.body().message.equals("11000")) {
                        // A non-zero code is matched against codes that have their own string
                        // resources, and the first match decides the toast. Otherwise the raw
                        // message is shown. No navigation follows.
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
                    else if(response.body().message.equals("10024")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10024));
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
            public void onFailure(Call<GetVersion> call, Throwable t) {
                // Covers transport and parse errors and the null-body case passed in from
                // onResponse; the splash stays on screen with the generic error.
                ToastUtil.showToast(R.string.data_error);
                t.printStackTrace();

                if (mLoadingDialog != null) {
                    mLoadingDialog.hide();
                }
            }
        });
    }

    /**
     * True when market is a later version than installed, compared number by number between the
     * dots; a missing part counts as 0, so "1.0.1" is later than "1.0".
     */
    private static boolean isNewerVersion(String market, String installed) {
        // The dot is escaped because split takes a regex, in which a bare "." matches any
        // character. Every part must parse as an int.
        String[] marketParts = market.split("\\.");
        String[] installedParts = installed.split("\\.");
        for (int i = 0; i < Math.max(marketParts.length, installedParts.length); i++) {
            // Missing parts count as 0. For example, "2.0" against "2.0.0" compares 2=2, 0=0 and
            // then 0=0, and finishes as not newer.
            int m = i < marketParts.length ? Integer.parseInt(marketParts[i].trim()) : 0;
            int n = i < installedParts.length ? Integer.parseInt(installedParts[i].trim()) : 0;
            if (m != n) {
                return m > n;
            }
        }
        // Equal versions reach this line, so they take the delayed-navigation path, not the popup.
        return false;
    }

    /**
     * 기기 정보를 서버로 전송한다.
     */
    private void sendDeviceInfo(){
        if(mLoadingDialog != null){
            mLoadingDialog.show();
        }

        NetworkApi api = NetworkApi.retrofit.create(NetworkApi.class);
        // Along with the GUID, Build.DEVICE (the device's hardware name) and the OS and country
        // values from Util are sent.
        String guId = Util.getInstance().GetGUID();
        String model = android.os.Build.DEVICE;
        String os = Util.getInstance().getOSVersion();
        String country_code = Util.getInstance().getCountryCode();     //사용자 국가

        // Sends Const.APP_IDX, the stored ems_user_idx and mAdId. mAdId may be "" or
        // null depending on how GoogleAppIdTask ended.
        Call<Regist> res = api.regiDevice(Const.APP_IDX, PrefHelper.getPrefValue("ems_user_idx"), guId, mAdId, model, os, country_code);
        res.enqueue(new Callback<Regist>(){
            @Override
            public void onResponse(Call<Regist> call, Response<Regist> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A "0" code leaves the loading dialog showing and moves on to versionCheck, whose
                // callback hides it.
                if (response.body().code.equals("0")) {
                    versionCheck();

                } else {
                    //에러
                    if(response.body().message.equals("11000")) {
                        // Same lookup as in versionCheck, with this request's own set of codes;
                        // unmatched messages are shown raw.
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
                    else if(response.body().message.equals("10013")) {
                        ToastUtil.showToast(getString(R.string.msg_respond_10013));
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
                ToastUtil.showToast(R.string.data_error);
                t.printStackTrace();
                if(mLoadingDialog != null){
                    mLoadingDialog.hide();
                }
            }

        });
    }

    /**
     * get AppKeyHash
     * md key
     */
    private void getAppKeyHash() {
        // Logs a hash of each signing certificate. "SHA" resolves to SHA-1, so each 20-byte digest
        // Base64-encodes to 28 characters. Base64.DEFAULT adds a trailing line break.
        try {
            // GET_SIGNATURES fills info.signatures with the app's signing certificates, one digest
            // per entry.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                LogUtil.d("Hash key", "Hash"+keyHash);
                LogUtil.d("Hash key", keyHash);
            }
        } catch (Exception e) {
            // Any exception, such as a missing package name or an unavailable digest algorithm, is
            // only logged.
            LogUtil.d("name not found", e.toString());
        }
    }


    private void deleteLocalBoardcastManager()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

}
