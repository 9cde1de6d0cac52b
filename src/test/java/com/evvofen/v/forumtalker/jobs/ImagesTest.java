/*
 * Drives the app's image features from the app's start. Each test first gives the forum server's
 * posts small PNGs in distinct colours. It then starts the app, walks to a topic and opens the
 * images through a link, a bridge call or a grid tap. color() reads the top-left pixel of a cell
 * or page and matches it against COLORS, so the assertions check which picture arrived, not only
 * that one did. Saving and sharing are checked through the permission request, the downloads
 * folder, the DownloadManager shadow and the chooser intent. The image loader is a singleton, so
 * it is torn down after every test.
 */
package com.evvofen.v.forumtalker.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.evvofen.v.forumtalker.Harness;
import com.evvofen.v.forumtalker.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import forumserver.Forum;
import forumserver.Hosts;

/**
 * The image jobs, each from the app's start: an attachment link opens the pager, the type-11
 * topic's images open the grid and from it the pager, the pager and the page save and share.
 * NATIVE graphics: the legacy shadows decode only an image's size, never its pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTest extends Harness {
    /**
     * Every entry is opaque and differs from the rest, so a pixel read back maps to exactly one
     * picture. The pager test cycles them with position % 7, which holds only while this array has
     * seven entries.
     */
    private static final int[] COLORS = {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00, 0xFF00FFFF, 0xFFFF00FF, 0xFFFFFFFF};

    /** A small real PNG of one colour. */
    private static byte[] png(int color) {
        // A 6 by 4 bitmap is enough because color() reads only pixel (0, 0). PNG is lossless, so
        // the decoded pixel equals the colour given here.
        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * ImageLoader is a process-wide singleton, so destroying it keeps one test's configuration
     * from reaching the next. The isInited check skips tests that never set it up.
     */
    @After
    public void stopImageLoader() {
        if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().destroy();
    }

    /** The colour an image cell or pager page shows, once an image (not the stub) has arrived; else null. */
    private static Integer color(View item) {
        Drawable drawable = ((ImageView) item.findViewById(R.id.image)).getDrawable();
        // A null drawable also fails this instanceof, so a view with nothing set yields null.
        if (!(drawable instanceof BitmapDrawable)) return null;
        int pixel = ((BitmapDrawable) drawable).getBitmap().getPixel(0, 0);
        // A pixel matching no entry, such as the error image's, also yields null. Callers that
        // wait for a non-null colour therefore wait only for a seeded picture.
        for (int color : COLORS) if (color == pixel) return color;
        return null;
    }

    /** The type-11 topic "Welcome to the forum" grown to the given posts, each holding the given picture (by post, cycled). */
    private Document elevenTopic(int posts, byte[]... pictures) {
        // The topic at index 1 is the one the walk below reaches by title. Posts by bob are added
        // until the count is reached, and a longer topic is left as it is.
        Forum.Topic topic = server.forum.topics.get(1);
        while (topic.posts.size() < posts) server.forum.addPost(topic, server.forum.user("bob"), "One more picture");
        // Pictures are assigned by cycling. For example, with 22 posts and seven pictures, post 9
        // gets pictures[2], which is why the pager expects COLORS[position % 7].
        for (int i = 0; i < topic.posts.size(); i++) topic.posts.get(i).attachment = pictures[i % pictures.length];
        // The app starts only after the server data is set, so the pages it fetches carry the
        // seeded attachments.
        startApp();
        addForum("Type eleven", Hosts.start());
        openForum(0);
        follow(ForumJobs.link(page(), "News and announcements"));
        return follow(ForumJobs.link(page(), "Welcome to the forum"));
    }

    private static byte[][] colored() {
        byte[][] pictures = new byte[COLORS.length][];
        for (int i = 0; i < COLORS.length; i++) pictures[i] = png(COLORS[i]);
        return pictures;
    }

    /** The topic page's "attachments" button: the grid of its images. */
    private GridView openGrid(Document topic) throws Exception {
        // The bridge argument is taken from the topic page's own markup, so the grid opens with
        // what the page's button would pass.
        bridge("openAttachment", ForumJobs.bridgeArg(topic, "openAttachment"));
        await(() -> view(R.id.grid) != null);
        return view(R.id.grid);
    }

    /** Taps a thumbnail; the pager's page shown then. */
    private ViewPager tap(GridView grid, int position) {
        // getChildAt takes an index among the visible children, so the adapter position is offset
        // by the first visible position. The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
        await(() -> view(R.id.pager) != null);
        return view(R.id.pager);
    }

    /**
     * A ViewPager keeps neighbouring pages as children too. The shown page is the child whose left
     * edge equals the pager's scrollX: page 3 of width 480 sits at left 1440 when scrollX is 1440.
     */
    private static View shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void anAttachmentLinkOpensItsImageWithTheForumsCookie() throws Exception {
        // Post 1 of topic 1 carries the first colour. Its link is later found in the page by its
        // /attachments/ path.
        server.forum.topics.get(1).posts.get(1).attachment = png(COLORS[0]);
        startApp();
        addForum("XenForo", server.url("xf"));
        openForum(0);
        logIn("alice", "secret"); // the stand-in gives attachments to members only
        follow(ForumJobs.link(section(2), "News and announcements"));
        Document topic = follow(ForumJobs.link(page(), "Welcome to the forum"));
        String attachment = topic.selectFirst("a[href*=/attachments/]").absUrl("href");
        // The web view client is called as for a tapped link, so the app handles the attachment
        // address itself and opens the pager for it.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), attachment);
        // The wait needs a seeded colour on the shown page as well as the pager. The pager alone
        // would not prove that the members-only picture was fetched.
        await(() -> view(R.id.pager) != null && color(shown(view(R.id.pager))) != null);
        assertEquals(COLORS[0], (int) color(shown(view(R.id.pager))));

        // a picture of another site, through the same image loader, gets no cookie
        List<String> cookies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress(). The
        // handler records each request's Cookie header, which is null when absent.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 0), 0);
        site.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, png(COLORS[1]).length);
            exchange.getResponseBody().write(png(COLORS[1]));
            exchange.close();
        });
        site.start();
        try {
            // loadImageSync goes through the same singleton loader the app configured, so the
            // app's cookie handling applies to this other host too.
            assertNotNull(ImageLoader.getInstance().loadImageSync("http://localhost:" + site.getAddress().getPort() + "/picture.png"));
        } finally {
            site.stop(0);
        }
        // Reducing the list to a set passes whether one request or several arrived, as long as
        // none carried a cookie. It fails if no request was made.
        assertEquals(Collections.singleton(null), new HashSet<>(cookies));
    }

    @Test
    public void theTopicsImagesShowInAGridThatLoadsMoreAndOpensThePager() throws Exception {
        // There are 22 posts with the seven colours cycled. The first batch holds 20, which leaves
        // two to load later.
        GridView grid = openGrid(elevenTopic(22, colored()));
        assertEquals(20, grid.getAdapter().getCount());
        await(() -> color(grid.getChildAt(0)) != null);
        assertEquals(COLORS[0], (int) color(grid.getChildAt(0)));
        // Selecting the last of the 20 loaded cells triggers the next batch. The wait ends once
        // the count is 22 and the progress bar is hidden again.
        grid.setSelection(19);
        await(() -> grid.getAdapter().getCount() == 22 && view(R.id.progressBar).getVisibility() == View.INVISIBLE);

        // The pager must open on the tapped adapter position. If that is 21, for example, it shows
        // COLORS[0] because 21 % 7 is 0.
        ViewPager pager = tap(grid, grid.getLastVisiblePosition());
        int position = pager.getCurrentItem();
        assertEquals(grid.getLastVisiblePosition(), position);
        await(() -> color(shown(pager)) != null);
        assertEquals(COLORS[position % 7], (int) color(shown(pager)));
        // Stepping back without animation checks that a neighbouring page also shows its own
        // post's picture.
        pager.setCurrentItem(position - 1, false);
        await(() -> color(shown(pager)) != null);
        assertEquals(COLORS[(position - 1) % 7], (int) color(shown(pager)));
    }

    /** The pager's next batch joins its list with the notify; a batch that fails ends the pager's and the grid's progress. */
    @Test
    public void thePagerLoadsMoreAndAFailedBatchSaysSo() throws Exception {
        // With 42 posts the batches are 20, 20 and 2. Tapping cell 19 opens the pager on the last
        // item of the first batch.
        GridView grid = openGrid(elevenTopic(42, colored()));
        ViewPager pager = tap(grid, 19);
        awaitWorkers();
        // Moving to 18, near the end of the first batch, makes the pager ask for the second batch,
        // which brings its count to 40.
        pager.setCurrentItem(18, false);
        await(() -> pager.getAdapter().getCount() == 40 && view(R.id.progressBar).getVisibility() == View.INVISIBLE);

        // With the server down, reaching page 39, the last one loaded, asks for a third batch that
        // fails. The toast and the hidden progress bar show that the failure ended the loading.
        server.stop();
        String unavailable = activity.getString(R.string.page_unavailable);
        pager.setCurrentItem(39, false);
        await(() -> ShadowToast.showedToast(unavailable) && view(R.id.progressBar).getVisibility() == View.INVISIBLE);
        // The toasts are cleared first, so the next wait needs a toast from the grid's own
        // failure, not the pager's earlier one.
        ShadowToast.reset();
        activity.onBackPressed();
        await(() -> view(R.id.grid) != null);
        // Back in the grid, selecting position 39 makes the grid ask for more on its own, and that
        // request must fail the same way.
        grid.setSelection(39);
        await(() -> ShadowToast.showedToast(unavailable) && view(R.id.progressBar).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void aTopicWithoutImagesSaysSo() throws Exception {
        startApp();
        addForum("Type eleven", Hosts.start());
        openForum(0);
        follow(ForumJobs.link(page(), "News and announcements"));
        // The topic titled Forum rules is used because it must end in the not-found toast with no
        // grid.
        bridge("openAttachment", ForumJobs.bridgeArg(follow(ForumJobs.link(page(), "Forum rules")), "openAttachment"));
        awaitToast(R.string.images_not_found);
        assertNull(view(R.id.grid));
    }

    @Test
    public void thePagerSavesAndSharesItsImage() throws Exception {
        // With seven posts and seven colours, the pager opens on position 2 and shows post 2's
        // picture.
        ViewPager pager = tap(openGrid(elevenTopic(7, colored())), 2);
        await(() -> color(shown(pager)) != null);
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS + "/ForumTalker");
        // Without the storage permission, the first click only requests it. The folder must still
        // be absent or empty afterwards.
        shown(pager).findViewById(R.id.item_page_image_save).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!saved.exists() || saved.list().length == 0);

        // Once the permission is granted, the same click writes one file into
        // Downloads/ForumTalker. Decoding that file as a bitmap shows that image bytes were
        // written.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shown(pager).findViewById(R.id.item_page_image_save).performClick();
        awaitToast(R.string.image_loading);
        assertEquals(1, saved.list().length);
        byte[] file = Files.readAllBytes(new File(saved, saved.list()[0]).toPath());
        assertNotNull(BitmapFactory.decodeByteArray(file, 0, file.length));

        shown(pager).findViewById(R.id.item_page_image_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The shared text must end with the attachment address of post 2, the post whose picture
        // is shown. The message argument prints the text if the check fails.
        assertTrue(shared, shared.endsWith("act=attach&type=post&id=" + server.forum.topics.get(1).posts.get(2).id));
    }

    @Test
    public void thePageSavesAndSharesAnImage() throws Exception {
        Document topic = elevenTopic(7, png(COLORS[0]));
        // The image address comes from the page markup. The same string must reach both the
        // download request and the share intent.
        String image = ForumJobs.bridgeArg(topic, "saveImage");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // Without the permission the app only asks for it and enqueues no download.
        bridge("saveImage", image);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, shadowOf(downloads).getRequestCount());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bridge("saveImage", image);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        assertEquals(image, shadowOf(request).getUri().toString());
        // The download goes to the same Downloads/ForumTalker folder as the pager's save.
        assertTrue(shadowOf(request).getDestination().getPath().contains("/" + Environment.DIRECTORY_DOWNLOADS + "/ForumTalker/"));
        awaitToast(R.string.image_loading);

        bridge("shareImage", image);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(image, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anImageThatFailsLeavesTheGridUsable() throws Exception {
        // Cycling one valid picture with bytes that are not an image gives posts 0, 2, 4 and 6 a
        // picture and posts 1, 3 and 5 a failure.
        GridView grid = openGrid(elevenTopic(7, png(COLORS[1]), "not an image".getBytes()));
        // Cell 1's progress becoming GONE means its load has ended. Cells 0 and 2 on either side
        // must still show their pictures.
        await(() -> color(grid.getChildAt(0)) != null && color(grid.getChildAt(2)) != null
                && grid.getChildAt(1).findViewById(R.id.progress).getVisibility() == View.GONE);
        // The failed cell must show the app's error image. The bitmaps are compared by pixels with
        // sameAs because the drawables are different objects.
        Bitmap error = ((BitmapDrawable) activity.getDrawable(R.mipmap.image_error)).getBitmap();
        assertTrue(((BitmapDrawable) ((ImageView) grid.getChildAt(1).findViewById(R.id.image)).getDrawable()).getBitmap().sameAs(error));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.progress).getVisibility());
        // After a failed cell, the grid must still open the pager at the tapped position 2.
        ViewPager pager = tap(grid, 2);
        assertEquals(2, pager.getCurrentItem());
        await(() -> color(shown(pager)) != null);
    }
}
