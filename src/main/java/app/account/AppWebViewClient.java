/*
 * Handles page-level WebView events for MainActivity. The first finished load that is same-origin
 * with pageUrl marks the page as loaded and pushes insets and keyboard state. Main-frame load
 * failures and renderer crashes are shown as error messages, and the class decides which
 * navigations the WebView may perform. The activity's webViewLoaded flag is state shared across
 * these methods: it gates the one-time setup in onPageFinished, and shouldOverrideUrlLoading uses
 * it both for the trusted-source check and to decide whether main-frame navigations are blocked.
 */
package app.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talranex.android.MainActivity;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Once webViewLoaded is true this block never runs again, so redirects, reloads or loads
        // from other origins do not repeat the inset and keyboard setup.
        if (!activity.webViewLoaded && MainActivity.isSameOrigin(url, activity.pageUrl)) {
            activity.webViewLoaded = true;
            view.requestApplyInsets();
            // The direct push runs only on API 30 and later, and only for the activity's current
            // WebView, so a replaced view cannot update the activity; getRootWindowInsets can
            // return null while the view is detached.
            if (Build.VERSION.SDK_INT >= 30 && view == activity.webView) {
                WindowInsets insets = view.getRootWindowInsets();
                if (insets != null) {
                    activity.onWebViewInsetsChanged(view, insets);
                }
            }
            activity.pushKeyboardState();
            activity.scheduleInsetsRefresh(view);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Errors for subresources and subframes are ignored; only a failed main-frame load shows
        // the message.
        if (request.isForMainFrame()) {
            activity.showErrorMessage("连接页面加载失败，请返回后重试。");
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // The crashed view is detached and destroyed, and returning true tells the WebView the app
        // handled the crash instead of letting the app process be killed.
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
        view.destroy();
        // The field is cleared only when it still points at this view, so a crash in an older view
        // cannot drop a newer WebView.
        if (activity.webView == view) {
            activity.webView = null;
        }
        activity.showErrorMessage("系统 WebView 已停止，请返回后重试。");
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String target = request.getUrl().toString();
        // Trusted only after the first same-origin load has finished and while the page currently
        // shown is still same-origin with pageUrl.
        boolean trustedSource =
            activity.webViewLoaded && MainActivity.isSameOrigin(view.getUrl(), activity.pageUrl);
        // The target must match the fixed URL exactly, so any extra path or query falls through to
        // the general rule below.
        boolean userRequestedBeian =
            trustedSource &&
            request.isForMainFrame() &&
            request.hasGesture() &&
            !request.isRedirect() &&
            "GET".equals(request.getMethod()) &&
            "https://beian.miit.gov.cn/".equals(target);
        if (userRequestedBeian) {
            try {
                Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://beian.miit.gov.cn/")
                );
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
                return true;
            } catch (RuntimeException exception) {
                // Launch failures, such as no handler being installed, still return true so the
                // WebView never loads the page itself.
                Toast.makeText(
                    activity,
                    "无法打开备案查询，请检查系统浏览器。",
                    Toast.LENGTH_LONG
                ).show();
                return true;
            }
        }
        // True blocks the load: subframe navigations are always blocked, and after the first load
        // so is every main-frame navigation; before it, a main-frame request is allowed only when
        // same-origin with pageUrl.
        return !request.isForMainFrame() ||
            activity.webViewLoaded ||
            !MainActivity.isSameOrigin(request.getUrl().toString(), activity.pageUrl);
    }
}
