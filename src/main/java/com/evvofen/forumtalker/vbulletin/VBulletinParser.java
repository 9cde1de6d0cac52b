/*
 * Turns fetched vBulletin-style HTML pages, held as jsoup documents, into flat lists of ForumNode
 * entries for the index, forum views, topic pages, search results, subscriptions and profiles.
 * Each parse method selects one element per item with a CSS selector and reads text, attributes or
 * HTML from it. The work for each row sits in its own try, so a row missing an expected element is
 * dropped through onParseError while the other rows still parse. Page-level methods then append a
 * pagination entry through addPagination and call applyTitle on the document. Pagination and
 * scroll entries are therefore added after the item rows.
 */
package com.evvofen.forumtalker.vbulletin;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.ForumNode;
import com.evvofen.v.forumtalker.parser.PostParser;

public class VBulletinParser extends PostParser
{

	/**
	 * Each top-level li.L1 category becomes a node, and the forum rows found inside that same
	 * element become its children, so forums stay grouped under their category instead of being
	 * flattened.
	 */
	@Override
	public List<ForumNode> parseIndex(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select("li.L1");
		for (Element row : rows)
		{
			children.add(new ForumNode(1, row.select(".forumhead .forumtitle").text()));
			// The node just added is the last one in the list, so children.size() - 1 addresses
			// it.
			children.get(children.size() - 1).addChildren(parseForumRows(row));
		}

		applyTitle(doc);
		return children;
	}

