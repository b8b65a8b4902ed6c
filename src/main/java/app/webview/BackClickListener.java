/*
 * Handles a tap on the back-to-detail button by walking the WebView history backward from the
 * current entry to the nearest detail page. If none is found, it loads the detail entry page
 * instead.
 */
package app.webview;

import android.view.View;
import android.webkit.WebBackForwardList;

import com.selvobex.studio.MainActivity;

// 回退到历史中最近的详情页，没有则加载详情入口
public final class BackClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public BackClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        WebBackForwardList history = activity.webView.copyBackForwardList();
        int currentIndex = history.getCurrentIndex();
        for (int index = currentIndex - 1; index >= 0; index--) {
            String url = history.getItemAtIndex(index).getUrl();
            if (MainActivity.isDetailPage(url)) {
                // The offset is negative: with current index 5 and a detail page at 2, this calls
                // goBackOrForward(-3).
                activity.webView.goBackOrForward(index - currentIndex);
                return;
            }
        }
        // 无详情页历史：加载详情入口
        activity.webView.loadUrl("https://storefront.example/__app_android_detail__/index.html");
    }
}
