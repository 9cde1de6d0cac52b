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

	@Override
	public List<ForumNode> parseIndex(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i("li.L1");
		for (Element row : rows)
		{
			children.add(new ForumNode(1, row.i(".forumhead .forumtitle").p()));
			children.get(children.size() - 1).addChildren(parseForumRows(row));
		}

		applyTitle(doc);
		return children;
	}

	public List<ForumNode> parseForumRows(Element doc)
	{
		// Parse forumbits
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i(".forumbit_post");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				children.add(new ForumNode(1, resolveUrl(selectElements(rows.get(i), ".forumicon").a("src"), "file:///android_asset/img/forum_v.4.2.png"), rows.get(i).i(".forumtitle a").l().J(), resolveUrl(rows.get(i).i(".forumtitle a").l().b("href"), ""), selectElements(rows.get(i), ".threadtitle").p(), resolveUrl(selectElements(rows.get(i), ".threadtitle").a("href"), ""), selectElements(rows.get(i), ".lastpostdate").p(), resolveUrl(selectElements(rows.get(i), ".forumlastpost a img").a("src"), "file:///android_asset/img/lastpost_v.4.2.png"), selectElements(rows.get(i), "[class^=forumstats] *:nth-child(1)").p()));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}
		}

		return children;
	}

	public void addPagination(Document doc, List<ForumNode> children)
	{
		try
		{
			Element pagination=doc.i("form[method].pagination").l();
			String forumID=pagination.i("input[name=f]").q();
			String threadID=pagination.i("input[name=t]").q();
			String searchID=pagination.i("input[name=searchid]").q();
			String redirectUrl, nextPageLink, prevPageLink, firstPageLink;
			if (!threadID.isEmpty())
				redirectUrl=CurrentForum.getBaseUrl() + "showthread.php?t=" + threadID;
			else if (!forumID.isEmpty())
				redirectUrl=CurrentForum.getBaseUrl() + "forumdisplay.php?f=" + forumID;
			else
				redirectUrl=CurrentForum.getBaseUrl() + "search.php?searchid=" + searchID;

			String pageNumbersPopup=pagination.i(".popupctrl").p();
			Matcher m=Pattern.compile("\\d+").matcher(pageNumbersPopup);
			int thisPageNumber=0, lastPageNumber=0;
			if (m.find()) thisPageNumber=Integer.parseInt(m.group());
			if (m.find()) lastPageNumber=Integer.parseInt(m.group());

			// set pages for pagination buttons
			if (thisPageNumber <= 1)
				prevPageLink=redirectUrl + "&page=" + (1);
			else
				prevPageLink=redirectUrl + "&page=" + (thisPageNumber - 1);

			if (thisPageNumber >= lastPageNumber)
				nextPageLink=redirectUrl + "&page=" + (thisPageNumber);
			else
				nextPageLink=redirectUrl + "&page=" + (thisPageNumber + 1);
			firstPageLink="'" + redirectUrl + "&page='" + " + (document.getElementById('input_page').value)";
			children.add(new ForumNode(0, firstPageLink, String.valueOf(thisPageNumber), String.valueOf(lastPageNumber), String.valueOf(1), prevPageLink, nextPageLink));
		}
		catch (NullPointerException | IndexOutOfBoundsException e)
		{
			init();
		}
	}

	@Override
	public List<ForumNode> parseTopics(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i(".postbitim");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String num=row.i(".postcounter").l().b("name");
				String userNum=row.i(".postcounter").l().J();
				String date=row.i(".date").p();
				String authorName=row.i(".username").p();
				String authorLink=resolveUrl(row.i(".username").a("href"), "");
				String img=resolveUrl(selectElements(row, "a[class^=postuseravatar] img").a("src").trim(), "");

				String stats=selectElements(row, ".userinfo_extra").p();
				Elements bb=row.i(".content");

				// replace relative links
				for (Element it : bb.b("[src], [href]"))
				{
					if (it.d("src"))
						it.attr("src", resolveUrl(it.b("src"), ""));
					else
						it.attr("href", resolveUrl(it.b("href"), ""));
				}
				// replace youtube videos with thumbnails
				for (Node it : bb.b("iframe[src*=youtube]"))
				{
					String id=encodeVideoId(it.b("src").replaceAll("^.*/embed/|\\?.*$", ""));
					it.e(new org.jsoup.nodes.DataNode("<br/><div style=\"display: inline-block; width: 100%;\"><div class=\"youtube_video\" onclick=\"window.location.href='https://www.youtube.com/watch?v=" + id + "'\">\n" + "<img width=\"100%\" " + "src=\"http://img.youtube.com/vi/" + id + "/mqdefault.jpg\">" + "<span style=\"padding: 10%; background: " + "url('file:///android_asset/img/youtube_video.png') no-repeat; " + "background-size:100%;\"></span>\n" + "</div></div>", ""));
				}
				// remove scripts
				for (Element it : bb.b("script"))
					it.s();

				String bbContent=bb.o();
				children.add(new ForumNode(1, num, userNum, date, authorName, authorLink, img, stats, bbContent));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}
		}

		if (doc.N().contains("#post"))
		{
			// Scroll to post
			String postID=doc.N().replaceAll("^.*#", "");
			children.add(new ForumNode(2, postID));
		}

		if (!CurrentForum.getCookie().isEmpty() && !rows.isEmpty())
		{
			// With a cookie set and posts on the page, add the page location and the last post's name
			children.add(new ForumNode(3, doc.N()));
			Element newPostElement=rows.get(rows.size() - 1);
			children.add(new ForumNode(4, newPostElement.i(".postcounter:nth-child(1)").a("name")));
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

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

	public List<ForumNode> parseThreadRows(Element doc)
	{
		// Parse threadrows
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i(".threadbit");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String t_status_img=resolveUrl(selectElements(row, ".threadstatus img").a("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(row, "a[id^=thread_gotonew_]").a("href"), "");
				String t_title=row.i(".title").l().J();
				if (!t_new.isEmpty()) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(row.i(".title").l().b("href"), "");
				String t_username=selectElements(row, ".username").l().J();
				String t_stats=selectElements(row, ".threadstats *").l().J();
				String t_lastpost=selectElements(row, ".threadlastpost dd").n().J() + " - " + selectElements(row, ".threadlastpost .username").n().J();
				String t_lastpostlink=resolveUrl(selectElements(row, ".lastpostdate").a("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(row, ".lastpostdate img").a("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(2, t_status_img, t_new, t_title, t_link, t_username, t_stats, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}
		}
		return children;
	}

	@Override
	public List<ForumNode> parsePosts(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		// Posts
		rows = doc.i("[id~=post_\\d+]");
		Element row;
		for (int i = 0; i < rows.size(); i++)
		{
			row = rows.get(i);
			try
			{
				String date=row.i(".postdate").p();
				String authorName=row.i(".username_container a[title]").p();
				String authorLink=resolveUrl(row.i(".posttitle a").a("href"), "");
				String authorGroup=row.i(".username_container a:not([title])").p();
				String content=row.i(".postrow").p();

				children.add(new ForumNode(1, date, "", authorName, authorLink, authorGroup, content));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	@Override
	public List<ForumNode> parseMembers(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i(".threadbit");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String t_status_img=resolveUrl(selectElements(rows.get(i), ".threadstatus img").a("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(rows.get(i), "a[id^=thread_gotonew_]").a("href"), "");
				String t_title=rows.get(i).i(".title").l().J();
				if (!t_new.isEmpty()) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(rows.get(i).i(".title").l().b("href"), "");
				String t_username=selectElements(rows.get(i), ".username").l().J();
				String t_stats=selectElements(rows.get(i), ".threadstats *").l().J();
				String t_lastpost=selectElements(rows.get(i), ".threadlastpost dd").n().J() + " - " + selectElements(rows.get(i), ".threadlastpost .username").n().J();
				String t_lastpostlink=resolveUrl(selectElements(rows.get(i), ".lastpostdate").a("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(rows.get(i), ".lastpostdate img").a("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(2, t_status_img, t_new, t_title, t_link, t_username, t_stats, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}
		}

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	@Override
	public List<ForumNode> parseNewPosts(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();

		children.addAll(parseForumRows(doc));
		children.addAll(parseThreadRows(doc));

		addPagination(doc, children);
		applyTitle(doc);
		return children;
	}

	@Override
	public List<ForumNode> parseFiles(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i(".threadbit");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String t_status_img=resolveUrl(selectElements(rows.get(i), ".threadstatus>img").a("src"), "file:///android_asset/img/topic_v.4.2.png");
				String t_new=resolveUrl(selectElements(rows.get(i), "a[id^=thread_gotonew_]").a("href"), "");
				String t_title=rows.get(i).i(".title").l().J();
				if (t_status_img.contains("new")) t_title="<strong>" + t_title + "</strong>";
				String t_link=resolveUrl(rows.get(i).i(".title").l().b("href"), "");
				String t_username=selectElements(rows.get(i), ".username").l().J();
				String t_lastpost=selectElements(rows.get(i), ".username").n().J();
				String t_lastpostlink=resolveUrl(selectElements(rows.get(i), ".lastpostdate").a("href"), "");
				String t_lastpostimg=resolveUrl(selectElements(rows.get(i), ".lastpostdate>img").a("src"), "file:///android_asset/img/lastpost_v.4.2.png");
				children.add(new ForumNode(1, t_status_img, t_new, t_title, t_link, t_username, t_lastpost, t_lastpostlink, t_lastpostimg));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}

		}

		return children;
	}

	@Override
	public List<ForumNode> parseProfiles(Document doc)
	{
		List<ForumNode> children=new ArrayList<ForumNode>();
		Elements rows;

		rows = doc.i("#member_content");
		for (int i = 0; i < rows.size(); i++)
		{
			try
			{
				String p_name=rows.get(i).i(".member_username").p();
				String p_avatar=resolveUrl(rows.get(i).i("#user_avatar").a("src"), "");
				String p_posts=selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Post]").p();
				String p_posts_link=resolveUrl(selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Post]").a("href"), "");
				String p_threads=selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Thread]").p();
				String p_threads_link=resolveUrl(selectElements(rows.get(i), "#usermenu a[href*=contenttype=vBForum_Thread]").a("href"), "");
				String p_aboutme=selectElements(rows.get(i), "#view-aboutme").o();
				children.add(new ForumNode(1, p_name, p_avatar, p_posts, p_posts_link, p_threads, p_threads_link, p_aboutme));
			}
			catch (NullPointerException | IndexOutOfBoundsException e)
			{
				init();
			}

		}
		applyTitle(doc);
		return children;
	}

}
