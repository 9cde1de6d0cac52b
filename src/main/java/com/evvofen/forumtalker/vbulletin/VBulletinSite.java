/*
 * Passes the page storage and post parser to SiteProfile. configureSelectors then fills inherited
 * fields with CurrentForum's start URL and fixed selector and path strings.
 */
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
		// Read each time configureSelectors runs, so the value is CurrentForum's start URL at that
		// moment.
		indexUrl=CurrentForum.getStartUrl();

		forumViewSelector="#topic-tab";

		topicPageSelector="#post";

		subscriptionsPath="privatemessage/subscribedposts/0/1";
		profilePageSelector="#userStatus";

		searchUrlPart="search?q=";

		topicResultsSelector=".topic-list";

		attachUrlPart="/filedata/fetch?id";

	}

}
