/*
 * Shows a post's attachment image URLs as a thumbnail grid and opens a pager fragment at the
 * tapped position. onCreateView builds the view once, reads the SearchResult from the
 * "ATTACH_ITEM" argument and wires a GridAdapter whose getView loads each thumbnail through the
 * shared ImageLoader. When the last loaded cell is bound and more pages remain, the adapter
 * fetches the next batch on a background thread and appends it on the UI thread. The grid-wide
 * progress bar is visible while that runs and also blocks taps. The grid has 5 columns in
 * landscape; otherwise it keeps the layout's count at creation and switches to 3 after an
 * orientation change.
 */
package com.evvofen.v.forumtalker.post;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evvofen.v.forumtalker.MainActivity;
import com.evvofen.v.forumtalker.R;
import com.evvofen.forumtalker.render.AttachmentLoader;
import com.evvofen.v.forumtalker.model.CurrentForum;
import com.evvofen.v.forumtalker.model.SearchResult;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import app.imageloader.listener.ImageLoadingProgressListener;
import app.imageloader.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.util.ArrayList;

public class ImageGridFragment extends Fragment {

    /**
     * The inflated view is kept on the fragment, so coming back from the back stack returns the
     * same grid, adapter and loaded URLs instead of rebuilding them.
     */
    private View rootView;
    /**
     * Shared list of image URLs plus page and last page; only the UI-thread runnable appends to
     * it, and getCount grows with each batch.
     */
    private SearchResult attachment;
    private GridView gridView;
    private ProgressBar progressBar;
    private GridAdapter adapter;

    /**
     * Per-cell views stored in the cell's tag, so recycled cells skip findViewById.
     */
    private static class ImageViewHolder {
        ImageView image;
        ProgressBar progress;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.image_grid_fragment, container, false);
            // If the argument is missing, the view is returned with no adapter and the grid stays
            // empty.
            attachment = getArguments().getParcelable("ATTACH_ITEM");
            if (attachment != null) {
                progressBar = rootView.findViewById(R.id.progressBar);
                gridView = rootView.findViewById(R.id.grid);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    gridView.setNumColumns(5);
                }
                adapter = new GridAdapter(getActivity());
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Taps are ignored while the bar is VISIBLE, so the pager is not opened on
                        // a list that is about to grow.
                        if (progressBar.getVisibility() == View.INVISIBLE) {
                            Bundle args = new Bundle();
                            args.putParcelable("ATTACH_ITEM", attachment);
                            args.putInt("IMAGE_POSITION", position);
                            // The pager gets the same SearchResult and the tapped index; adding to
                            // the back stack lets Back return to this grid, whose cached rootView
                            // is reused.
                            Fragment pagerFragment = new ImagePagerFragment();
                            pagerFragment.setArguments(args);
                            FragmentTransaction transaction = getFragmentManager().beginTransaction();
                            transaction.replace(R.id.main_layout, pagerFragment, "IPF");
                            transaction.addToBackStack("IGF");
                            transaction.commit();
                        }
                    }
                });
            }
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be MainActivity or the cast throws ClassCastException; attaching dismisses
        // its progress indicator.
        MainActivity parent = (MainActivity) context;
        parent.dismissProgress();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The first visible index is read before the column count changes and restored after, so
        // the same images stay in view; e.g. index 10 stays at the top with 3 or 5 columns.
        int index = gridView.getFirstVisiblePosition();
        gridView.setNumColumns(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 5 : 3);
        gridView.setSelection(index);
    }

    private class GridAdapter extends BaseAdapter {

        /**
         * Highest position that has started a batch load; a position must exceed it to start
         * another, so rebinding the same last cell while a load runs does not start a second
         * request.
         */
        private int lastRequestedPosition = 0;
        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;

        GridAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            // Thumbnails get stub, empty and error placeholders, memory and disk caching, EXIF
            // orientation and RGB_565 (2 bytes per pixel instead of 4). The forum cookie is read
            // once here and passed as the downloader extra.
            DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
            builder.showImageOnLoading(R.mipmap.image_stub);
            builder.showImageForEmptyUri(R.mipmap.image_empty);
            builder.showImageOnFail(R.mipmap.image_error);
            builder.cacheInMemory(true);
            builder.cacheOnDisk(true);
            builder.considerExifParams(true);
            builder.bitmapConfig(Bitmap.Config.RGB_565);
            builder.extraForDownloader(CurrentForum.getCookie());
            displayOptions = builder.build();
        }

        @Override
        public int getCount() {
            return attachment.getImageUrls().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ImageViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_grid_image, parent, false);
                viewHolder = new ImageViewHolder();
                viewHolder.image = convertView.findViewById(R.id.image);
                viewHolder.progress = convertView.findViewById(R.id.progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ImageViewHolder) convertView.getTag();
            }

            // Every bind starts a load into the cell's ImageView; the listeners drive that cell's
            // own bar: reset to 0 and shown on start, hidden on success or failure.
            ImageLoader.getInstance().displayImage(attachment.getImageUrls().get(position), viewHolder.image, displayOptions, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            viewHolder.progress.setProgress(0);
                            viewHolder.progress.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            viewHolder.progress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            viewHolder.progress.setVisibility(View.GONE);
                        }
                    }, new ImageLoadingProgressListener() {
                        @Override
                        public void onProgressUpdate(String imageUri, View view, int current, int total) {
                            // Converts bytes to a percentage, e.g. 30 of 120 gives 25.
                            viewHolder.progress.setProgress(Math.round(100.0f * current / total));
                        }
                    }
            );

            // Example: with 20 URLs, page 1 of 3 and lastRequestedPosition 0, binding position 19
            // starts a load; binding 19 again does nothing since 19 is not greater than 19, and
            // the next trigger is the new last position, e.g. 39.
            if ((position == (attachment.getImageUrls().size() - 1)) && (attachment.getPage() < attachment.getLastPage()) && (position > lastRequestedPosition)) {
                progressBar.setVisibility(View.VISIBLE);
                lastRequestedPosition = position;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The loader gets a new SearchResult with the current url and page and
                            // an empty list, so the shared attachment is not handed to the
                            // background thread.
                            final SearchResult next = AttachmentLoader.loadNextBatch(new SearchResult(
                                    attachment.getUrl(), attachment.getPage(), attachment.getLastPage(), new ArrayList<String>()));
                            // The adapter's list and the progress bar are view state, so they are
                            // updated on the UI thread. Taps work again only after this runs.
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    attachment.setPage(next.getPage());
                                    attachment.addImageUrls(next.getImageUrls());
                                    adapter.notifyDataSetChanged();
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            });
                        } catch (IOException | RuntimeException e) {
                            Log.d("MyLogs", "IGDF e: " + e.getMessage());
                            rootView.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.INVISIBLE);
                                    Toast.makeText(getActivity(), getString(R.string.page_unavailable), Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }).start();
            }

            return convertView;
        }

    }
}
