package com.evvofen.v.forumtalker;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.ads.AdBanner;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.dialogs.RateDialog;
import com.evvofen.v.forumtalker.dialogs.SearchDialogFragment;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.HistoryEntry;
import com.evvofen.v.forumtalker.parser.SiteProfile;
import com.evvofen.forumtalker.parser.ForumClient;
import com.evvofen.v.forumtalker.post.AuthorizationFragment;
import com.evvofen.forumtalker.render.PageLoader;
import com.evvofen.v.forumtalker.setting.SettingsActivity;
import com.evvofen.forumtalker.views.SwipeTouchListener;
import com.evvofen.forumtalker.views.YaWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * Класс основной активити - фрагмента, основной окно с веб отображением страниц форума.
 */
public class MainFragment extends Fragment {


    private YaWebView webView;
    private MainActivity mainActivity;

    private boolean navigatingBack;
    private SiteProfile siteProfile;
    private TextView userNameView;
    private ActionBar actionBar;
    private PageLoader pageLoader;
    private TextView titleView;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerList;
    private List<String> viewNames;
    private View rootView;
    private boolean hideHeader;
    private SharedPreferences preferences;
    private Activity activity;
    private AdBanner adController;

    /**
     * показ баннера
     */
    private void updateAds() {
        long showAdTime = System.currentTimeMillis() - preferences.getLong("YAD_CURRENT", 0);
        AdBanner adWeb = adController;

        // 3,600,000 ms is one hour since the time stored under YAD_CURRENT. With no stored value
        // the default 0 makes the gap huge, so the banner loads.
        if (showAdTime > 3600000) {//если прошло больше часа
            if (adWeb == null) {
                // The banner is created once and reused until it is destroyed.
                adWeb = new AdBanner(activity, "6;");
                adController = adWeb;
            }
            if (!adWeb.isLoaded()) {
                adWeb.load();
            }
        } else {
            // Within the hour an already loaded banner is only paused, and no new one is created.
            if (adWeb != null && adWeb.isLoaded()) {
                adWeb.pause();
            }
        }
    }

