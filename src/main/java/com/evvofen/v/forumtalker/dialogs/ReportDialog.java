/*
 * Lets the user write a comment about a forum and shows how many of 200 characters remain. On send
 * it writes the comment to Firebase Realtime Database and saves it locally through ForumDao. The
 * forum comes from the parcelable "FORUM_ITEM" argument, and fixed placeholder link and type are
 * used when it is absent. The view is built once and kept, and the text field starts with whatever
 * the repository returns for the link. onResume sizes the window to the screen width minus 20
 * pixels and half the height, at the top.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.google.firebase.database.FirebaseDatabase;

public class ReportDialog extends DialogFragment {

    /**
     * Forum type name with whitespace and dots removed, used as a path segment under "comments".
     */
    private String       forumType;
    private String       forumLink;
    private View         rootView;
    private TextView     symbolsCounter;

    private EditText     reportField;
    private EditText     emailField;
    /**
     * Local comment store, read and written with the forum link as the key.
     */
    private ForumDao reportRepository;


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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.dialog_report, container, false);
            reportRepository = new ForumDao(new ForumDatabaseHelper(getActivity()));

            ForumItem item = getArguments().getParcelable("FORUM_ITEM");
            if (item != null)  {
                forumLink = item.getStartUrl();
                String[] forumTypeNames = getResources().getStringArray(R.array.forum_type_name);
                // The item's type is an index into the forum_type_name array. Whitespace and dots
                // are stripped because a Firebase key may not contain "."; for example "Some
                // Forum." becomes "SomeForum".
                forumType = forumTypeNames[item.getType()].replaceAll("\\s|\\.", "");
            } else {
                forumLink = "http://empty.url";
                forumType = "eRr";
            }

            reportField     = rootView.findViewById(R.id.report_edit_text);
            symbolsCounter  = rootView.findViewById(R.id.report_left_symbols);
            emailField      = rootView.findViewById(R.id.report_edittext_email);

            reportField.setText(reportRepository.getComment(forumLink));

            reportField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // Shows 200 minus the current length, so 150 characters show 50.
                    symbolsCounter.setText(String.valueOf(200 - reportField.length()));
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // Sets the counter once for the preloaded text, since the watcher fires only on later
            // edits.
            symbolsCounter.setText(String.valueOf(200 - reportField.length()));

            rootView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(reportField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);

            rootView.findViewById(R.id.report_send_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty text gets a centred toast and the dialog stays open. Otherwise the
                    // value is written under comments, then the type, then the current time in
                    // milliseconds. The value is the link, the comment and the email joined by
                    // semicolons, as in "link;text;mail".
                    if (reportField.getText().length() > 0) {
                        // The Object cast selects the value-writing overload, not the String one
                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child("comments")
                                .child(forumType)
                                .child(String.valueOf(System.currentTimeMillis()))
                                .setValue(forumLink + ";" + reportField.getText() + ";" + emailField.getText());

                        // A second currentTimeMillis call is made, so the saved time can differ
                        // slightly from the Firebase key. setValue is not awaited, so the toast
                        // and dismissal follow at once.
                        reportRepository.saveComment(forumLink, System.currentTimeMillis(), reportField.getText().toString());
                        showToast(getString(R.string.report_sent));
                        dismiss();
                    } else {
                        showToast(getString(R.string.cannot_send_empty_message));
                    }
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width is 20 pixels less than the screen, for example 1060 on a display 1080 pixels wide.
        int width  = dm.widthPixels - 20;
        int height = dm.heightPixels / 2;

        Dialog dialog = this.getDialog();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(width, height);
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
    }
}
