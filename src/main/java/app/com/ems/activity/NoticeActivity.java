/*
 * Shows a paged list of notices fetched from the server and opens a detail screen for the tapped
 * one. onCreate builds the layout and loading dialog, then init wires up the list, adapter and
 * listeners and requests page 1 through getNoticeList. Each successful response appends its items
 * to the adapter and advances mPage. Scrolling to the end triggers onLoadMore, which requests the
 * next page after a 500 ms delay. When the screen is started from a push notification (the isNoti
 * extra), the push is recorded as read and back navigation goes to MainActivity.
 */
package app.com.ems.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.adapter.NoticeAdapter;
import app.com.ems.api.NetworkApi;
import app.com.ems.common.LogUtil;
import app.com.ems.common.ToastUtil;
import app.com.ems.common.Util;
import app.com.ems.common.storage.DBHelper;
import app.com.ems.common.storage.PrefHelper;
import app.com.ems.model.Notice;
import app.com.ems.model.NoticeItem;

import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.tsengvn.typekit.TypekitContextWrapper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;

public class NoticeActivity extends Activity {

    private Context mContext = null;
    private Dialog mLoadingDialog;
    private Notice mNotice;
    private NoticeAdapter mNoticeAdapter;

    /**
     * Page count reported by the server and the next page to request. Both start at 1, so init
     * asks for page 1. getNoticeList overwrites mTotalPage from total_pages and increments mPage
     * after each successful load.
     */
    private int mTotalPage = 1;
    private int mPage = 1;

