/*
 * Shows a search dialog whose text and selected mode persist in the default shared preferences
 * under SEARCH_TEXT and SEARCH_TYPE (0, 1 or 2). onCreate fetches the activity, the MainFragment
 * tagged "MF" and the preferences, and onCreateView reads those preferences, so onCreate must run
 * first. In the search_on_page mode the dialog closes, and a small panel with a search button
 * keeps calling the web view's findText. In the other two modes a background thread asks the site
 * profile's storage for a results URL. On success it records the current page in the section's
 * history stack and loads the result; on failure it shows a toast.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.v.forumtalker.model.HistoryEntry;

import java.io.IOException;
import java.util.Stack;

public class SearchDialogFragment extends androidx.fragment.app.DialogFragment implements View.OnClickListener {
    private MainActivity activity;
    private EditText searchText;
    private RadioGroup resultGroup;
    private MainFragment contentFragment;
    private View rootView;
    private SharedPreferences preferences;
    /**
     * Set in onClick before the search thread starts, and read by that thread.
     */
    private int searchType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated only once and then reused, so a later onCreateView returns it with
        // its current contents and does not read the preferences again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.search_dialog, container, false);

            searchText = rootView.findViewById(R.id.text_search);
            // An empty string is the default when no text has been saved.
            searchText.setText(preferences.getString("SEARCH_TEXT", ""));

            rootView.findViewById(R.id.click_search).setOnClickListener(this);
            rootView.findViewById(R.id.click_cancel).setOnClickListener(this);

            resultGroup = rootView.findViewById(R.id.choose_result);
            // Stored codes 0, 1 and 2 select the three radio buttons. Any other value leaves the
            // group as the layout defines it.
            switch (preferences.getInt("SEARCH_TYPE", 0)) {
                case 0:
                    resultGroup.check(R.id.theme_result);
                    break;
                case 1:
                    resultGroup.check(R.id.message_result);
                    break;
                case 2:
                    resultGroup.check(R.id.search_on_page);
                    break;
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (MainActivity) getActivity();
        // The fragment tagged "MF" supplies the web view and loadPage below, so it must be present
        // when the user searches.
        contentFragment = (MainFragment) getFragmentManager().findFragmentByTag("MF");
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();

        DisplayMetrics metrics = new DisplayMetrics();
        // Runs after super.onStart, which shows the dialog. The window therefore spans the full
        // display width in pixels, wraps its content height and sits at the top centre.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;

        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.click_search:
                SharedPreferences.Editor editor = preferences.edit();
                // The text is saved on every search press, even if the search later fails.
                editor.putString("SEARCH_TEXT", searchText.getText().toString());
                // If no button is checked, the id matches no case, so SEARCH_TYPE is not written
                // and searchType keeps its previous value (0 on first use).
                int radioButtonID = resultGroup.getCheckedRadioButtonId();
                switch (radioButtonID) {
                    case R.id.theme_result:
                        searchType = 0;
                        editor.putInt("SEARCH_TYPE", searchType);
                        break;
                    case R.id.message_result:
                        searchType = 1;
                        editor.putInt("SEARCH_TYPE", searchType);
                        break;
                    case R.id.search_on_page:
                        // This mode leaves searchType unchanged and returns below, so the network
                        // search never runs for it.
                        editor.putInt("SEARCH_TYPE", 2);
                        editor.apply();
                        contentFragment.getWebView().findText(searchText.getText().toString());
                        dismiss();
                        // A separate panel dialog replaces this one and holds only a search
                        // button.
                        AlertDialog dialog = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Holo_Light_Panel)
                                .setPositiveButton(R.string.search, null).create();
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // The button's listener is replaced after showing because the
                                // listener passed to setPositiveButton would close the dialog.
                                // This one only repeats findText with the same text and keeps the
                                // panel open.
                                Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        contentFragment.getWebView().findText(searchText.getText().toString());
                                    }
                                });
                            }
                        });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling the panel clears the searching text by passing null.
                                contentFragment.getWebView().setSearchingText(null);
                            }
                        });
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.END);
                        }
                        // With bottom gravity, params.y lifts the panel off the bottom edge by the
                        // ad_medium dimension, converted to pixels and truncated to an int.
                        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                        params.y = (int) getResources().getDimension(R.dimen.ad_medium);
                        dialog.getWindow().setAttributes(params);
                        dialog.show();
                        return;
                }
                // Only the two remote modes reach this point, and the editor is applied before the
                // thread starts.
                editor.apply();
                activity.showProgress();
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Runs off the main thread. An empty result URL means nothing was
                            // found.
                            String resultsUrl = activity.getSiteProfile().getStorage().search(searchText.getText().toString(), searchType);
                            if (!resultsUrl.isEmpty()) {
                                dismiss();
                                // The current page is pushed on the history stack for the current
                                // section before the base URL is replaced, so it can be returned
                                // to. The scroll position restarts at 0 for the result.
                                Stack<HistoryEntry> stack = AppGlobals.getStacks().get(AppGlobals.getSectionIndex());
                                stack.push(new HistoryEntry(AppGlobals.getBaseUrl(), AppGlobals.getPageHtml(), AppGlobals.getScrollY(), AppGlobals.getTitle()));
                                AppGlobals.setBaseUrl(resultsUrl);
                                AppGlobals.setScrollY(0);
                                contentFragment.loadPage(resultsUrl);
                            } else {
                                activity.dismissProgress();
                                showToast(activity.getString(R.string.not_found));
                            }
                        } catch (IOException | RuntimeException ex) {
                            activity.dismissProgress();
                            showToast(activity.getString(R.string.page_unavailable));
                        }
                    }
                }).start();
                break;
            case R.id.click_cancel:
                dismiss();
                break;
        }
    }

    /**
     * Callers run on the search thread, so the toast is posted to rootView to be built and shown
     * on the main thread, centred on screen.
     */
    private void showToast(final String message) {
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
