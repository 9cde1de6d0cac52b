/*
 * Customized WebView that shows forum pages and routes their navigation and page-script calls back
 * into the app. Link clicks are intercepted. Forum attachment links open an image pager. Other
 * forum links push the current page onto the section's history stack in AppGlobals and ask
 * MainFragment to load the new URL, and foreign links go to an external viewer. Page scripts call
 * the inner bridge for subscriptions, votes, posting, complaints, attachments, private mail and
 * image saving; most of these run network work on a new thread and post UI changes back with
 * post(). The activity, fragment and site profile are looked up when the view is attached to a
 * window, so every callback relies on that attach having happened first.
 */
package com.evvofen.forumtalker.views;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.HistoryEntry;
import com.evvofen.v.forumtalker.model.SearchResult;
import com.evvofen.v.forumtalker.dialogs.ComplaintDialog;
import com.evvofen.v.forumtalker.dialogs.PostDialog;
import com.evvofen.v.forumtalker.dialogs.PrivateMessageDialog;
import com.evvofen.v.forumtalker.parser.SiteProfile;
import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.v.forumtalker.post.PostFragment;
import com.evvofen.v.forumtalker.post.ImageGridFragment;
import com.evvofen.v.forumtalker.post.ImagePagerFragment;
import com.evvofen.forumtalker.render.AttachmentLoader;
import com.evvofen.forumtalker.render.CookieImageDownloader;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class YaWebView extends WebView {
    /**
     * Set in onAttachedToWindow from the view's context; it stays null if that context is not a
     * MainActivity.
     */
    private MainActivity activity;
    /**
     * The fragment tagged MF, which performs page loads and tracks whether a back navigation is in
     * progress.
     */
    private MainFragment forumFragment;
    private SharedPreferences prefs;
    private SiteProfile siteProfile;
    /**
     * The normal content layout, hidden while a custom view is shown; drawerLayout below is the
     * parent that receives the custom view on top.
     */
    private View webViewLayout;
    private ViewGroup drawerLayout;
    /**
     * True between onShowCustomView and onHideCustomView; it guards the hide path so that path
     * runs only once per show.
     */
    private boolean customViewShown;
    private FrameLayout customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Text of the current find session; null means the next findText call starts a new search
     * instead of stepping to the next match.
     */
    private String searchingText;
    /**
     * All four constructors end in initWebView, so settings and clients are installed however the
     * view is created or inflated.
     */
    public YaWebView(Context context) {
        super(context);
        initWebView();
    }
    public YaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }
    public YaWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initWebView();
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public YaWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initWebView();
    }
    private void initWebView() {
        // Preferences are read once at construction, so changing IS_IMAGE_LOAD later does not
        // affect a view that already exists.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean isImageLoad = prefs.getBoolean("IS_IMAGE_LOAD", true);
        setBackgroundColor(Color.TRANSPARENT);
        // If any call in this block throws NoSuchMethodError, the settings after it are skipped,
        // but the bridge and both clients below are still installed.
        try {
            getSettings().setLoadsImagesAutomatically(isImageLoad);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            getSettings().setAppCacheEnabled(true);
            getSettings().setBuiltInZoomControls(true);
            getSettings().setDisplayZoomControls(false);
            getSettings().setJavaScriptEnabled(true);
        } catch (NoSuchMethodError e) {
            Log.d("MyLogs", "YWV e: " + e.getMessage());
        }
        // Registers the bridge as window.WebView for page scripts; JavaScript must be enabled
        // above for scripts to reach it.
        addJavascriptInterface(new JsBridge(), "WebView");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new load hides any progress spinner unless a back navigation is under way, in
                // which case onProgressChanged clears it once loading completes.
                if (!forumFragment.isNavigatingBack()) activity.dismissProgress();
                // Before KitKat, each new page is forced to the top.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) scrollTo(0, 0);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Toast.makeText(getContext(), error.getDescription(), Toast.LENGTH_SHORT).show();
            }
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // The method always returns true, so the WebView never follows a link itself;
                // these branches decide who handles it.
                if (url.contains(CurrentForum.getBaseUrl())) {
                    // Attachment links on the current forum open in a one-item image pager instead
                    // of loading as a page.
                    if (url.contains(siteProfile.getAttachUrlPart())) {
                        ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(getContext());
                        configuration.threadPriority(3);
                        configuration.denyCacheImageMultipleSizesInMemory();
                        configuration.diskCacheFileNameGenerator(new Md5FileNameGenerator());
                        configuration.imageDownloader(new CookieImageDownloader(getContext()));
                        configuration.diskCacheSize(50 * 1024 * 1024);
                        configuration.tasksProcessingOrder(QueueProcessingType.LIFO);
                        // The image loader is a process-wide singleton, so it is configured only
                        // on first use; later calls keep whatever configuration it already has.
                        if (!ImageLoader.getInstance().isInited()) ImageLoader.getInstance().init(configuration.build());
                        Bundle bundle = new Bundle();
                        // Wraps the single URL as a result whose image list holds just that URL,
                        // with both numeric fields set to zero.
                        bundle.putParcelable("ATTACH_ITEM", new SearchResult(url, 0, 0, Collections.singletonList(url)));
                        ImagePagerFragment imagePagerFragment = new ImagePagerFragment();
                        imagePagerFragment.setArguments(bundle);
                        FragmentTransaction transaction = forumFragment.getFragmentManager().beginTransaction();
                        transaction.replace(R.id.main_layout, imagePagerFragment, "IPF");
                        // Adding the transaction to the back stack lets Back return to the forum
                        // page.
                        transaction.addToBackStack("MF");
                        transaction.commit();
                    } else {
                        // Saves the current URL, HTML, scroll offset and title on the active
                        // section's stack before switching, so the previous page can be restored
                        // from it later.
                        AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).push(
                                new HistoryEntry(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), getScrollY(), AppGlobals.getTitle()));
                        AppGlobals.setBaseUrl(url);
                        // Zeroing the saved scroll keeps onProgressChanged from reapplying an old
                        // offset to the new page.
                        AppGlobals.setScrollY(0);
                        activity.showProgress();
                        forumFragment.loadPage(url);
                    }
                } else {
                    // Links outside the current forum go to whatever app handles ACTION_VIEW for
                    // the URI; setData sets the same URI the constructor already received.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setData(Uri.parse(url));
                    getContext().startActivity(intent);
                }
                return true;
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onHideCustomView() {
                if (customViewShown) {
                    // Reverses onShowCustomView: removes the overlay and makes the normal layout
                    // visible again.
                    drawerLayout.removeView(customView);
                    webViewLayout.setVisibility(View.VISIBLE);
                    // The callback is not invoked for Chromium's own implementation
                    if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium.")) {
                        customViewCallback.onCustomViewHidden();
                    }
                    // All three fields are cleared so a stale view or callback is never reused for
                    // the next custom view.
                    customViewShown = false;
                    customView = null;
                    customViewCallback = null;
                }
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Only full completion matters here; the follow-up work is deferred 100 ms on the
                // UI thread through postDelayed.
                if (view.getProgress() == 100) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // A nonzero saved offset is reapplied; new pages set it to 0
                            // beforehand, so they stay at the top.
                            if (AppGlobals.getScrollY() != 0) scrollTo(0, AppGlobals.getScrollY());
                            activity.dismissProgress();
                            // Ends the back-navigation state that onPageStarted checks.
                            forumFragment.setNavigatingBack(false);
                        }
                    }, 100);
                }
            }
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                customViewShown = true;
                // The view is kept so that onHideCustomView can remove it later.
                customView = (FrameLayout) view;
                customViewCallback = callback;
                // INVISIBLE rather than GONE keeps the normal layout in place while the custom
                // view covers the drawer at full size.
                webViewLayout.setVisibility(View.INVISIBLE);
                drawerLayout.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }
    private void showToast(final String message) {
        // Posts to the UI thread so that bridge worker threads can show toasts.
        post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
    public void findText(String text) {
        // The first call highlights every match. Every later call, until setSearchingText(null)
        // resets the session, moves forward to the next match, even if a different text is passed.
        if (searchingText == null) {
            searchingText = text;
            // findAllAsync exists from Jelly Bean on; older systems use the blocking findAll.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                findAllAsync(text);
            } else {
                //noinspection deprecation
                findAll(text);
            }
        } else {
            findNext(true);
        }
    }
    // Maps a position within the view's height to the matching share of the scroll range
    public boolean scrollToFraction(float y) {
        // Clamps y into 0..height. Example: with height 1000 and scroll range 5000, the scrollable
        // span is 4000, so y = 250 becomes 250 / 10 * 40 = 1000, a quarter of the span.
        if (y < 0) y = 0;
        if (y > getHeight()) y = getHeight();
        double height = getHeight();
        double scrollRange = computeVerticalScrollRange() - getHeight();
        int scrollY = (int) (y / (height / 100.0) * (scrollRange / 100.0));
        setScrollY(scrollY);
        // Always reports true.
        return true;
    }
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // The fields used throughout the callbacks are filled here; a context that is not a
            // MainActivity is only logged and leaves them null.
            activity = (MainActivity) getContext();
            // findFragmentByTag returns null if no fragment tagged MF has been added yet.
            forumFragment = (MainFragment) activity.getSupportFragmentManager().findFragmentByTag("MF");
            siteProfile = activity.getSiteProfile();
            webViewLayout = activity.findViewById(R.id.webView_layout);
            drawerLayout = activity.findViewById(R.id.drawer_layout);
        } catch (ClassCastException e) {
            Log.d("MyLogs", "YWV e: " + e.getMessage());
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is reported as unhandled, so it reaches the activity instead of navigating this
            // WebView's history.
            return false;
        } else {
            // Volume paging is opt-in; when it is off, volume keys fall through to the default
            // handling.
            if (prefs.getBoolean("IS_VOLUME_SCROLL", false)) {
                if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                    // Pages up by one screen minus 30 px of overlap. For example, with height 800
                    // a scroll of 1500 becomes 730; the result is clamped at 0.
                    int scrollY = getScrollY() - getHeight() + 30;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                    setScrollY(scrollY);
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    // Example: with range 5000 and height 800 the maximum is 4200. From 3500,
                    // which is past 3400, it jumps to 4200; from 1000 it moves to 1770.
                    int maxScrollY = computeVerticalScrollRange() - getHeight();
                    if (getScrollY() > maxScrollY - getHeight()) {
                        setScrollY(maxScrollY);
                    } else {
                        setScrollY(getScrollY() + getHeight() - 30);
                    }
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Consumes the key-up of the volume keys whose key-down is handled above, so it is not
        // passed on.
        if (prefs.getBoolean("IS_VOLUME_SCROLL", false) && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN))
            return true;
        return super.onKeyUp(keyCode, event);
    }
    /**
     * Passing null ends the find session, so the next findText starts a fresh search.
     */
    public void setSearchingText(String searchingText) {
        this.searchingText = searchingText;
    }
    // Exposed to page scripts under the name "WebView"
    private class JsBridge {
        @JavascriptInterface
        public void addSubscription(final String url) {
            // Empty URLs are ignored. The confirmation toast appears before the request runs, and
            // a failure adds a page_unavailable toast.
            if (!url.isEmpty()) {
                Toast.makeText(getContext(), getResources().getString(R.string.topic_subscribe), Toast.LENGTH_SHORT).show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Storage work runs on a new thread, so the call returns to the script
                            // immediately.
                            siteProfile.getStorage().subscribe(url);
                        } catch (IOException | RuntimeException e) {
                            showToast(getResources().getString(R.string.page_unavailable));
                        }
                    }
                }).start();
            }
        }
        @JavascriptInterface
        public void changePage(String url) {
            if (!url.isEmpty()) {
                AppGlobals.setBaseUrl(url);
                AppGlobals.setScrollY(0);
                activity.showProgress();
                forumFragment.loadPage(url);
            }
        }
        @JavascriptInterface
        public void changePrivateTopic(String url) {
            if (!url.isEmpty()) {
                AppGlobals.setBaseUrl(url);
                AppGlobals.setScrollY(0);
                activity.showProgress();
                forumFragment.loadPage(url);
            }
        }
        @JavascriptInterface
        public String iPSicDoRatePost(int topicId, int postId, int rate, int voteTopic) {
            try {
                return ForumClient.votePost(String.valueOf(rate), String.valueOf(topicId), String.valueOf(postId), String.valueOf(voteTopic));
            } catch (JSONException | IOException e) {
                return "";
            }
        }
        @JavascriptInterface
        public void iPSicSendComplaint(final String url) {
            activity.showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The page is fetched first. A #REPLIER element means the form is present;
                        // without it, the user gets the session_expired toast instead of a dialog.
                        Document document = ForumClient.fetchPage(url);
                        Elements elements = document.select("#REPLIER");
                        if (!elements.isEmpty()) {
                            final ComplaintDialog complaintDialog = new ComplaintDialog();
                            Bundle bundle = new Bundle();
                            bundle.putString("POST_LINK", url);
                            complaintDialog.setArguments(bundle);
                            // Dialogs must be shown on the UI thread, hence post().
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    complaintDialog.show(forumFragment.getFragmentManager(), "CDF");
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.session_expired));
                        }
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        // The spinner is dismissed on every outcome, including failures.
                        activity.dismissProgress();
                    }
                }
            }).start();
        }
        @JavascriptInterface
        public void iPSicSendPost(final String url) {
            activity.showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Document document = ForumClient.fetchPage(url);
                        // The reply form's hidden input values are copied into the map that
                        // PostFragment receives.
                        Elements elements = document.select("#REPLIER");
                        if (!elements.isEmpty()) {
                            HashMap<String, String> map = new HashMap<>();
                            map.put("f", elements.select("[name=f]").val());
                            map.put("t", elements.select("[name=t]").val());
                            map.put("st", elements.select("[name=st]").val());
                            map.put("p", elements.select("[name=p]").val());
                            map.put("auth_key", elements.select("[name=auth_key]").val());
                            // The form field named code is stored under the key CODE.
                            map.put("CODE", elements.select("[name=code]").val());
                            map.put("act", "Post");
                            map.put("enableemo", "yes");
                            map.put("enablesig", "yes");
                            map.put("MAX_FILE_SIZE", "512000");
                            map.put("enabletag", "1");
                            map.put("additional_text", document.getElementsByTag("textarea").text());
                            // CODE 07 adds quote fields: QAuthor, QAuthorN and QDate are read from
                            // the block that holds the QAuthor input, along with an empty QPost.
                            if (map.get("CODE").equals("07")) {
                                elements = document.select(".pformright:has(input[name=QAuthor])");
                                map.put("QPost", "");
                                map.put("QAuthor", elements.select("[name=QAuthor]").val());
                                map.put("QAuthorN", elements.select("[name=QAuthorN]").val());
                                map.put("QDate", elements.select("[name=QDate]").val());
                            }
                            final PostFragment postFragment = new PostFragment();
                            Bundle bundle = new Bundle();
                            // HashMap is Serializable, which is what lets the map travel in the
                            // Bundle.
                            bundle.putSerializable("document", map);
                            postFragment.setArguments(bundle);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentTransaction transaction = forumFragment.getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.main_layout, postFragment, "CFF");
                                    transaction.addToBackStack("MF");
                                    transaction.commit();
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.session_expired));
                        }
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.dismissProgress();
                    }
                }
            }).start();
        }
        @JavascriptInterface
        public void openAttachment(final String url) {
            activity.showProgress();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // AttachmentLoader fills the result's image list starting from the URL; an
                    // empty list leads to the images_not_found toast.
                    SearchResult searchResult = new SearchResult(url);
                    try {
                        AttachmentLoader.loadNextBatch(searchResult);
                        if (!searchResult.getImageUrls().isEmpty()) {
                            // Same loader configuration as the attachment-link path: LIFO queue,
                            // 50 MB disk cache with MD5 file names, and CookieImageDownloader.
                            ImageLoaderConfiguration.Builder configuration = new ImageLoaderConfiguration.Builder(getContext());
                            configuration.threadPriority(3);
                            configuration.denyCacheImageMultipleSizesInMemory();
                            configuration.diskCacheFileNameGenerator(new Md5FileNameGenerator());
                            configuration.imageDownloader(new CookieImageDownloader(getContext()));
                            configuration.diskCacheSize(50 * 1024 * 1024);
                            configuration.tasksProcessingOrder(QueueProcessingType.LIFO);
                            ImageLoader.getInstance().init(configuration.build());
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("ATTACH_ITEM", searchResult);
                            final ImageGridFragment imageGridFragment = new ImageGridFragment();
                            imageGridFragment.setArguments(bundle);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentTransaction transaction = forumFragment.getFragmentManager().beginTransaction();
                                    transaction.replace(R.id.main_layout, imageGridFragment, "IGF");
                                    transaction.addToBackStack("MF");
                                    transaction.commit();
                                }
                            });
                        } else {
                            showToast(getResources().getString(R.string.images_not_found));
                        }
                    } catch (IOException | RuntimeException e) {
                        showToast(getResources().getString(R.string.page_unavailable));
                    } finally {
                        activity.dismissProgress();
                    }
                }
            }).start();
        }
        @JavascriptInterface
        public void openPage(String url) {
            if (!url.isEmpty()) {
                // Pushes the current page first, like a forum link click, so Back can return to
                // it.
                AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).push(
                        new HistoryEntry(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), getScrollY(), AppGlobals.getTitle()));
                AppGlobals.setBaseUrl(url);
                AppGlobals.setScrollY(0);
                activity.showProgress();
                forumFragment.loadPage(url);
            }
        }
        @JavascriptInterface
        public void removePrivateTopic(final String url) {
            if (!url.isEmpty()) {
                activity.showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits 200 ms before sending the request.
                            Thread.sleep(200L);
                            ForumClient.moveMailToTrash(url);
                            // Pops the newest history entry, but only when the active section's
                            // stack is non-empty.
                            if (AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).size() > 0)
                                AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).pop();
                            // Every run of digits followed by a slash is removed, so a URL ending
                            // in /57/ ends in / instead; that URL is then reloaded.
                            AppGlobals.setBaseUrl(url.replaceAll("\\d+/", ""));
                            AppGlobals.setScrollY(0);
                            // On success the spinner is left for the reload; only the failure path
                            // dismisses it here.
                            forumFragment.reloadPage();
                        } catch (InterruptedException | RuntimeException | IOException e) {
                            Log.d("MyLogs", "removePrivateTopic.Thread e: " + e.getMessage());
                            activity.dismissProgress();
                            showToast(getResources().getString(R.string.page_unavailable));
                        }
                    }
                }).start();
            }
        }
        @JavascriptInterface
        public void removeSubscription(final String url) {
            if (!url.isEmpty()) {
                activity.showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            siteProfile.getStorage().unsubscribe(url);
                            // As with removePrivateTopic, the spinner is dismissed here only on
                            // failure.
                            forumFragment.reloadPage();
                        } catch (IOException | RuntimeException e) {
                            activity.dismissProgress();
                            showToast(getResources().getString(R.string.page_unavailable));
                        }
                    }
                }).start();
            }
        }
        @JavascriptInterface
        public void replyPrivateMessage(final String url) {
            if (!url.isEmpty()) {
                activity.showProgress();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Waits 200 ms, then shows the reply dialog on the UI thread with the
                            // page link under PAGE_LINK.
                            Thread.sleep(200L);
                            Bundle bundle = new Bundle();
                            bundle.putString("PAGE_LINK", url);
                            final PrivateMessageDialog privateMessageDialog = new PrivateMessageDialog();
                            privateMessageDialog.setArguments(bundle);
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    privateMessageDialog.show(activity.getSupportFragmentManager(), "PRIVATE_MESSAGE_DIALOG");
                                }
                            });
                        } catch (InterruptedException | RuntimeException e) {
                            Log.d("MyLogs", "replyPrivateMessage.Thread e: " + e.getMessage());
                        }
                    }
                }).start();
            }
        }
        @JavascriptInterface
        public void saveImage(String url) {
            // From Android M the storage permission is requested at run time. A tap without it
            // only asks, and the download happens on a later tap once permission is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
            } else {
                // The file name is the last path segment, so a URL ending in /abc.jpg saves as
                // abc.jpg under Downloads, in a folder named after the app.
                String fileName = url.substring(url.lastIndexOf("/") + 1);
                DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                // The /pics_preview/ path segment is swapped for /pics_original/ before
                // downloading.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.replace("/pics_preview/", "/pics_original/")));
                request.allowScanningByMediaScanner();
                request.setTitle(fileName);
                request.setDescription(fileName);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        getResources().getString(R.string.app_name) + "/" + fileName);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                downloadManager.enqueue(request);
                Toast.makeText(getContext(), getResources().getString(R.string.image_loading), Toast.LENGTH_SHORT).show();
            }
        }
        @JavascriptInterface
        public void sendPost(String url) {
            if (!url.isEmpty()) {
                PostDialog postDialog = new PostDialog();
                Bundle bundle = new Bundle();
                bundle.putString(PostDialog.postLinkKey, url);
                postDialog.setArguments(bundle);
                // Shown directly rather than from a worker thread; the dialog receives the link
                // under postLinkKey.
                postDialog.show(activity.getSupportFragmentManager(), PostDialog.fragmentTag);
            }
        }
        @JavascriptInterface
        public void shareImage(String url) {
            // Shares the image link as plain text, not the image file, after the same
            // preview-to-original swap.
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, url.replace("/pics_preview/", "/pics_original/"));
            getContext().startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
        }
    }
}
