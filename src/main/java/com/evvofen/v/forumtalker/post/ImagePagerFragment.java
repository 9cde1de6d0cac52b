/*
 * Shows a topic's attached images in a swipeable pager and lets the user share or save each one.
 * The SearchResult passed as "ATTACH_ITEM" is the shared list: the adapter reads its URLs for the
 * page count and the images. When the user reaches the last image while topic pages remain, a
 * worker thread fetches the next batch through AttachmentLoader, and the UI thread appends it and
 * refreshes the pager. Images are displayed from the preview URL, while sharing and saving derive
 * an original-size URL.
 */
package com.evvofen.v.forumtalker.post;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evvofen.v.forumtalker.R;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.SearchResult;
import com.evvofen.forumtalker.render.AttachmentLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImagePagerFragment extends Fragment {

    /**
     * Read by the adapter and changed only on the UI thread; the worker thread works on a copy.
     */
    private SearchResult attachItem;
    private ImagePagerAdapter pagerAdapter;
    /**
     * Spinner for batch loads; it stays null when no attachments were passed.
     */
    private ProgressBar progressBar;
    /**
     * Kept across view re-creation, so returning to the fragment reuses the same pager and adapter
     * instead of inflating again.
     */
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Setup runs once per fragment instance, and later calls return the cached view;
        // getArguments() must be set, or this throws NullPointerException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.image_page_fragment, container, false);
            attachItem = getArguments().getParcelable("ATTACH_ITEM");

            if (attachItem != null) {
                progressBar = rootView.findViewById(R.id.progressBar);
                ViewPager pager = rootView.findViewById(R.id.pager);
                pagerAdapter = new ImagePagerAdapter(getActivity());
                pager.setAdapter(pagerAdapter);
                // Opens at the chosen image, or at 0 when no position was passed.
                pager.setCurrentItem(getArguments().getInt("IMAGE_POSITION", 0));
            }
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;
        /**
         * The position that last started a batch load; a new load starts only at a higher
         * position, so each end of the list triggers at most one request.
         */
        private int lastPrefetchIndex = 0;

        ImagePagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);

            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            // RGB_565 uses two bytes per pixel instead of the four of ARGB_8888, halving bitmap
            // memory; images are stretched to fill the view and kept in the disk cache.
            builder.showImageOnLoading(R.mipmap.image_stub)
                    .showImageForEmptyUri(R.mipmap.image_empty)
                    .showImageOnFail(R.mipmap.image_error)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .displayer(new FadeInBitmapDisplayer(300))
                    .extraForDownloader(CurrentForum.getCookie());
            // The cookie given as the downloader extra is read once here, so a later cookie change
            // reaches these options only through a new adapter.
            displayOptions = builder.build();
        }

        @Override
        public int getCount() {
            // Returns the live list size, which is why new URLs are added just before
            // notifyDataSetChanged; a count change the pager was not told about makes ViewPager
            // throw IllegalStateException.
            return attachItem.getImageUrls().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            final ImageView imageView = imageLayout.findViewById(R.id.image);
            final ProgressBar loadingBar = imageLayout.findViewById(R.id.loading);
            // Swapping "/pics_preview/" for "/pics_original/" yields the full-size address used
            // for sharing and for the saved file name; URLs without that segment stay unchanged.
            final String fullUrl = attachItem.getImageUrls().get(position).replace("/pics_preview/", "/pics_original/");

            ImageLoader.getInstance().displayImage(attachItem.getImageUrls().get(position), imageView, displayOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                    }
                    Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();

                    // The per-page spinner hides on both failure and success, while the stub and
                    // error images come from the display options.
                    loadingBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    loadingBar.setVisibility(View.GONE);
                }
            });

            container.addView(imageLayout, 0);

            // reaching the last image loads the next batch of attachments
            if (position == attachItem.getImageUrls().size() - 1 && attachItem.getPage() < attachItem.getLastPage() && position > lastPrefetchIndex) {
                progressBar.setVisibility(View.VISIBLE);
                // Recorded before the thread starts, so a failed or empty batch does not retry at
                // the same position.
                lastPrefetchIndex = position;
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The next batch is loaded apart and joins the shown list on the UI
                            // thread, together with the notify, as the pager requires.
                            final SearchResult result = AttachmentLoader.loadNextBatch(new SearchResult(
                                    attachItem.getUrl(), attachItem.getPage(), attachItem.getLastPage(), new ArrayList<String>()));
                            // The copy's page value moves attachItem forward, so the next load
                            // starts after the pages just fetched.
                            rootView.post(new Runnable() {
                                public void run() {
                                    attachItem.setPage(result.getPage());
                                    attachItem.addImageUrls(result.getImageUrls());
                                    pagerAdapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (IOException | RuntimeException e) {
                            // RuntimeException is caught too, so a malformed page-jump number or a
                            // missing field only logs and shows the unavailable toast instead of
                            // ending the thread with an uncaught error.
                            Log.d("MyLogs", "IGDF e: " + e.getMessage());
                            rootView.post(new Runnable() {
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getActivity(), getString(R.string.page_unavailable), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }

            imageLayout.findViewById(R.id.item_page_image_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the original-size URL as plain text, not the image data.
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ImagePagerFragment.this.getResources().getString(R.string.app_name));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, fullUrl);
                    ImagePagerFragment.this.getActivity().startActivity(Intent.createChooser(sharingIntent, ImagePagerFragment.this.getResources().getString(R.string.share)));
                }
            });

            imageLayout.findViewById(R.id.item_page_image_save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On Android 6.0 and later, a missing storage permission is requested and the
                    // tap ends; the user must tap again once it is granted, since nothing here
                    // resumes the save.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int writePermission = ContextCompat.checkSelfPermission(ImagePagerFragment.this.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (writePermission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ImagePagerFragment.this.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
                            return;
                        }
                    }

                    // The file name is the last path segment, so ".../pics_original/a/photo.jpg"
                    // gives "photo.jpg"; a query string or a trailing slash switches to a random
                    // number below 1000000 plus ".jpg".
                    String name = fullUrl.substring(fullUrl.lastIndexOf("/") + 1);
                    if (name.contains("?") || name.isEmpty())
                        name = ((int) (Math.random() * 1000000)) + ".jpg";

                    // Saves the bitmap as drawn in the view, that is the scaled preview, written
                    // as JPEG at quality 100 whatever the extension in the name.
                    imageView.buildDrawingCache();
                    Bitmap bitmap = imageView.getDrawingCache();
                    try {
                        // The target folder is Downloads/<app name>/ on external storage, created
                        // on the first save.
                        File root = new File(Environment.getExternalStorageDirectory() + File.separator +
                                Environment.DIRECTORY_DOWNLOADS + File.separator + ImagePagerFragment.this.getResources().getString(R.string.app_name) + File.separator);
                        if (root.exists() || root.mkdirs()) {
                            File file = new File(root, name);
                            try (FileOutputStream ostream = new FileOutputStream(file)) {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                                ostream.flush();
                            }
                            // On KitKat and later the single file is passed to the media scanner;
                            // older releases get a media-mounted broadcast for the whole folder
                            // instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                intent.setData(Uri.fromFile(file));
                                ImagePagerFragment.this.getActivity().sendBroadcast(intent);
                            } else {
                                ImagePagerFragment.this.getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                                        Uri.parse("file://" + root)));
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a null drawing cache or a write error, only logs
                        // and returns before the success toast.
                        Log.d("MyLogs", "IPF e: " + e.getMessage());
                        return;
                    }
                    Toast.makeText(ImagePagerFragment.this.getActivity(), ImagePagerFragment.this.getResources().getString(R.string.image_loading), Toast.LENGTH_SHORT).show();
                }
            });
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated layout itself, so removing it is all the cleanup
            // needed, and isViewFromObject relies on the same identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // The adapter keeps no state of its own to save, because the list lives in attachItem.
            return null;
        }
    }
}
