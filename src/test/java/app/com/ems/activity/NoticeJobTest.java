/*
 * Robolectric tests for the notice list and detail and the policy web pages. The list loads 10
 * notices first and more when scrolled to the end; the tests drive that scroll on the main looper,
 * then run Host.idle() before counting rows. Pages named by the screens are fetched with the app's
 * own OkHttp client to check that the server serves what the screens point at, and the locale
 * decides which policy page is loaded.
 */
package app.com.ems.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import app.com.ems.R;
import app.com.ems.api.NetworkApi;
import app.com.ems.host.Host;

import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.Test;

import java.io.IOException;
import java.time.Duration;
import java.util.Locale;

import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notices (paged, load more, detail) and the terms and privacy pages, served by the stand-in. */
public class NoticeJobTest extends ServerJobTest {

    private static String fetch(String url) throws IOException {
        // Uses the app's shared client; try-with-resources closes the response, and anything but
        // 200 fails the test.
        try (Response r = NetworkApi.client.newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, r.code());
            return r.body().string();
        }
    }

    private static void scrollToEnd(XRecyclerView list) {
        // Scrolling to the last row triggers loading the next page; idling the main looper for a
        // second lets the scroll finish before Host.idle().
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Host.idle();
    }

    @Test
    public void noticesPageLoadMoreAndOpenOne() throws Exception {
        // The server may already hold notices from other tests, so the count is read back and the
        // expectation below is capped at two pages: min(total, 20).
        for (int i = 0; i < 15; i++) Host.call("addNotice", "Notice " + i, "Text of notice " + i);
        int total = (Integer) Host.call("noticeCount");
        NoticeActivity a = start(NoticeActivity.class);
        Host.idle();
        XRecyclerView list = a.findViewById(R.id.list_notice);
        // Only the first page of 10 is shown before any scrolling.
        assertEquals(10, list.getAdapter().getItemCount());
        scrollToEnd(list);
        assertEquals(Math.min(total, 20), list.getAdapter().getItemCount());

        int last = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(last);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Scrolled to the last row first so its holder exists to be read and clicked.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(last);
        String title = ((TextView) row.itemView.findViewById(R.id.tv_notice_title)).getText().toString();
        row.itemView.performClick();
        Intent intent = next(a, NoticeDetailActivity.class);
        NoticeDetailActivity detail = start(intent);
        assertEquals(title, ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        String link = shadowOf((WebView) detail.findViewById(R.id.web_content)).getLastLoadedUrl();
        // The detail must load a page under server/notice/, and fetching it must return the same
        // title.
        assertTrue(link.startsWith(server + "/notice/"));
        assertTrue(fetch(link).contains(title));
    }

    @Test
    public void aFailedLoadMoreShowsTheErrorAndTheNextOneRetries() {
        for (int i = 0; i < 15; i++) Host.call("addNotice", "Notice " + i, "Text of notice " + i);
        NoticeActivity a = start(NoticeActivity.class);
        Host.idle();
        XRecyclerView list = a.findViewById(R.id.list_notice);
        // Only the load-more request fails; the finally block clears the status even if the scroll
        // throws.
        Host.call("setErrorStatus", "/api/notice", 500);
        try {
            scrollToEnd(list);
        } finally {
            Host.call("setErrorStatus", "/api/notice", 0);
        }
        assertEquals(str(R.string.data_error), toast());
        // The failed page adds no rows, so the count stays at the first 10.
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling back to the top and down again triggers a new load more, which must now
        // succeed.
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scrollToEnd(list);
        assertEquals(Math.min((Integer) Host.call("noticeCount"), 20), list.getAdapter().getItemCount());
    }

    @Test
    public void termsAndPrivacyLoadTheServersPages() throws Exception {
        RegistActivity regist = start(RegistActivity.class);
        int[] buttons = {R.id.btn_viewusepolicy, R.id.btn_viewprivatepolicy};
        // In the default locale the English pages with the _en suffix are expected.
        String[] pages = {"/policy_en.html", "/privacy_en.html"};
        String[] headings = {"Terms of Service", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            click(regist, buttons[i]);
            WebViewerActivity web = start(next(regist, WebViewerActivity.class));
            String url = shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl();
            assertEquals(server + pages[i], url);
            assertTrue(fetch(url).contains(headings[i]));
        }
        // Under the Korean locale the terms page has no _en suffix; the old locale is restored in
        // finally so other tests keep it.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.KOREA);
        try {
            click(regist, R.id.btn_viewusepolicy);
            WebViewerActivity web = start(next(regist, WebViewerActivity.class));
            assertEquals(server + "/policy.html", shadowOf((WebView) web.findViewById(R.id.web_content)).getLastLoadedUrl());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
