/*
 * Shows a dialog where the user picks a reason and writes text about a post, then sends both with
 * ForumClient.sendReport on a worker thread. The post link comes from the "POST_LINK" argument, so
 * the fragment must carry that argument before it is shown. The inflated view is kept in a field
 * and built only once. showToast posts through that view, so messages raised on the worker thread
 * reach the UI thread. onResume sizes the window to full screen width and half the height, pinned
 * to the top.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evvofen.v.forumtalker.R;
import com.evvofen.forumtalker.parser.ForumClient;

import java.io.IOException;

public class ComplaintDialog extends DialogFragment
{
    /**
     * Built on the first onCreateView call and returned unchanged on later ones; showToast posts
     * through it, so it must exist before any toast.
     */
    private View contentView;
    /**
     * Posting to the view moves the toast onto the UI thread, so this can be called from the
     * sending thread.
     */
    private void showToast(final String message)
    {
        contentView.post(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (contentView== null) {
            contentView = inflater.inflate(R.layout.ipsic_complaint_dialog, container, false);
            final String postLink = getArguments().getString("POST_LINK");
            final EditText messageField = contentView.findViewById(R.id.ipsic_911_dialog_text);
            final Spinner reasonSpinner = contentView.findViewById(R.id.ipsic_911_spinner);

            // The keyboard request waits 200 ms so it comes after the dialog is on screen.
            contentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(messageField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);

            View buttonSend = contentView.findViewById(R.id.ipsic_911_dialog_send);
            buttonSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // Empty text is refused with a toast and nothing is sent, but whitespace-only
                    // text counts as non-empty.
                    if (!messageField.getText().toString().isEmpty())
                    {
                        (new Thread(new Runnable() {
                                               @Override
                                               public void run()
                                               {
                                                   try {
                                                       // The reason is sent as the spinner's zero-based
                                                       // position in text form, so the third entry sends
                                                       // "2". The request runs off the UI thread because it
                                                       // does network I/O.
                                                       ForumClient.sendReport(postLink,
                                                           String.valueOf(reasonSpinner.getSelectedItemPosition()),
                                                           messageField.getText().toString());
                                                       // Dismissal happens only after sendReport returns.
                                                       // On an IOException or runtime exception the dialog
                                                       // stays open and a toast reports the page as
                                                       // unavailable.
                                                       ComplaintDialog.this.dismiss();
                                                   } catch (IOException | RuntimeException exception) {
                                                       showToast(getResources().getString(R.string.page_unavailable));
                                                   }
                                               }
                                           }
                        )).start();
                    } else {
                        showToast(getResources().getString(R.string.cannot_send_empty_message));
                    }
                }
            });
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        // Half the screen height, so on a 1080 by 1920 display the window becomes 1080 by 960.
        int height = dm.heightPixels / 2;

        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
    }
}
