/*
 * Shows a single notice: the title and link extras sent by NoticeActivity become the header text
 * and the page loaded into the WebView. The back control calls onBackPressed, and the base context
 * is wrapped with Typekit as in the list screen.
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

import com.tsengvn.typekit.TypekitContextWrapper;

public class NoticeDetailActivity extends AppCompatActivity {

    private String mTitle;

    private RelativeLayout iv_back;
    private TextView tv_title;
    private WebView web_content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notice_detail);

        mTitle = getIntent().getStringExtra("title");

        init();

    }

    private void init() {
        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        web_content = (WebView) findViewById(R.id.web_content);

        tv_title.setText(mTitle);
        // The page content comes entirely from the link extra; the WebView is not otherwise
        // configured here.
        web_content.loadUrl(getIntent().getStringExtra("link"));

        setClickListener();

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    private void setClickListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


}
