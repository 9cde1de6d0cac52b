/*
 * Lists saved forums and opens the forum editor when the add button is clicked. onCreateView
 * inflates the layout only once and keeps one list instance bound to the adapter. It reloads that
 * list from the database on every call, reads shared preferences and activates analytics. Ad
 * display follows the stored YAD_CURRENT time: onResume and configuration changes refresh the
 * banner, onPause hides it and onDestroy releases it.
 */
package com.evvofen.v.forumtalker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.c.ForumAdapter;
import com.evvofen.v.forumtalker.ads.AdBanner;
import com.evvofen.v.forumtalker.d.ForumDao;
import com.evvofen.v.forumtalker.d.ForumDatabaseHelper;
import com.evvofen.v.forumtalker.model.ForumItem;
import com.evvofen.v.forumtalker.post.ForumEditFragment;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.util.ArrayList;
import java.util.List;

public class ChoiceForumFragment extends Fragment implements View.OnClickListener {
	private View rootView;
	private FragmentManager fragmentManager;
	private Activity activity;
	private List<ForumItem> forums;
	private ForumAdapter forumAdapter;
	private AdBanner adBanner;
	private SharedPreferences prefs;

	private void refreshAds() {
		// YAD_CURRENT holds the subscription expiry written by the billing flow, and ads load once
		// more than an hour has passed since it. The default 0 shows ads. A future expiry gives a
		// negative diff and hides a loaded banner.
		long currentPurchase = prefs.getLong("YAD_CURRENT", 0);
		long diff = System.currentTimeMillis() - currentPurchase;
		if (diff > 3600000) {
			if (adBanner == null) {
				adBanner = new AdBanner(activity, "0;1;2;3;6;4;");
			}
			if (!adBanner.isLoaded()) {
				adBanner.load();
			}
		} else if (adBanner != null && adBanner.isLoaded()) {
			adBanner.hide();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(adBanner != null) {
			adBanner.destroy();
			adBanner = null;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		// rootView outlives view recreation, so the list, adapter and click listener are set up
		// once and reused by later calls.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.choice_forum_fragment, container, false);
			View choiceForumAddButton = rootView.findViewById(R.id.choice_forum_add);
			choiceForumAddButton.setOnClickListener(this);
			forums = new ArrayList<>();
			ListView listView = rootView.findViewById(R.id.listView);
			forumAdapter = new ForumAdapter(getActivity(), forums);
			listView.setAdapter(forumAdapter);
		}
		// Clearing and refilling the same list lets the existing adapter show database changes
		// made while this view was away.
		forums.clear();
		ForumDatabaseHelper forumDatabaseHelper = new ForumDatabaseHelper(getActivity());
		ForumDao forumDao = new ForumDao(forumDatabaseHelper);
		forums.addAll(forumDao.getForums());
		forumAdapter.notifyDataSetChanged();
		fragmentManager = getFragmentManager();
		// prefs is set here, and refreshAds reads it in onResume, which runs after this method.
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YANDEX_METRICA_API_KEY").build();
		YandexMetrica.activate(activity, config);
        return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (adBanner != null) {
			adBanner.hide();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		refreshAds();
	}

	@Override
	public void onClick(View v) {
		// Replaces this fragment with the editor and records the change on the back stack, so Back
		// returns to this list.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		ForumEditFragment forumEditFragment = new ForumEditFragment();
		transaction.replace(R.id.main_layout, forumEditFragment, "AFF");
		transaction.addToBackStack("CFF");
		transaction.commit();
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// After a configuration change the banner is destroyed and built again rather than reused.
		if (adBanner != null) {
			adBanner.destroy();
			adBanner = null;
		}
		refreshAds();
	}
}