    /**
     * Метод установки слушателя нажатия на имя пользователя в правом верхнем углу
     */
    private void setupLoginButton() {
        userNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CurrentForum.getCookie() != null && !CurrentForum.getCookie().isEmpty()) {
                    mainActivity.showProgress();
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String profileHref = ForumClient.fetchPage(CurrentForum.getStartUrl())
                                        .select(".user-name a[href~=member]")
                                        .attr("href");

                                if (!profileHref.isEmpty()) {
                                    // A scheme-relative link such as "//host/path" gets "http:"
                                    // added in front.
                                    if (profileHref.startsWith("//")) {
                                        profileHref = "http:" + profileHref;
                                    }
                                    //сохраняем в стек
                                    AppGlobals.getStacks()
                                            .get(AppGlobals.getSectionIndex())
                                            .push(new HistoryEntry(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(),
                                                    webView.getScrollY(), AppGlobals.getTitle()));
                                    AppGlobals.setBaseUrl(profileHref);
                                    AppGlobals.setScrollY(0);
                                    loadPage(profileHref);
                                } else {
                                    mainActivity.dismissProgress();
                                    showToast(getString(R.string.page_unavailable));
                                }
                            } catch (Exception e) {
                                // A failed fetch, like a missing profile link, ends the progress
                                // with the page-unavailable toast.
                                mainActivity.dismissProgress();
                                showToast(getString(R.string.page_unavailable));
                                Log.d("MyLogs", "MF e: " + e.getMessage());
                            }
                        }
                    })).start();
                } else {
                    Toast.makeText(mainActivity, getResources().getString(R.string.session_expired), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    /**
     * Меняем активную страницу.
     *
     * @param position номер вкладки.
     */
    private void selectView(int position) {
        if (AppGlobals.getSectionIndex() != position) {//если тот же раздел не выводим
            mainActivity.showProgress();
            // Section index -1 means no section was open yet, so there is nothing to save.
            if (AppGlobals.getSectionIndex() != -1) {
                //сохраняем в стек
                AppGlobals.getStacks()
                        .get(AppGlobals.getSectionIndex())
                        .push(new HistoryEntry(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(),
                                webView.getScrollY(), AppGlobals.getTitle()));
            }
            AppGlobals.setSectionIndex(position);
            // A null title makes updateTitle show the section name.
            AppGlobals.setTitle(null);

            // A saved page is redrawn from its stored HTML, with no request.
            if (!AppGlobals.getStacks().get(position).isEmpty()) {//если в стеке что-то есть
                navigatingBack = true;
                HistoryEntry entry = AppGlobals.getStacks().get(position).pop();
                AppGlobals.setBaseUrl(entry.getBaseUrl());
                AppGlobals.setPageHtml(entry.getHtml());
                AppGlobals.setScrollY(entry.getScrollY());
                AppGlobals.setTitle(entry.getTitle());
                updateTitle();
                webView.loadDataWithBaseURL(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(),
                        "text/html", "UTF-8", null);
            } else {
                AppGlobals.setScrollY(0);
                // Only positions 0 to 5 have a start address. Any other position keeps the
                // previous base URL.
                switch (position) {
                    case 0:
                        AppGlobals.setBaseUrl(CurrentForum.getStartUrl());
                        break;
                    case 1:
                        AppGlobals.setBaseUrl(CurrentForum.getBaseUrl() + siteProfile.getSubscriptionsPath());
                        break;
                    case 2:
                        AppGlobals.setBaseUrl(CurrentForum.getBaseUrl());
                        break;
                    case 3:
                        AppGlobals.setBaseUrl("https://inkubator.yaplakal.com/");
                        break;
                    case 4:
                        AppGlobals.setBaseUrl("https://www.yaplakal.com/act/Search/CODE/getactive/");
                        break;
                    case 5:
                        AppGlobals.setBaseUrl("https://alpha.yaplakal.com/mail/inbox/");
                }
                loadPage(AppGlobals.getBaseUrl());
            }
            drawerList.setItemChecked(position, true);
            drawerList.setSelection(position);
            drawerLayout.closeDrawer(drawerList);
        }
    }

    private void showToast(final String message) {
        // Posting through the root view lets this be called from loader threads.
        rootView.post(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void reloadPage() {
        if (webView != null) {
            // The current scroll position is stored before reloading.
            AppGlobals.setScrollY(webView.getScrollY());
            mainActivity.showProgress();
            loadPage(AppGlobals.getBaseUrl());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared so that a later updateAds builds a new banner.
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {

        // The view is built once per fragment instance. Later calls reuse it and only refresh the
        // user name.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.main_fragment, container, false);
            setHasOptionsMenu(true);
            navigatingBack = false;

            userNameView = new TextView(mainActivity);
            userNameView.setTextSize(16);

            Toolbar toolbar = rootView.findViewById(R.id.toolbar);
            mainActivity.setToolbar(toolbar);
            actionBar = mainActivity.getActionBarInstance();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.logo);//заголовок

                actionBar.getCustomView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Stack<HistoryEntry> currentStack = AppGlobals.getStacks().get(AppGlobals.getSectionIndex());
                        if (!currentStack.isEmpty()) {
                            mainActivity.showProgress();
                            // The bottom entry of the stack is the first page left in this
                            // section. Clearing the stack returns to it in one step.
                            HistoryEntry entry = currentStack.get(0);
                            currentStack.clear();
                            AppGlobals.setBaseUrl(entry.getBaseUrl());
                            AppGlobals.setPageHtml(entry.getHtml());
                            AppGlobals.setScrollY(entry.getScrollY());
                            AppGlobals.setTitle(entry.getTitle());
                            updateTitle();
                            webView.loadDataWithBaseURL(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), "text/html", "UTF-8", null);
                        }
                    }
                });
            }

            titleView = rootView.findViewById(R.id.title_name);
            webView = rootView.findViewById(R.id.webView);

            // A missing key means the header is not hidden.
            hideHeader = !preferences.contains("IS_HEAD_HIDE") ? false
                    : preferences.getBoolean("IS_HEAD_HIDE", false);

            webView.setOnTouchListener(new SwipeTouchListener(mainActivity) {
                @Override
                public boolean onSwipeUp() {
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        if (hideHeader) {
                            titleView.setHeight(0);
                        }
                    }
                    return false;
                }

                @Override
                public boolean onSwipeDown() {
                    if (actionBar.isShowing()) return false;
                    actionBar.show();
                    if (hideHeader) {
                        // A non-zero height is restored only when the header may be hidden.
                        // Otherwise it was never set to zero.
                        titleView.setHeight(titleView.getLineHeight() + 19);
                    }
                    return false;
                }

            });

            drawerLayout = rootView.findViewById(R.id.drawer_layout);
            drawerToggle = new ActionBarDrawerToggle(mainActivity, drawerLayout, toolbar, R.string.open, R.string.close);
            drawerLayout.addDrawerListener(drawerToggle);

            // Type-eleven forums use their own section list. The same flag also enables the login
            // button and the default section preference.
            viewNames = !CurrentForum.isTypeEleven()
                    ? Arrays.asList(getResources().getStringArray(R.array.views_array))
                    : Arrays.asList(getResources().getStringArray(R.array.ipsic_views_array));

            if (CurrentForum.isTypeEleven()) {
                setupLoginButton();
            }

            drawerList = rootView.findViewById(R.id.left_drawer);

            drawerList.setAdapter(new ArrayAdapter<>(mainActivity,
                    R.layout.drawer_list_item, viewNames));
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectView(position);
                }
            });

            drawerToggle.syncState();

            // selectView, goBack and loadPage index the stacks by section index, so there must be
            // at least one stack per drawer entry. If the list is missing or too short, it is
            // replaced by a new list with one empty stack per entry, and any earlier history is
            // dropped.
            if (AppGlobals.getStacks() == null || AppGlobals.getStacks().size() < viewNames.size()) {//дополняем стеки
                AppGlobals.setStacks(new ArrayList<Stack<HistoryEntry>>());
                for (int i = AppGlobals.getStacks().size(); i < viewNames.size(); i++) {
                    AppGlobals.getStacks().add(new Stack<HistoryEntry>());
                }
            }

            if (!preferences.contains("IS_VOTED")) {//не голосовал
                if (preferences.contains("DAY_INSTALLATION")) {//если дата уже существует
                    long currentDate = preferences.getLong("DAY_INSTALLATION", 0);
                    // The dialog appears on every fresh view creation after that moment until
                    // IS_VOTED is stored.
                    if (currentDate < System.currentTimeMillis()) {//если прошло три дня после первой установки
                        RateDialog rateDialog = new RateDialog();
                        rateDialog.show(getFragmentManager(), "RDF");
                    }
                } else {
                    SharedPreferences.Editor writer = preferences.edit();
                    // The stored value is the install time plus three days, so the check above
                    // only compares it with now. 3 * 24 * 60 * 60 * 1000 = 259,200,000 ms, which
                    // still fits in an int before widening to long.
                    writer.putLong("DAY_INSTALLATION", System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000);
                    writer.apply();
                }
            }

            // Each part of the cookie string is set separately. Splitting on ";" leaves any
            // leading space in the parts after the first.
            CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            String[] cookies = CurrentForum.getCookie().split(";");
            for (String cookie : cookies) {
                String baseUrl = CurrentForum.getBaseUrl().replaceAll("http(s?)://(www?)", "");
                cookieManager.setCookie(baseUrl, cookie);
            }

            if (AppGlobals.getPageHtml() == null) {//приложение запущено в первый раз
                // A null page HTML means no page has been loaded since the global state was reset.
                // Section index -1 makes selectView neither skip the section nor push an empty history
                // entry.
                AppGlobals.setSectionIndex(-1);
                // TITLE_DEFAULT must hold an integer string. Any other value throws here.
                selectView(CurrentForum.isTypeEleven() ? Integer.parseInt(preferences.getString("TITLE_DEFAULT", "0")) : 0);
            } else {
                // The section index can point past a shorter drawer list, so it falls back to the first
                // section.
                if (AppGlobals.getSectionIndex() >= viewNames.size()) {
                    AppGlobals.setSectionIndex(0);
                }
                drawerList.setItemChecked(AppGlobals.getSectionIndex(), true);
                drawerList.setSelection(AppGlobals.getSectionIndex());
                webView.loadDataWithBaseURL(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), "text/html", "UTF-8", null);
                updateTitle();
            }
        }

        updateUserName();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_login).setActionView(userNameView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Обработка нажатий на кнопки ActionBar
        // Метод вызывается с разными пунктами Меню. В них можно определить номер пункта и выполнить
        // соответствующее действие.
        int id = item.getItemId();

        // The drawer toggle gets the first chance to handle the item.
        if (drawerToggle.onOptionsItemSelected(item)) return true;

        // А здесь мы будем обрабатывать нажатия иконок на ActionBar
        switch (id) {

            case R.id.action_settings:
                Intent intent = new Intent(mainActivity, SettingsActivity.class);
                startActivityForResult(intent, 1);
                return true;
            case R.id.action_search:
                SearchDialogFragment searchDialogFragment = new SearchDialogFragment();
                searchDialogFragment.show(getFragmentManager(), "SDF");
                return true;

            case R.id.action_update:
                reloadPage();
                return true;

            case R.id.action_authorization:
                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                AuthorizationFragment authorizationFragment = new AuthorizationFragment();
                transaction.replace(R.id.main_layout, authorizationFragment, "AF");
                transaction.addToBackStack("MF");
                transaction.commit();
                return true;
            case R.id.action_logout:
                ForumDatabaseHelper dbh = new ForumDatabaseHelper(mainActivity);
                ForumDao dao = new ForumDao(dbh);
                // Saved credentials for the current forum are cleared, and the global navigation
                // state is reset.
                dao.clearCredentials(CurrentForum.getItem());
                AppGlobals.reset();
                getFragmentManager().popBackStack();
                return true;
            case R.id.action_share:
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                // The current page address is shared, not its HTML.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, AppGlobals.getBaseUrl());
                startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        try {
            // The host must be a MainActivity. If the cast or setup fails, MainActivity is
            // scheduled to launch 100 ms later and the process exits.
            mainActivity = (MainActivity) getActivity();
            siteProfile = mainActivity.getSiteProfile();
            pageLoader = new PageLoader(siteProfile);
            preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        } catch (Exception e) {
            Intent mStartActivity = new Intent(getActivity(), MainActivity.class);
            int mPendingIntentId = 123456;
            // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code.
            PendingIntent mPendingIntent = PendingIntent.getActivity(getActivity(), mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        }
    }

    /**
     * Метод загрузки страницы из url. Загрузка в отдельном потоке. Устанавливаем заголовок,
     * в зависимости от формума и отображаем веб версию.
     *
     * @param url адрес страницы
     */
    public void loadPage(final String url) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The page HTML is passed as the data argument of loadDataWithBaseURL, and
                    // history entries keep it so a page can be shown again without a network request.
                    AppGlobals.setPageHtml(pageLoader.getPageHtml(url));
                } catch (Exception e) {
                    mainActivity.dismissProgress();
                    showToast(getString(R.string.page_unavailable));
                    // This removes the entry the caller pushed for the page on screen (the very
                    // string it holds), because that page did not change. A reload pushes none, so
                    // an earlier page's entry stays.
                    if (!AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).isEmpty()
                            && AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).peek().getHtml() == AppGlobals.getPageHtml()) {
                        AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).pop();
                    }
                    Log.d("MyLogs", "loadWebViewPage e = " + e.getMessage());
                    return;
                }
                // WebView and other views must be touched on the UI thread, so the result is
                // posted there, through the UI thread: posted from this one while the view is being
                // attached, it could be queued after the view ran its queue, and never shown.
                final Runnable showPage = new Runnable() {
                    public void run() {

                        webView.loadDataWithBaseURL(url, AppGlobals.getPageHtml(), "text/html", "UTF-8", null);
                        updateTitle();
                        if (CurrentForum.isTypeEleven()) {
                            // An empty user rank is shown as guest. Otherwise the login is
                            // shown with the rank in brackets.
                            if (CurrentForum.getUserRank().isEmpty()) {
                                userNameView.setText(getString(R.string.guest));
                            } else {
                                String name = CurrentForum.getLogin() + " (" + CurrentForum.getUserRank() + ")";
                                userNameView.setText(name);
                            }
                        }
                    }
                };
                mainActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        rootView.post(showPage);
                    }
                });
            }
        })).start();
    }

    @Override
    public void onPause() {
        // The WebView is paused together with the banner and resumed in the method below.
        webView.onPause();
        super.onPause();
        if (adController != null) adController.pause();
    }

    @Override
    public void onResume() {
        webView.onResume();
        super.onResume();
        updateAds();
    }

    /**
     * Метод для переключения флага, что мы передвигаемся по стеку. А не загрузили новую страницу.
     *
     * @param navigatingBack значение.
     */
    public void setNavigatingBack(boolean navigatingBack) {
        this.navigatingBack = navigatingBack;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The banner is rebuilt for the new configuration. Within an hour of YAD_CURRENT, no new
        // banner is created.
        if (adController != null) {
            adController.destroy();
            adController = null;
        }
        updateAds();
    }


    public YaWebView getWebView() {
        return webView;
    }

    /**
     * Метод для проверки, не идет ли в данный момент распрыгивание
     *
     * @return true идет навигация.
     */
    public boolean isNavigatingBack() {
        return navigatingBack;
    }

    /**
     * Back walks this fragment's history only while it is the screen shown.
     */
    public boolean canGoBack() {
        return isVisible();
    }

    /**
     * Метод для вывода предыдущей страницы. Достаем из стека предыдущую страницу.
     */
    public void goBack() {
        //если открыто окно выбора раздела, закрываем
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            try {
                navigatingBack = true;
                HistoryEntry entry = AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).pop();
                AppGlobals.setBaseUrl(entry.getBaseUrl());
                AppGlobals.setPageHtml(entry.getHtml());
                AppGlobals.setScrollY(entry.getScrollY());
                AppGlobals.setTitle(entry.getTitle());
                updateTitle();
                mainActivity.showProgress();
                // Stack.pop throws EmptyStackException on an empty stack. The catch below relies
                // on that to treat Back at the root of a section as leaving this screen.
                webView.loadDataWithBaseURL(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), "text/html", "UTF-8", null);
            } catch (Exception e) {//при пустом стеке сбрасываем состояние и выходим
                // The stack is empty here, so the global state is reset and the theme and
                // background are restored.
                AppGlobals.reset();
                mainActivity.setTheme(R.style.AppTheme);
                mainActivity.findViewById(R.id.main_layout).setBackgroundResource(R.color.main_background);
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Устанавливаем имя пользователя в правую часть Toolbar. Если пользователь гость - пишем Гость.
     */
    public void updateUserName() {
        String userName = CurrentForum.getLogin();
        // A null or empty login is shown as guest.
        if (userName != null && !userName.isEmpty()) {
            userNameView.setText(userName);
        } else {
            userNameView.setText(getResources().getString(R.string.guest));
        }
    }

    /**
     * метод обновления заголовка
     */
    public void updateTitle() {
        // A non-null title is shown. Otherwise the section name is used, so the section index must
        // be a valid index.
        if (AppGlobals.getTitle() != null) {
            String title = AppGlobals.getTitle();
            titleView.setText(title);
        } else {
            titleView.setText(viewNames.get(AppGlobals.getSectionIndex()));
        }
    }
}