    private XRecyclerView mListNotice;
    private RelativeLayout iv_back;
    private TextView tv_title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice);
        mContext = getBaseContext();

        mLoadingDialog = Util.getInstance().getLoadingPopup(this);


        // Only a launch carrying isNoti passes the pushidx extra to DBHelper.readPush and clears
        // the ems_push_check preference, and this happens before the list loads.
        if(getIntent().getBooleanExtra("isNoti",false)) {
            new DBHelper(this).readPush(getIntent().getStringExtra("pushidx"));
            PrefHelper.setPrefValueBoolean("ems_push_check", false);
        }

        init();
    }

    @Override
    protected void onDestroy() {
        if(mLoadingDialog != null) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(TypekitContextWrapper.wrap(newBase));
    }

    private void init(){

        iv_back = (RelativeLayout) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);

        tv_title.setText(R.string.label_notice);

        mListNotice = (XRecyclerView) findViewById(R.id.list_notice);
        DividerItemDecoration linearLayout_divider = new DividerItemDecoration(mContext, DividerItemDecoration.VERTICAL);
        linearLayout_divider.setDrawable(mContext.getResources().getDrawable(R.drawable.line_ddd));
        mListNotice.addItemDecoration(linearLayout_divider);
        setListView(mListNotice);
        setAdapter();
        setListListener();
        setOnClickListener();
        // The page number is sent as a string, so the first request is "1", which is also the only
        // value that shows the loading dialog.
        getNoticeList("" + mPage);
    }


    private void setListView(XRecyclerView recyclerView){

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingMoreProgressStyle(-1);
        // Pull-to-refresh is off, so only load-more at the bottom of the list drives paging.
        recyclerView.setPullRefreshEnabled(false);
    }

    private void setAdapter(){

        // The adapter is given the initial empty list held by mNotice. Later pages reach the
        // adapter through addData, even though each response replaces mNotice itself.
        mNotice = new Notice();
        ArrayList<NoticeItem> arrayList = new ArrayList<>();
        mNotice.item = arrayList;
        mNoticeAdapter = new NoticeAdapter(mContext, mNotice.item);

        mListNotice.setAdapter(mNoticeAdapter);
        mNoticeAdapter.setOnItemClickListener(new NoticeAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View v, NoticeItem data) {
                // The tapped item's link and title are the extras NoticeDetailActivity reads to
                // load and label its page.
                Intent intent = new Intent(mContext, NoticeDetailActivity.class);
                intent.putExtra("link", data.link);
                intent.putExtra("title", data.title);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }


    private void setListListener() {
        mListNotice.setLoadingListener(new XRecyclerView.LoadingListener() {
            @Override
            public void onRefresh() {
                // Refresh is disabled in setListView, so this only ends the refresh indicator
                // after 500 ms without reloading anything.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListNotice.refreshComplete();
                    }
                }, 500);
            }

            @Override
            public void onLoadMore() {
                // Both branches schedule the same request after 500 ms, and nothing is fetched
                // when mTotalPage is below mPage. mPage is read when the runnable runs, so it
                // reflects any increment made by a response that arrived in between.
                if(mTotalPage > mPage){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getNoticeList("" + mPage);
                        }
                    }, 500);
                }else if(mTotalPage == mPage){
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            getNoticeList("" + mPage);
                        }
                    }, 500);
                }
                // This runs on every call, whether or not a request was scheduled. The next
                // successful response resets mTotalPage from total_pages.
                mTotalPage++;
            }

        });
    }

    private void setOnClickListener() {

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }


    /**
     * Loads one page of notices into the list.
     */
    private void getNoticeList(final String page) {

        // The blocking dialog appears only for the first page; later pages show the list's
        // load-more footer instead.
        if (mLoadingDialog != null && page.equals("1")) {
            mLoadingDialog.show();
        }

        NetworkApi service = NetworkApi.retrofit.create(NetworkApi.class);
        // Requests the given page with "asc" and the country code from Util.
        Call<Notice> call = service.getNotice(page, "asc", Util.getInstance().getCountryCode());
        call.enqueue(new Callback<Notice>() {
            @Override
            public void onResponse(Call<Notice> call, Response<Notice> response) {
                if (response.body() == null) {
                    // An error status or an empty body: shown like a failed request.
                    onFailure(call, new HttpException(response));
                    return;
                }
                // A code of "0" marks success; any other code is reported through the message
                // field.
                if (response.body().code.equals("0")) {
                    try {
                        // If total_pages is not a number, the previous mTotalPage is kept.
                        mTotalPage = Integer.parseInt(response.body().total_pages);
                    } catch (NumberFormatException e) {
                    }
                    mNotice = response.body();

                    if (mNotice.item != null) {
                        mNoticeAdapter.addData(mNotice.item);
                    }

                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }

                    // Example: with total_pages 3 and mPage 1, load-more stays on and mPage
                    // becomes 2. At mPage 3 the two values are equal, so load-more is disabled
                    // after this page and mPage becomes 4.
                    if(mTotalPage > mPage){
                        mListNotice.loadMoreComplete();
                    }else if(mTotalPage == mPage){
                        mListNotice.loadMoreComplete();
                        mListNotice.setLoadingMoreEnabled(false);
                    }
                    mPage++;

                } else {

                    // Known numeric messages map to localized string resources; any other message
                    // text is shown as is.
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
                    } else if(response.body().message.equals("10022")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10022));

                    } else if(response.body().message.equals("10023")){
                        ToastUtil.showToast(getString(R.string.msg_respond_10023));

                    } else {
                        ToastUtil.showToast(response.body().message);
                    }

                    // Hidden on every path, including onFailure, so the dialog never stays up
                    // after a request ends; the footer ends too, so a later load-more can retry.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.hide();
                    }
                    mListNotice.loadMoreComplete();
                }
            }

            @Override
            public void onFailure(Call<Notice> call, Throwable t) {
                ToastUtil.showToast(R.string.data_error);
                t.printStackTrace();

                if (mLoadingDialog != null) {
                    mLoadingDialog.hide();
                }
                mListNotice.loadMoreComplete();
            }
        });
    }


    @Override
    public void onBackPressed() {


        // When the screen was opened from a notification, back starts MainActivity and finishes
        // this screen instead of returning to the previous one.
        if(getIntent().getBooleanExtra("isNoti",false)) {
            LogUtil.d("SEO", "backpressed:");
            Intent intent = new Intent(NoticeActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }

    }
}
