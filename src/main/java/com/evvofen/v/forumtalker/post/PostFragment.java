/*
 * Lets the user compose a forum post and submits it with the form data passed in the "document"
 * argument. onCreateView builds the view once, fills the smiley table from assets and, by the
 * map's "CODE" value, shows a quote field ("07") or prefills the message ("09"). Smileys, video
 * tags and a picked image's path are added to the message or the map as the user taps, with all
 * buttons routed through one onClick switch. sendPost copies the text into the map, adds the
 * signature when enabled and submits on a background thread, then reloads the main fragment and
 * pops this one on success.
 */
package com.evvofen.v.forumtalker.post;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;
import com.evvofen.forumtalker.parser.ForumClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PostFragment extends Fragment implements View.OnClickListener {

    /**
     * smilesScroll and quoteField take turns on screen: showing the smiley panel hides the quote
     * field, and hiding the panel shows it again only for code "07".
     */
    private View rootView, smilesScroll;
    private EditText messageField, quoteField;
    private CheckBox quoteCheckBox;
    private TableLayout smilesTable;
    /**
     * Form fields sent by ForumClient.submitPost; this fragment adds "QPost", "Post" and
     * "ImagePath" keys to it.
     */
    private Map<String, String> postData;

    //region Variables initialization
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.ipsic_post_fragment, container, false);
            messageField = rootView.findViewById(R.id.text_message);
            messageField.setOnClickListener(this);
            quoteField = rootView.findViewById(R.id.quote_message);
            quoteCheckBox = rootView.findViewById(R.id.quote_checkBox);
            // A checked box disables editing the quote; sendPost then sends a single space as
            // "QPost" instead of the quote text.
            quoteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    quoteField.setEnabled(!isChecked);
                }
            });
            rootView.findViewById(R.id.send_message).setOnClickListener(this);
            rootView.findViewById(R.id.smile_button).setOnClickListener(this);
            rootView.findViewById(R.id.media_button).setOnClickListener(this);
            rootView.findViewById(R.id.image_button).setOnClickListener(this);
            smilesScroll = rootView.findViewById(R.id.smiles_scrollView);
            smilesTable = rootView.findViewById(R.id.smiles_table);
            loadSmileys();
            // The argument must hold a HashMap under "document" with a non-null "CODE"; other
            // codes leave both fields as laid out.
            postData = (HashMap<String, String>) getArguments().getSerializable("document");
            if (postData != null) {
                switch (postData.get("CODE")) {
                    case "07":
                        quoteCheckBox.setVisibility(View.VISIBLE);
                        quoteField.setText(postData.get("additional_text"));
                        quoteField.setVisibility(View.VISIBLE);
                        break;
                    case "09":
                        messageField.setText(postData.get("additional_text"));
                        break;
                }
            }
        }
        return rootView;
    }
    //endregion

    //region Image manipulation
    private void loadSmileys() {
        TableRow row = new TableRow(getActivity());
        float densityFactor = getResources().getDisplayMetrics().density;
        // 3 dp in pixels, e.g. density 2.0 gives (int) 6.4 = 6.
        int padding = (int) (3 * densityFactor + 0.4f);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The multiplier falls as density rises, keeping the product near 150 at each band:
        // density 1.0 gives 150, 1.5 gives 100 * 1.5 = 150, 2.0 gives 75 * 2 = 150, 3.0 gives 50 *
        // 3 = 150, 4.0 gives 38 * 4 = 152.
        options.inDensity = (int) (densityFactor > 1 ? densityFactor > 1.5 ? densityFactor > 2 ? densityFactor > 3 ? 38 * densityFactor : 50 * densityFactor : 75 * densityFactor : 100 * densityFactor : 150 * densityFactor);
        try {
            // Icons are laid out five per row in the order list returns the file names.
            final String[] smileFiles = getActivity().getAssets().list("ipsic/smiles");
            for (int i = 0; i < smileFiles.length; i++) {
                if ((i % 5) == 0) {
                    row = new TableRow(getActivity());
                    row.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                }
                final ImageView smileView = new ImageView(getActivity());
                smileView.setPadding(padding, padding, padding, padding);
                TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.CENTER;
                smileView.setLayoutParams(layoutParams);
                // Each stream is closed after decoding; an IOException on any file ends the loop,
                // keeping the icons added so far.
                InputStream stream = getActivity().getAssets().open("ipsic/smiles/" + smileFiles[i]);
                smileView.setImageDrawable(Drawable.createFromResourceStream(getActivity().getResources(), null, stream, smileFiles[i], options));
                stream.close();
                final int index = i;
                smileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int cursorPosition = messageField.getSelectionEnd();
                        // The file name becomes the inserted code: ".png" dropped, each "$" turned
                        // into ":" and spaces around it, e.g. "$wink$.png" inserts " :wink: "; the
                        // cursor then moves past it.
                        String smile = " " + smileFiles[index].replace(".png", "").replace("$", ":") + " ";
                        String message = messageField.getText().toString().substring(0, cursorPosition) + smile +
                                messageField.getText().toString().substring(cursorPosition);
                        messageField.setText(message);
                        messageField.setSelection(cursorPosition + smile.length());
                    }
                });
                row.addView(smileView);
                // A row joins the table with its first icon (index 0, 5, ...), so a last row of
                // fewer icons is shown too; its other icons are added to a row already in the table.
                if ((i % 5) == 0)
                    smilesTable.addView(row);
            }
        } catch (IOException e) {
            Log.d("MyLogs", "IPF e: " + e.getMessage());
        }
    }

    /**
     * Returns a builder rather than a shown dialog, so the caller calls show(); each call makes a
     * fresh input field.
     */
    private AlertDialog.Builder buildVideoDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle(getResources().getString(R.string.add_video));
        alertDialog.setMessage(getResources().getString(R.string.enter_full_url));
        final EditText inputField = new EditText(getActivity());
        inputField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        alertDialog.setView(inputField);
        alertDialog.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With empty input nothing is inserted. Otherwise the URL is wrapped in video tags
                // at the cursor, which then moves past the closing tag, e.g. cursor 4 and a
                // 20-character URL give 4 + 20 + 15 = 39.
                if (inputField.getText().length() > 0) {
                    int cursorPosition = messageField.getSelectionEnd();
                    String message = messageField.getText().toString().substring(0, cursorPosition) + "[video]" +
                            inputField.getText() + "[/video]" + messageField.getText().toString().substring(cursorPosition);
                    messageField.setText(message);
                    messageField.setSelection(cursorPosition + inputField.getText().length() + "[video][/video]".length());
                    dialog.cancel();
                }
            }
        });
        return alertDialog;
    }

    /**
     * Resolves a content Uri to a file path through the MediaStore DATA column of the first row;
     * try-with-resources closes the cursor. A missing column throws IllegalArgumentException,
     * which onActivityResult catches as a RuntimeException.
     */
    private String getPathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, projection, null, null, null);
        try (Cursor cursor = cursorLoader.loadInBackground()) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(columnIndex);
        }
    }

    private String compressImage(String imagePath){
        // Output goes to Downloads/<app name>/ with every dot of the file name replaced by
        // "_resize.", e.g. "photo.jpg" becomes "photo_resize.jpg".
        String resultPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" +
                getResources().getString(R.string.app_name) + "/" +
                imagePath.substring(imagePath.lastIndexOf("/") + 1)
                .replace(".", "_resize.");
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int maxImageSize = 500 * 1024;
            int quality = 100;
            int streamLength = maxImageSize;
            // Re-encodes as JPEG from quality 100 down in steps of 5 until the output is under 500
            // KB; the last try is quality 10. E.g. if 100 and 95 are too large and 90 fits, the 90
            // result is written. The last attempt is written even if still too large, so the
            // caller checks the size again.
            while (streamLength >= maxImageSize && quality > 5) {
                out.flush();
                out.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                streamLength = out.size();
                quality -= 5;
            }
            try (FileOutputStream fileStream = new FileOutputStream(resultPath)) {
                fileStream.write(out.toByteArray());
                fileStream.flush();
            }
            out.close();
        }
        catch(Exception e) {
            Log.d("MyLogs", "PDF = " + e.getMessage());
            return imagePath;
        }
        return resultPath;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onClick uses for the gallery pick.
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String path = getPathFromUri(data.getData());
                    File file = new File(path);
                    //check for image size
                    if (file.length() >= (500 * 1024)) {
                        path = compressImage(path);
                        file = new File(path);
                        if (file.length() >= (500 * 1024)) {
                            Toast.makeText(getActivity(), getString(R.string.file_very_large), Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    postData.put("ImagePath", path);
                }
                catch(RuntimeException e){
                    Toast.makeText(getActivity(), getString(R.string.access_denied), Toast.LENGTH_LONG).show();
                }
            }
            else
                postData.remove("ImagePath");
        }
    }
    //endregion

    //region Send post
    private void showToast(final String message) {
        // Posting to rootView shows the toast on the UI thread even when called from the send
        // thread.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendPost() {
        if (messageField.getText().length() > 0) {
            // For code "07" the quote goes as "QPost", or a single space when the box is checked.
            if (postData.get("CODE").equals("07")) {
                postData.put("QPost", quoteCheckBox.isChecked() ? " " : quoteField.getText().toString());
            }
            String message = messageField.getText().toString();
            // The signature is on by default; any existing copy is removed before one is appended,
            // so resending edited text keeps a single signature.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("IS_SIGNATURE", true)) {
                String signature = "\n\n" + getResources().getString(R.string.signature);
                message = message.replace(signature, "") + signature;
            }
            postData.put("Post", message);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A false result shows the session-expired toast; IOException or
                        // RuntimeException shows page-unavailable.
                        boolean success = new ForumClient().submitPost(postData);
                        if (success) {
                            // The reload runs on the UI thread and needs the fragment tagged "MF"
                            // to be a MainFragment; popBackStack is called from the worker thread
                            // and only schedules removal of this fragment.
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainFragment) getActivity().getSupportFragmentManager().findFragmentByTag("MF")).reloadPage();
                                }
                            });
                            getFragmentManager().popBackStack();
                        }
                        else
                            showToast(getString(R.string.session_expired));
                    } catch (IOException | RuntimeException e) {
                        showToast(getString(R.string.page_unavailable));
                    }
                }
            });
            thread.start();
        }
        else
            showToast(getResources().getString(R.string.cannot_send_empty_message));
    }
    //endregion

    //region Button click
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_button:
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 0);
                break;
            case R.id.smile_button:
                if (smilesScroll.getVisibility() == View.VISIBLE) {
                    smilesScroll.setVisibility(View.INVISIBLE);
                    if (postData.get("CODE").equals("07"))
                        quoteField.setVisibility(View.VISIBLE);
                } else {
                    // The keyboard is hidden before the panel opens; if this throws a
                    // NullPointerException, it is logged and the panel stays hidden.
                    try {
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .hideSoftInputFromWindow(v.getWindowToken(), 0);
                        quoteField.setVisibility(View.INVISIBLE);
                        smilesScroll.setVisibility(View.VISIBLE);
                    }
                    catch (NullPointerException npe) {
                        Log.d("MyLogs", "IPF e: " + npe.getMessage());
                    }
                }
                break;
            case R.id.text_message:
                // Tapping the message field closes the smiley panel so typing space is restored.
                smilesScroll.setVisibility(View.INVISIBLE);
                if (postData.get("CODE").equals("07"))
                    quoteField.setVisibility(View.VISIBLE);
                break;
            case R.id.media_button:
                AlertDialog.Builder alertDialog = buildVideoDialog();
                alertDialog.show();
                break;
            case R.id.send_message:
                sendPost();
                break;
        }
    }
    //endregion
}
