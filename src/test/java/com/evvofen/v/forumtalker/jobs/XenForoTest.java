package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.d.AppGlobals;

import org.jsoup.nodes.Document;
import org.junit.Test;

public class XenForoTest extends Harness {

    @Test
    public void browse() throws Exception {
        startApp();
        addForum("XF", server.url("xf"));
        openForum(0);
        Document index = page();
        System.out.println(index.outerHtml());
        System.out.println(AppGlobals.getBaseUrl());
    }
}
