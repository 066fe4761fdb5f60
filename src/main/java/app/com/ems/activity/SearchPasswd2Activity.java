/*
 * Shows a screen titled with the password-search label that offers only two exits. The OK button
 * finishes the activity. The back control calls onBackPressed, which this class does not override.
 * Views are looked up in init right after setContentView, and that order is required because
 * findViewById needs the inflated layout.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;

import com.tsengvn.typekit.TypekitContextWrapper;

public class SearchPasswd2Activity extends Activity {

    private Button btn_ok;
    private TextView tv_title;
    private RelativeLayout iv_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_passwd2);
        init();
    }

    /**
     * Dispatches on view id. Only OK and back are handled.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // 키보드를 내리기 위한 서비스 객체 획득
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            switch (v.getId()){
                case R.id.btn_ok:
                    finish();
                    break;
                case R.id.iv_back:
                    onBackPressed();
                    break;
                default:
                    break;

            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the Typekit font wrapper to this activity's context before any view is inflated.
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));

    }

    private void init(){

        btn_ok = (Button)findViewById(R.id.btn_ok);
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_back = (RelativeLayout)findViewById(R.id.iv_back);

        tv_title.setText(R.string.label_search_passwd);

        setClickListener();
    }

    private void setClickListener(){
        btn_ok.setOnClickListener(mOnClickListener);
        iv_back.setOnClickListener(mOnClickListener);
    }

}
