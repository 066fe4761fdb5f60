/*
 * Shows a web page chosen by the screen title. onCreate reads the "title" extra, and init puts it
 * in the header. init then loads the terms or privacy page from NetworkApi.BASIC_URL, in the
 * Korean or English file depending on whether the country code is "KR", or loads a fixed
 * password-reset page. A title that matches none of the three string resources leaves the WebView
 * empty.
 */
package app.com.ems.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.common.Util;

import com.tsengvn.typekit.TypekitContextWrapper;

public class WebViewerActivity extends AppCompatActivity {

    // Layout
    private TextView tv_title;
    private RelativeLayout iv_back;
    private WebView web_content;
    // var
    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_viewer);

        // Callers must pass a "title" extra, because init calls mTitle.equals without a null
        // check.
        mTitle = getIntent().getStringExtra("title");

        init();
    }

    /**
     * View 초기화 및 enable
     */
    private void init() {
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        web_content = (WebView) findViewById(R.id.web_content);

        tv_title.setText(mTitle);

        // 이용약관
        if(mTitle.equals(getString(R.string.label_setting_service_policy))) {
            // Only an exact "KR" country code gets policy.html; every other code gets
            // policy_en.html.
            if(Util.getInstance().getCountryCode().equals("KR"))
                web_content.loadUrl(app.com.ems.api.NetworkApi.BASIC_URL + "/policy.html");
            else
                web_content.loadUrl(app.com.ems.api.NetworkApi.BASIC_URL + "/policy_en.html");
        }
        // 개인정보보호정책
        else if(mTitle.equals(getString(R.string.label_setting_privacy_policy))) {
            if(Util.getInstance().getCountryCode().equals("KR"))
                web_content.loadUrl(app.com.ems.api.NetworkApi.BASIC_URL + "/privacy.html");
            else
                web_content.loadUrl(app.com.ems.api.NetworkApi.BASIC_URL + "/privacy_en.html");
        }
        // 비밀번호 찾기
        else if(mTitle.equals(getString(R.string.label_search_passwd))) {
            web_content.loadUrl("https://help-site.example/2329-2/?a=pwdreset&action=lostpassword");
        }
        setClickListener();
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the context with Typekit so this screen's inflated views get the library's
        // configured fonts.
        super.attachBaseContext(TypekitContextWrapper.wrap(base));
    }

    /**
     * View의 ClickListener 설정
     */
    private void setClickListener(){
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

}
