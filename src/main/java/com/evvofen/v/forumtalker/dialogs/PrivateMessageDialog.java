/*
 * Builds a private-message dialog. On creation it fetches the page named by the "PAGE_LINK"
 * argument in the background and copies the mail form's hidden fields into a shared map. If the
 * form names a recipient uid, the dialog acts as a reply: recipient, subject and reply text are
 * filled in, and the first two are locked. Pressing send checks the three fields, completes the
 * map and posts it with ForumClient.sendMail on a worker thread, then dismisses at once. On
 * success the thread pops the section history, sets a base URL derived from the page link and
 * reloads the main fragment.
 */
package com.evvofen.v.forumtalker.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.evvofen.v.forumtalker.d.AppGlobals;
import com.evvofen.forumtalker.parser.ForumClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class PrivateMessageDialog extends DialogFragment
{
    /**
     * The three fields are kept as members so onResume can choose which one takes focus.
     */
    private EditText headerField;
    private EditText bodyField;
    private EditText recipientField;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(R.layout.private_message_dialog, container, false);
        // A missing argument gives an empty link rather than null.
        final String pageLink = getArguments().getString("PAGE_LINK", "");

        recipientField = layout.findViewById(R.id.private_message_recipient);
        headerField = layout.findViewById(R.id.private_message_header);
        bodyField = layout.findViewById(R.id.private_message_text);

        // Filled by onPostExecute and completed by the send handler, both on the UI thread.
        // Whether it holds a "uid[]" key tells the handler if this is a reply.
        final Map<String, String> fields = new HashMap<>();
        AsyncTask<String, Void, Document> task = new AsyncTask<String, Void, Document>()
        {
            private String reply;

            @Override
            protected Document doInBackground(String... inputs)
            {
                try {
                    // A page whose form holds a uid[] is a reply, whose text is fetched here too.
                    Document doc = ForumClient.fetchWithLogin(pageLink);
                    // This matches the uid test in onPostExecute, so reply text is fetched only
                    // for pages that onPostExecute treats as replies.
                    if (!doc.select("form[method=post]:has(input[name=md5_key]) input[name*=uid]").val().isEmpty())
                        reply = ForumClient.getReplyText(pageLink) + "\n";
                    return doc;
                }
                catch (IOException | RuntimeException e) {
                    // A failed fetch gives no page, which onPostExecute reports.
                    return null;
                }
            }

            // Runs on the UI thread once the page is fetched, so the dialog opens without waiting.
            @Override
            protected void onPostExecute(Document doc)
            {
                // The dialog may have been closed while the page was fetched.
                if (getActivity() == null) return;
                try {
                    if (doc == null) throw new IOException("no page");
                    // Only a post form with an md5_key input is read. val() of a missing input is
                    // an empty string, so absent fields become "" instead of failing.
                    Elements form = doc.select("form[method=post]:has(input[name=md5_key])");
                    fields.put("md5_key", form.select("input[name=md5_key]").val());
                    // "action" and "save_copy" are fixed values, and mail_id is always sent empty.
                    fields.put("mail_id", "");
                    fields.put("parent", form.select("input[name=parent]").val());
                    fields.put("action", "send_mail");
                    fields.put("subject", form.select("input[name=subject]").val());
                    fields.put("uid[]", form.select("input[name*=uid]").val());
                    fields.put("save_copy", "1");

                    // A non-empty uid means a reply: recipient and subject come from the page and
                    // are locked, and the cursor goes after the fetched text.
                    if (!fields.get("uid[]").isEmpty()) {
                        String recpt = doc.select(".user-link").text();
                        recipientField.setText(recpt);
                        recipientField.setEnabled(false);

                        String subj = fields.get("subject");
                        headerField.setText(subj);
                        headerField.setEnabled(false);

                        bodyField.setText(reply);
                        bodyField.setSelection(reply.length());
                        bodyField.requestFocus();
                    } else {
                        // Without a uid the key is removed, which later tells the send handler to
                        // take recipient and subject from what the user typed.
                        fields.remove("uid[]");
                    }
                } catch (RuntimeException | IOException exception) {
                    // Any fetch or parse failure shows the session toast, and the dialog stays open.
                    Toast.makeText(getActivity(), getResources().getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                }
            }
        };
        // Starts the fetch; the dialog is shown meanwhile with empty fields.
        task.execute(pageLink);

        View buttonSend = layout.findViewById(R.id.private_message_send);
        buttonSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String recipient = recipientField.getText().toString();
                final String header    = headerField.getText().toString();
                final String body      = bodyField.getText().toString();
                // All three fields must be non-empty; in reply mode the filled-in recipient and
                // subject already satisfy this.
                if (recipient.isEmpty() || header.isEmpty() || body.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.cannot_send_empty_message, Toast.LENGTH_SHORT).show();
                    return;
                }

                // In reply mode the form's uid and subject are sent. Otherwise the typed recipient
                // goes under "to", and the typed header replaces the form's subject.
                if (!fields.containsKey("uid[]")) {
                    fields.put("to", recipient);
                    fields.put("subject", header);
                }
                fields.put("message", body);
                // The activity and main fragment are captured now because the dialog is dismissed
                // before the worker thread finishes.
                final MainActivity activity = (MainActivity) getActivity();
                activity.showProgress();
                final MainFragment mainFragment = (MainFragment) getFragmentManager().findFragmentByTag("MF");

                (new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ForumClient.sendMail(fields);

                            // After a send, the top of the current section's history stack is popped if
                            // there is one.
                            if (AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).size() > 0)
                                AppGlobals.getStacks().get(AppGlobals.getSectionIndex()).pop();

                            // Removes every run of digits followed by "/", so "mail/17/read"
                            // becomes "mail/read". The scroll position restarts at 0.
                            AppGlobals.setBaseUrl(pageLink.replaceAll("\\d+/", ""));
                            AppGlobals.setScrollY(0);
                            mainFragment.reloadPage();
                        }
                        catch (IOException exception) {
                            // The dialog is gone by now, so its activity shows the toast.
                            activity.dismissProgress();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, activity.getString(R.string.session_expired), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                })).start();

                // Dismissal happens right after the thread starts, without waiting for the send
                // result.
                dismiss();
            }
        });

        return layout;
    }

    @Override
    public void onAttach(Context context)
    {
        ((MainActivity) getActivity()).dismissProgress();
        super.onAttach(context);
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

        // An empty recipient field, as in a new message or a fetch not yet done, gets focus;
        // otherwise the body does. Focus waits 200 ms so the window is shown first.
        final View focus = recipientField.getText().toString().isEmpty() ? recipientField : bodyField;
        focus.postDelayed(new Runnable() {
            @Override
            public void run() {
                focus.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(focus, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }
}