	/**
	 * Takes any Element, which lets parseForumView pass a whole Document. A row without a
	 * .forumtitle link makes first() return null, and the NullPointerException skips that row.
	 */
	public List<ForumNode> parseForumRows(Element doc)
	{
		// Parse forumbits
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select(".forumbit_post");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				children.add(new ForumNode(1, resolveUrl(selectElements(rows.get(i), ".forumicon").attr("src"), "file:///android_asset/img/forum_v.4.2.png"), rows.get(i).select(".forumtitle a").first().text(), resolveUrl(rows.get(i).select(".forumtitle a").first().attr("href"), ""), selectElements(rows.get(i), ".threadtitle").text(), resolveUrl(selectElements(rows.get(i), ".threadtitle").attr("href"), ""), selectElements(rows.get(i), ".lastpostdate").text(), resolveUrl(selectElements(rows.get(i), ".forumlastpost a img").attr("src"), "file:///android_asset/img/lastpost_v.4.2.png"), selectElements(rows.get(i), "[class^=forumstats] *:nth-child(1)").text()));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}
		}

		return children;
	}

	/**
	 * Builds one pagination node from the page's pagination form and appends it to children. If
	 * the page has no such form, first() returns null, the NullPointerException is caught, and
	 * nothing is appended.
	 */
	public void addPagination(Document doc, List<ForumNode> children)
	{
		try
		{
			Element pagination=doc.select("form[method].pagination").first();
			String forumID=pagination.select("input[name=f]").val();
			String threadID=pagination.select("input[name=t]").val();
			String searchID=pagination.select("input[name=searchid]").val();
			String pageUrl, nextPageLink, prevPageLink, jumpScript;
			// A thread id takes precedence over a forum id, and a forum id over a search id. When
			// all three are empty, the URL ends in "searchid=" with no value.
			if (!threadID.isEmpty())
				pageUrl=CurrentForum.getBaseUrl() + "showthread.php?t=" + threadID;
			else if (!forumID.isEmpty())
				pageUrl=CurrentForum.getBaseUrl() + "forumdisplay.php?f=" + forumID;
			else
				pageUrl=CurrentForum.getBaseUrl() + "search.php?searchid=" + searchID;

			String pageNumbersPopup=pagination.select(".popupctrl").text();
			// The first two digit runs in the popup text become the current and last page. Text
			// such as "Page 3 of 12" gives 3 and 12, and any number that is missing stays 0.
			Matcher m=Pattern.compile("\\d+").matcher(pageNumbersPopup);
			int thisPageNumber=0, lastPageNumber=0;
			if (m.find()) thisPageNumber=Integer.parseInt(m.group());
			if (m.find()) lastPageNumber=Integer.parseInt(m.group());

			// set pages for pagination buttons
			if (thisPageNumber <= 1)
				prevPageLink=pageUrl + "&page=" + (1);
			else
				prevPageLink=pageUrl + "&page=" + (thisPageNumber - 1);

			// Both links are clamped. On page 1 the previous link stays at page 1, and on page 3
			// of 3 the next link repeats page 3.
			if (thisPageNumber >= lastPageNumber)
				nextPageLink=pageUrl + "&page=" + (thisPageNumber);
			else
				nextPageLink=pageUrl + "&page=" + (thisPageNumber + 1);
			// Builds JavaScript source text: a quoted URL prefix joined to the value of the
			// element with id input_page at the moment the script is evaluated.
			jumpScript="'" + pageUrl + "&page='" + " + (document.getElementById('input_page').value)";
			// The first page is fixed at 1. Fields are the jump script, current page, last page,
			// first page, previous link and next link.
			children.add(new ForumNode(0, jumpScript, String.valueOf(thisPageNumber), String.valueOf(lastPageNumber), String.valueOf(1), prevPageLink, nextPageLink));
		}
		catch (NullPointerException | IndexOutOfBoundsException e)
		{
			onParseError();
		}
	}

	/**
	 * Each .postbitim block becomes a post node whose content HTML is rewritten in place before it
	 * is serialized. After the posts come an optional scroll entry, optional location and
	 * last-post entries, and then pagination.
	 */
	@Override
	public List<ForumNode> parseTopicPosts(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select(".postbitim");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String postId=row.select(".postcounter").first().attr("name");
				String postNumber=row.select(".postcounter").first().text();
				String date=row.select(".date").text();
				String authorName=row.select(".username").text();
				String authorLink=resolveUrl(row.select(".username").attr("href"), "");
				String avatar=resolveUrl(selectElements(row, "a[class^=postuseravatar] img").attr("src").trim(), "");

				String stats=selectElements(row, ".userinfo_extra").text();
				Elements content=row.select(".content");

				// replace relative links
				for (Element it : content.select("[src], [href]"))
				{
					// The parsed content itself is changed, so outerHtml below picks up the
					// resolved values. An element that carries both src and href has only its src
					// rewritten.
					if (it.hasAttr("src"))
						it.attr("src", resolveUrl(it.attr("src"), ""));
					else
						it.attr("href", resolveUrl(it.attr("href"), ""));
				}
				// replace youtube videos with thumbnails
				for (Node it : content.select("iframe[src*=youtube]"))
				{
					// The regex strips everything up to "/embed/" and any query string, so
					// ".../embed/abc?rel=0" yields "abc". The id is URL-encoded before it is
					// placed inside HTML and a JavaScript string.
					String videoId=encodeVideoId(it.attr("src").replaceAll("^.*/embed/|\\?.*$", ""));
					// A DataNode's text is written out without escaping, so this markup appears as
					// raw HTML in outerHtml.
					it.replaceWith(new org.jsoup.nodes.DataNode("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + videoId + "'\">\n" + "<img width=\"100%\" " + "src=\"http://img.youtube.com/vi/" + videoId + "/mqdefault.jpg\">" + "<span style=\"padding: 10%; background: " + "url('file:///android_asset/img/youtube_video.png') no-repeat; " + "background-size:100%;\"></span>\n" + "</div></div>", ""));
				}
				// remove scripts
				for (Element it : content.select("script"))
					it.remove();

				// Serialized only after the link, video and script loops have run, so bbContent
				// contains none of the removed scripts and all of the rewritten URLs.
				String bbContent=content.outerHtml();
				children.add(new ForumNode(1, postId, postNumber, date, authorName, authorLink, avatar, stats, bbContent));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}
		}

		// The text after the last "#" of the location becomes a kind-2 node. For
		// "showthread.php?t=5#post42" this is "post42".
		if (doc.location().contains("#post"))
		{
			// Scroll to post
			String postID=doc.location().replaceAll("^.*#", "");
			children.add(new ForumNode(2, postID));
		}

		// The last post is taken from rows, not from children, so it is the last .postbitim on the
		// page even when that row's own parse failed.
		if (!CurrentForum.getCookie().isEmpty() && !rows.isEmpty())
		{
			// With a cookie set and posts on the page, add the page location and the last post's name
			children.add(new ForumNode(3, doc.location()));
			Element newPostElement=rows.get(rows.size() - 1);
			// If that post has no matching .postcounter, attr returns an empty string instead of
			// throwing, so a node with an empty name is still added.
			children.add(new ForumNode(4, newPostElement.select(".postcounter:nth-child(1)").attr("name")));
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	/**
	 * Returns an empty string if UTF-8 is reported as unsupported, which leaves the thumbnail URL
	 * without an id.
	 */
	private static String encodeVideoId(String id)
	{
		try
		{
			return URLEncoder.encode(id, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return "";
		}
	}

	/**
	 * Produces one node per .threadbit row. The title is wrapped in strong tags whenever t_new,
	 * the resolved go-to-new-post link, is non-empty.
	 */
	public List<ForumNode> parseThreadRows(Element doc)
	{
		// Parse threadrows
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select(".threadbit");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String t_status_img=resolveUrl(selectElements(row, ".threadstatus img").attr("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(row, "a[id^=thread_gotonew_]").attr("href"), "");
				// A row without a .title element makes first() return null, and the
				// NullPointerException skips the row.
				String t_title=row.select(".title").first().text();
				if (!t_new.isEmpty()) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(row.select(".title").first().attr("href"), "");
				String t_username=selectElements(row, ".username").first().text();
				String t_stats=selectElements(row, ".threadstats *").first().text();
				String t_lastpost=selectElements(row, ".threadlastpost dd").last().text() + " - " + selectElements(row, ".threadlastpost .username").last().text();
				String t_lastpostlink=resolveUrl(selectElements(row, ".lastpostdate").attr("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(row, ".lastpostdate img").attr("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(2, t_status_img, t_new, t_title, t_link, t_username, t_stats, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}
		}
		return children;
	}

	/**
	 * Rows are matched with the ~= regex operator, which searches the id, so an id such as
	 * post_123 matches.
	 */
	@Override
	public List<ForumNode> parsePostSearchResults(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		// Posts
		rows = doc.select("[id~=post_\\d+]");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String date=row.select(".postdate").text();
				// The author name comes from the username link that has a title attribute, and the
				// group from the link without one. The second field passed to ForumNode is always
				// empty.
				String authorName=row.select(".username_container a[title]").text();
				String authorLink=resolveUrl(row.select(".posttitle a").attr("href"), "");
				String authorGroup=row.select(".username_container a:not([title])").text();
				// text() flattens the post body to plain text, whereas parseTopicPosts keeps the
				// HTML.
				String content=row.select(".postrow").text();

				children.add(new ForumNode(1, date, "", authorName, authorLink, authorGroup, content));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	/**
	 * Applies the same per-row extraction as parseThreadRows to the whole document, then adds
	 * pagination and applies the title.
	 */
	@Override
	public List<ForumNode> parseTopicSearchResults(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select(".threadbit");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String t_status_img=resolveUrl(selectElements(rows.get(i), ".threadstatus img").attr("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(rows.get(i), "a[id^=thread_gotonew_]").attr("href"), "");
				String t_title=rows.get(i).select(".title").first().text();
				if (!t_new.isEmpty()) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(rows.get(i).select(".title").first().attr("href"), "");
				String t_username=selectElements(rows.get(i), ".username").first().text();
				String t_stats=selectElements(rows.get(i), ".threadstats *").first().text();
				String t_lastpost=selectElements(rows.get(i), ".threadlastpost dd").last().text() + " - " + selectElements(rows.get(i), ".threadlastpost .username").last().text();
				String t_lastpostlink=resolveUrl(selectElements(rows.get(i), ".lastpostdate").attr("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(rows.get(i), ".lastpostdate img").attr("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(2, t_status_img, t_new, t_title, t_link, t_username, t_stats, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	/**
	 * Subforum rows come before thread rows in the list, followed by one pagination node.
	 */
	@Override
	public List<ForumNode> parseForumView(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();

		children.addAll(parseForumRows(doc));
		children.addAll(parseThreadRows(doc));

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	/**
	 * Uses direct-child selectors for the status and last-post icons. The title is bolded when the
	 * status image URL contains "new", not when a go-to-new link exists, and no pagination or
	 * title handling follows.
	 */
	@Override
	public List<ForumNode> parseSubscriptions(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select(".threadbit");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String t_status_img=resolveUrl(selectElements(rows.get(i), ".threadstatus>img").attr("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(rows.get(i), "a[id^=thread_gotonew_]").attr("href"), "");
				String t_title=rows.get(i).select(".title").first().text();
				if (t_status_img.contains("new")) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(rows.get(i).select(".title").first().attr("href"), "");
				String t_username=selectElements(rows.get(i), ".username").first().text();
				// The last .username in the row is used as the last poster. In a row with only one
				// .username, this equals t_username.
				String t_lastpost=selectElements(rows.get(i), ".username").last().text();
				String t_lastpostlink=resolveUrl(selectElements(rows.get(i), ".lastpostdate").attr("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(rows.get(i), ".lastpostdate>img").attr("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(1, t_status_img, t_new, t_title, t_link, t_username, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}

		}

		return children;
	}

	/**
	 * Rows are selected by the id member_content. Post and thread counts come from #usermenu links
	 * whose href names the content type.
	 */
	@Override
	public List<ForumNode> parseProfile(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.select("#member_content");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String p_name=rows.get(i).select(".member_username").text();
				String p_avatar=resolveUrl(rows.get(i).select("#user_avatar").attr("src"), "");
				String p_posts=selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Post]").text();
				String p_posts_link=resolveUrl(selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Post]").attr("href"), "");
				String p_threads=selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Thread]").text();
				String p_threads_link=resolveUrl(selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Thread]").attr("href"), "");
				// outerHtml keeps the about-me markup, while the other fields are plain text or
				// resolved URLs.
				String p_aboutme=selectElements(rows.get(i), "#view-aboutme").outerHtml();
				children.add(new ForumNode(1, p_name, p_avatar, p_posts, p_posts_link, p_threads, p_threads_link, p_aboutme));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				onParseError();
			}

		}
		applyTitle(doc);
		return children;
	}

}
