/*
 * Shows a login form for the current forum, prefilled from CurrentForum, and on Enter sends the
 * login and password to the site profile's storage on a background thread. A non-empty cookie
 * means success: login, password and cookie are written into the forum item, the item is saved
 * through ForumDao, the form is popped off the back stack and the main fragment reloads its page.
 * A null or empty cookie, or any exception, hides the progress and shows a toast instead. onCreate
 * must run before any click, since it resolves the activity, main fragment, site profile and forum
 * item that the click handler uses.
 */
package com.evvofen.v.forumtalker.post;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class AuthorizationFragment extends Fragment implements View.OnClickListener {
    /**
     * Item taken from CurrentForum in onCreate; the success branch writes the credentials and
     * cookie into it and then saves it.
     */
    private ForumItem userData;
    private SiteProfile siteProfile;
    private EditText loginEdit, passwordEdit;
    private View rootView;
    private MainFragment mainFragment;
    private MainActivity mainActivity;

    /**
     * Posting to rootView builds the toast on the UI thread even when called from the
     * authorization thread; rootView must already be inflated.
     */
    private void showToast(final String message) {
        rootView.post(new Runnable() {
            public void run() {
                //Создаём всплывающее сообщение
                Toast errorToast = Toast.makeText(getActivity(), message,
                        Toast.LENGTH_LONG);
                //Позиционируем всплывающее сообщение в центре экрана
                errorToast.setGravity(Gravity.CENTER, 0, 0);
                //Отображаем всплывающее сообщение
                errorToast.show();
            }
        });
    }

    /**
     * Hides the keyboard tied to rootView's window before popping this fragment, so it does not
     * stay open over the previous screen.
     */
    private void closeForm() {
        InputMethodManager inputManager = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated only once; when the fragment comes back from the back stack, the same
        // view with whatever was typed is returned.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.authorization_fragment, container, false);
            ((TextView)rootView.findViewById(R.id.header_text)).setText(R.string.authorization);
            loginEdit = rootView.findViewById(R.id.login_edit);
            loginEdit.setText(CurrentForum.getLogin());
            passwordEdit = rootView.findViewById(R.id.password_edit);
            passwordEdit.setText(CurrentForum.getPassword());

            rootView.findViewById(R.id.authorization_dialog_enter).setOnClickListener(this);
            rootView.findViewById(R.id.authorization_dialog_cancel).setOnClickListener(this);

        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        // Main fragment found by its "MF" tag; only the success branch uses it, to call
        // reloadPage.
        mainFragment = (MainFragment)mainActivity.getSupportFragmentManager().findFragmentByTag("MF");
        siteProfile = mainActivity.getSiteProfile();
        userData = CurrentForum.getItem();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.authorization_dialog_cancel:
                closeForm();
                break;
            case R.id.authorization_dialog_enter:
                final String login = loginEdit.getText().toString();
                final String password = passwordEdit.getText().toString();
                // Both fields are required; the check is on the raw text, so spaces alone count as
                // filled in.
                if(login.isEmpty() || password.isEmpty()) {
                    showToast(getString(R.string.enter_login_and_password));
                } else {
                    //Запустили progress
                    mainActivity.showProgress();
                    // The network call runs off the UI thread; the progress shown above is
                    // dismissed in the failure branches.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String cookie = siteProfile.getStorage().authorize(login, password);
                                // A null or empty cookie is read as rejected credentials, unlike
                                // an exception, which is reported as an unavailable page.
                                if(cookie == null || cookie.isEmpty()) {
                                    //Скрываем прогресс
                                    mainActivity.dismissProgress();
                                    showToast(getString(R.string.incorrect_login_password)); //Неверный логин или пароль
                                } else {
                                    //Сохраняем логин, пароль и куку
                                    userData.setLogin(login);
                                    userData.setPassword(password);
                                    userData.setCookie(cookie);

                                    // The item is stored with the new cookie before the form
                                    // closes and the page reloads.
                                    ForumDao dao = new ForumDao(new ForumDatabaseHelper(getActivity()));
                                    dao.saveForum(userData);

                                    closeForm();
                                    //Перезагружаем ленту
                                    mainFragment.reloadPage();
                                }
                            } catch (Exception e) {
                                // Any failure, from the network or from parsing the answer, ends
                                // here, and the message is logged under the "Mylogs" tag.
                                mainActivity.dismissProgress();
                                showToast(getString(R.string.page_unavailable));
                                Log.d("Mylogs", "AF e: " + e.getMessage());
                            }
                        }
                    }).start();
                }
                break;
        }
    }
}
