/*
 * Shows a reply box for a forum post, sends the typed text through the activity's site profile
 * storage, then reloads the main fragment's page. onCreate must run first: it caches the
 * MainActivity, the fragment tagged "MF" and the default shared preferences, and the send handler
 * reads all three. The post link comes from the argument stored under postLinkKey. The view is
 * inflated once and kept. onResume sizes the window to full width and half the screen height at
 * the top, then focuses the text field and raises the keyboard.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;

public class PostDialog extends DialogFragment
{
    /**
     * Argument key under which the link of the post being answered is passed in.
     */
    public static String postLinkKey = "PostLink";
    /**
     * Public tag string; nothing in this class reads it.
     */
    public static String fragmentTag = "PDF";
    private View contentView;
    private EditText messageField;
    private MainActivity mainActivity;
    private MainFragment mainFragment;
    private SharedPreferences preferences;
    /**
     * Holds the text being sent, so the worker thread reads the signed version built on the UI
     * thread.
     */
    private String messageBody;

    private void showToast(final String message)
    {
        contentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.post_dialog, container, false);
            final String postLink = getArguments().getString(postLinkKey);
            messageField = contentView.findViewById(R.id.post_dialog_text);

            View buttonSend = contentView.findViewById(R.id.post_dialog_send);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Emptiness is checked before the signature is added, so a blank message is
                    // refused even when signatures are on.
                    messageBody = messageField.getText().toString();
                    if (!messageBody.isEmpty()) {
                        // Progress is shown before the thread starts; only the failure branch
                        // below hides it here.
                        mainActivity.showProgress();
                        // The signature is appended unless the "IS_SIGNATURE" preference is false,
                        // and a missing preference counts as true. For example, "Hi" becomes "Hi",
                        // two newlines, then the signature string.
                        if (preferences.getBoolean("IS_SIGNATURE", true))
                            messageBody = messageBody + "\n\n" + getString(R.string.signature);

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Sending runs on its own thread. reloadPage and dismiss run only
                                // when savePage returns without throwing.
                                try {
                                    mainActivity.getSiteProfile().getStorage().postReply(postLink, messageBody);
                                    mainFragment.reloadPage();
                                    dismiss();
                                }
                                catch (Exception exception) {
                                    // On any exception the progress is hidden and a centred toast
                                    // appears. The dialog stays open with its text, so the user
                                    // can send again.
                                    mainActivity.dismissProgress();
                                    showToast(getString(R.string.page_unavailable));
                                }
                            }
                        })).start();
                    }
                    else
                        showToast(getString(R.string.cannot_send_empty_message));
                }
            });
        }
        return contentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mainActivity  = (MainActivity) getActivity();
        // The main fragment is found by its "MF" tag once per creation so the send handler can
        // reload its page.
        mainFragment  = (MainFragment) getFragmentManager().findFragmentByTag("MF");
        preferences   = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();

        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width  = dm.widthPixels;
        int height = dm.heightPixels / 2;

        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }

        // Focus and the keyboard request wait 200 ms so the window is shown first. This runs on
        // every onResume call.
        messageField.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                messageField.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(messageField, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
