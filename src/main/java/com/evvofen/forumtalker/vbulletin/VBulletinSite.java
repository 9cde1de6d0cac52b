package com.evvofen.forumtalker.vbulletin;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.parser.PageStorage;
import com.evvofen.v.forumtalker.parser.PostParser;
import com.evvofen.v.forumtalker.parser.SiteProfile;

public class VBulletinSite extends SiteProfile
{

	public VBulletinSite(PageStorage pageStorage, PostParser postParser)
	{
		super(pageStorage, postParser);
	}

	@Override
	protected void configureSelectors()
	{
		baseUrl=CurrentForum.getStartUrl();

		titleSelector="#topic-tab";

		postColorSelector="#post";

		profileUrl="privatemessage/subscribedposts/0/1";
		nameSelector="#userStatus";

		searchQuery="search?q=";

		dateSelector=".topic-list";

		attachQuery="/filedata/fetch?id";

	}

}
