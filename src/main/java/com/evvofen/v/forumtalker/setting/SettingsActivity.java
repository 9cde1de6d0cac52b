/*
 * Settings screen that hosts a preference fragment, applies the dark theme before creation and
 * copies theme changes into the current forum's saved record. The activity listens for preference
 * changes from onCreate until onDestroy; a THEME change updates the CurrentForum item and writes
 * it through ForumDao. The fragment loads the preference XML, hides the title option for forums
 * that are not type eleven, and shows the ad consent status. Tapping the consent entry resets
 * consent and then ends the process.
 */
package com.evvofen.v.forumtalker.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered before super.onCreate and removed in onDestroy, so changes made in the
        // fragment reach onSharedPreferenceChanged while the screen exists.
        preferences.registerOnSharedPreferenceChangeListener(this);
        // The theme has to be set before super.onCreate to take effect; any THEME value containing
        // dark selects the dark style.
        if (preferences.getString("THEME", "light").contains("dark")) setTheme(R.style.DarkAppTheme);
        super.onCreate(savedInstanceState);
        // The fragment replaces the whole content view, so this activity shows no header list.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("THEME")) {
            ForumItem forumItem = CurrentForum.getItem();
            // Stores the new theme on the current forum item and persists it, so the choice is
            // saved with that forum.
            forumItem.setTheme(sharedPreferences.getString(key, "light_grey"));
            ForumDao forumDao = new ForumDao(new ForumDatabaseHelper(this));
            forumDao.saveForum(forumItem);
        }
    }
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.user_preferences);
            // TITLE_DEFAULT stays in the list only when the forum is type eleven.
            if (!CurrentForum.isTypeEleven()) {
                PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("main_preference_category");
                preferenceCategory.removePreference(findPreference("TITLE_DEFAULT"));
            }
            final ConsentInformation consentInformation = ConsentInformation.getInstance(getActivity());
            Preference preference = findPreference("IS_NPA");
            // Shows yes when the consent status is one of the first two enum constants by ordinal,
            // and no otherwise.
            preference.setTitle(getString(R.string.show_npa) + " - " + getString(consentInformation.getConsentStatus().ordinal() <= 1 ? R.string.yes : R.string.no));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Consent is set back to UNKNOWN before the dialog appears, so the reset holds
                    // even if the dialog is dismissed without pressing OK.
                    consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                            new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert) :
                            new AlertDialog.Builder(getActivity()))
                            .setTitle(getString(R.string.ad))
                            .setMessage(getString(R.string.need_restart))
                            .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Terminates the whole process rather than just closing this
                                    // screen, matching the restart notice in the dialog.
                                    System.exit(0);
                                }
                            })
                            .show();
                    return true;
                }
            });
        }
    }
}
