/*
 * Feeds a list view with one row per saved forum, and each row's controls open, edit, delete or
 * comment on that forum. Rows are read from the list passed to the constructor, and a confirmed
 * delete refills that same list from the database through ForumDao. Opening and editing replace
 * the content of main_layout on the MainActivity's support fragment manager, both under back stack
 * name "CFF". The comment control first checks the last comment time stored for the forum's start
 * URL.
 */
package com.evvofen.v.forumtalker.c;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.MainFragment;
import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.dialogs.ReportDialog;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.post.ForumEditFragment;

import java.util.List;

public class ForumAdapter extends BaseAdapter {
    /**
     * The list is held by reference and not copied; deleteForum clears and refills it in place, so
     * any other holder of the same list sees the change.
     */
    private List<ForumItem> items;
    /**
     * Must be a MainActivity at run time, since the row click handlers cast it to reach
     * selectForum and the support fragment manager.
     */
    private Activity activity;
    private ForumDao store;

    public ForumAdapter(Activity activity, List<ForumItem> items) {
        this.items = items;
        this.activity = activity;
        // ForumDao keeps its helper and database in static fields, so only the helper given by the
        // first ForumDao ever built opens the database; later helpers built here go unused.
        this.store = new ForumDao(new ForumDatabaseHelper(this.activity));
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ForumItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift after a delete; the database _id is read
        // from the item itself when needed.
        return position;
    }

    /**
     * Nothing is deleted until the user confirms. On yes, the row is removed by database id and
     * the whole list is reloaded from the forums table instead of removing one element, so the
     * order follows what getForums returns.
     */
    private void deleteForum(final int forumId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getString(R.string.are_you_sure));
        builder.setPositiveButton(this.activity.getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ForumAdapter.this.store.deleteForum(forumId);
                ForumAdapter.this.items.clear();
                ForumAdapter.this.items.addAll(ForumAdapter.this.store.getForums());
                // Without this the list view would keep showing the deleted row.
                ForumAdapter.this.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(this.activity.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so every text and listener below is set again on each
        // call, and the listeners capture this call's position.
        if(convertView == null) {
            convertView = LayoutInflater.from(this.activity).inflate(R.layout.choice_forum_item, parent, false);
        }
        ((TextView)convertView.findViewById(R.id.choice_forum_item_name)).setText(this.items.get(position).getName());
        ((TextView)convertView.findViewById(R.id.choice_forum_item_link)).setText(this.items.get(position).getStartUrl());
        ((TextView)convertView.findViewById(R.id.choice_forum_engine_name)).setText(this.activity.getResources().getTextArray(R.array.forum_type_name)[this.items.get(position).getType()]);
        convertView.findViewById(R.id.choice_forum_item_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ForumAdapter.this.activity).edit();
                // Stores the chosen forum's theme string in the default shared preferences under
                // "THEME"; apply writes it asynchronously.
                editor.putString("THEME", ForumAdapter.this.items.get(position).getTheme());
                editor.apply();
                // Only a theme containing "dark" changes the current activity's theme and
                // background here; any other theme leaves them as they are.
                if(ForumAdapter.this.items.get(position).getTheme().contains("dark")) {
                    ForumAdapter.this.activity.setTheme(R.style.DarkAppTheme);
                    ForumAdapter.this.activity.findViewById(R.id.main_layout).setBackgroundResource(R.color.main_dark_background);
                }

                ((MainActivity)ForumAdapter.this.activity).selectForum(ForumAdapter.this.items.get(position));
                // selectForum runs before MainFragment replaces the forum list, so the activity
                // already holds the chosen forum when the transaction commits.
                FragmentTransaction transaction = ((MainActivity)ForumAdapter.this.activity).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout, new MainFragment(), "MF");
                // Pressing back pops this transaction and returns to the forum list.
                transaction.addToBackStack("CFF");
                transaction.commit();
            }
        });
        convertView.findViewById(R.id.choice_forum_item_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                Bundle arguments = new Bundle();
                // The edit screen receives the forum as a Parcelable under "FORUM_ITEM".
                arguments.putParcelable("FORUM_ITEM", ForumAdapter.this.items.get(position));
                Fragment fragment = new ForumEditFragment();
                fragment.setArguments(arguments);
                FragmentTransaction transaction = ((MainActivity)ForumAdapter.this.activity).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout, fragment, "AFF");
                transaction.addToBackStack("CFF");
                transaction.commit();
            }
        });
        convertView.findViewById(R.id.choice_forum_item_remove).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // Passes the database id, not the list position, because deleteForum matches rows
                // by _id.
                ForumAdapter.this.deleteForum(ForumAdapter.this.items.get(position).getId());
            }
        });
        convertView.findViewById(R.id.choice_forum_item_comment).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View clicked) {
                // A new comment is allowed only 10 minutes after the last one
                long lastCommentTime = ForumAdapter.this.store.getCommentTime(ForumAdapter.this.items.get(position).getStartUrl());
                // getCommentTime returns 0 when no comment was ever saved for the start URL, so
                // remaining is negative and the dialog opens at once. Example: last comment at t
                // and now t + 240000 ms gives remaining 360000 ms, and the toast shows 6.
                long remaining = lastCommentTime + 600000L - System.currentTimeMillis();
                if(remaining <= 0L) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable("FORUM_ITEM", ForumAdapter.this.items.get(position));
                    DialogFragment dialog = new ReportDialog();
                    dialog.setArguments(arguments);
                    // ReportDialog is a platform DialogFragment, so it is shown through the
                    // activity's platform fragment manager rather than the support one used for
                    // the other screens.
                    dialog.show(ForumAdapter.this.activity.getFragmentManager(), "RDF");
                }
                else {
                    // Minutes are truncated, so 59999 ms remaining shows 0.
                    Toast.makeText(ForumAdapter.this.activity, ForumAdapter.this.activity.getString(R.string.wait) + remaining / 60000L, Toast.LENGTH_SHORT).show();
                }
            }
        });
        return convertView;
    }
}
