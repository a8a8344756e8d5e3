/*
 * An activity that shows the photos of one media-store bucket in a grid and lets the user open,
 * delete or share each one. onCreate sets the static instance, works out the cell size, wires the
 * views, then starts a background query that fills the static photos list. When that query
 * succeeds, a GalleryAdapter that reads the same list is attached to the grid. A tap opens
 * ImageViewer. A long press opens a menu placed at the cell, and its delete entry removes the list
 * entry only after SysHelper reports success. The dialogs and toasts use the static instance as
 * their Context, so it must be set before any of them run.
 */
package com.sytetra.android.BeMakeup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.sytetra.android.BeMakeup.libapi.AdsMgr;
import com.sytetra.android.BeMakeup.libapi.AppUtil;
import com.sytetra.android.BeMakeup.libapi.Log;
import com.sytetra.android.BeMakeup.libapi.PhotoItem;
import com.sytetra.android.BeMakeup.libapi.SysHelper;

import java.util.ArrayList;
import java.util.List;

public class GalleryPhotos extends AppCompatActivity {
    /**
     * Set in onCreate to the most recently created activity; dialogs, toasts and the adapter use
     * it as their Context.
     */
    public static GalleryPhotos instance;

    public static String TAG = "GalleryPhotos";
    /**
     * Raw list of PhotoItem shared by the loader, the adapter, the menu and delete; a grid
     * position is an index into this list.
     */
    public static List photos = new ArrayList();

    /**
     * Cell size in pixels, computed once in onCreate and applied to each newly inflated cell.
     */
    public int itemWidth, itemHeight;
    public GridView gridView;
    public GalleryAdapter adapter = null;
    private ProgressDialog progressDialog = null;
    private Dialog dialog = null;

    /**
     * The header bar and the back button both close the activity.
     */
    private void initViews() {
        Log.d(TAG, "## initLayout... ");
        ViewGroup topBar = findViewById(ViewIds.headerLayout);
        topBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        Button backButton = findViewById(ViewIds.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        gridView = findViewById(ViewIds.gridPhotos);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openViewer(position);
            }
        });
        // Returning true consumes the long press, so the ordinary item click does not also fire
        // and open the viewer.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                showPhotoMenu(v, position);
                return true;
            }
        });
    }

    /**
     * The position is captured when the dialog is built and is used unchanged when the user
     * confirms.
     */
    public void showDeleteDialog(int position) {
        Log.d(TAG, "## showDeleteDialog().....");
        final Dialog dialog = new Dialog(GalleryPhotos.instance, StyleIds.styleResourceId);
        dialog.setContentView(LayoutIds.dialogMessage);
        ((TextView) dialog.findViewById(ViewIds.tvTitle)).setText(" Delete photo?");
        TextView tvMess = (TextView) dialog.findViewById(ViewIds.tvMessage);
        tvMess.setText("Are you sure to delete this photo ?");
        tvMess.setGravity(Gravity.LEFT);

        Button backButton = (Button) dialog.findViewById(ViewIds.btnBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button rightButton = (Button) dialog.findViewById(ViewIds.btnRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("Yes");
        rightButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // Deletes by name and URI through SysHelper; if it returns false, the list and
                    // grid stay unchanged and a failure toast is shown.
                    boolean ok = SysHelper.deleteImageGallery(((PhotoItem) GalleryPhotos.photos.get(position)).name, ((PhotoItem) GalleryPhotos.photos.get(position)).uri);
                    if (ok) {
                        // Removing before notifyDataSetChanged lets the adapter report a count one
                        // smaller, so the grid redraws without that cell.
                        GalleryPhotos.photos.remove(position);
                        adapter.notifyDataSetChanged();
                        Toast.makeText(GalleryPhotos.instance, "Deleted", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(GalleryPhotos.instance, "Unable to delete this photo!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Any exception, including a position that List.get rejects, ends here and
                    // only shows a generic toast.
                    Toast.makeText(GalleryPhotos.instance, "Error occurred!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button midButton = (Button) dialog.findViewById(ViewIds.btnMiddle);
        // Only the back, Yes and cancel buttons are used in this dialog.
        midButton.setVisibility(View.GONE);

        Button cancelBt = (Button) dialog.findViewById(ViewIds.btnCancel);
        cancelBt.setVisibility(View.VISIBLE);
        cancelBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The bucket name must equal bucket_display_name exactly; the query passes it as a bound
     * argument, not spliced into the selection.
     */
    public void loadBucketGallery(String bucket) {
        Log.d(TAG, "# loadBucketGallery()....." + bucket);
        // doInBackground forwards to loadPhotos and onPostExecute forwards to showResult, so the
        // query runs on a worker thread and the grid update runs on the UI thread.
        AsyncTask task = new AsyncTask() {
            String errorMsg = "";

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Loading...   ");
            }

            protected Boolean loadPhotos(Void... params) {
                // The list is rebuilt from scratch on each load, so reloading does not duplicate
                // entries.
                photos.clear();
                try {
                    Uri uri = SysHelper.galleryUri;
                    String[] projection = new String[]{"_id", "bucket_display_name", "_display_name"};
                    String selection = "bucket_display_name = ?";
                    String[] selectionArgs = new String[]{String.valueOf(bucket)};
                    // Newest first, so position 0 is the most recently modified photo.
                    String sortOrder = "date_modified DESC";
                    Cursor cursor = GalleryPhotos.this.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
                    // A null or empty cursor leaves the list empty but still returns TRUE, so an
                    // empty bucket shows an empty grid rather than an error toast.
                    if (!(cursor == null || cursor.getCount() <= 0)) {
                        int columnIndexId = cursor.getColumnIndex("_id");
                        int columnIndexName = cursor.getColumnIndex("_display_name");
                        while (cursor.moveToNext()) {
                            int id = cursor.getInt(columnIndexId);
                            String title = cursor.getString(columnIndexName);
                            PhotoItem item = new PhotoItem();
                            item.id = id;
                            item.name = title;
                            // Appends the row id to the collection URI; for example, id 42 gives
                            // galleryUri followed by /42.
                            item.uri = ContentUris.withAppendedId(uri, item.id);
                            GalleryPhotos.photos.add(item);
                        }
                    }
                    if (cursor != null) cursor.close();
                    return Boolean.TRUE;
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMsg = e.toString();
                    return Boolean.FALSE;
                }
            }

            protected void showResult(Boolean result) {
                super.onPostExecute(result);
                GalleryPhotos.this.dismissProgress();
                if (result) {
                    // A new adapter is created on each successful load; it reads photos directly,
                    // so nothing is passed to it.
                    adapter = new GalleryAdapter(GalleryPhotos.instance);
                    gridView.setAdapter(adapter);
                } else {
                    Toast.makeText(GalleryPhotos.instance, "Something wrong! " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected Object doInBackground(Object[] objArr) {
                return loadPhotos((Void[]) objArr);
            }

            @Override
            protected void onPostExecute(Object obj) {
                showResult((Boolean) obj);
            }
        };
        task.execute(new Void[0]);
    }

    protected void showPhotoMenu(View view, int position) {
        final Dialog dialog = new Dialog(GalleryPhotos.this, StyleIds.styleResourceId);
        dialog.setContentView(LayoutIds.dialogPhotoMenu);
        dialog.setCanceledOnTouchOutside(true);
        // The item's title string is the path handed to both share actions, read once when the
        // menu opens.
        String path = ((PhotoItem) photos.get(position)).getTitle();

        dialog.findViewById(ViewIds.menuDelete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog(position);
                dialog.dismiss();
            }
        });
        dialog.findViewById(ViewIds.menuView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openViewer(position);
                dialog.dismiss();
            }
        });
        dialog.findViewById(ViewIds.menuShareInstagram).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                SysHelper.shareToInstagram(GalleryPhotos.instance, path);
            }
        });
        // Only the Instagram share and the general share chooser stay visible.
        dialog.findViewById(ViewIds.menuShareSecondary).setVisibility(View.GONE);
        dialog.findViewById(ViewIds.menuShareTertiary).setVisibility(View.GONE);
        dialog.findViewById(ViewIds.menuShare).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SysHelper.sharePhotoChooser(GalleryPhotos.instance, path);
                dialog.dismiss();
            }
        });
        dialog.findViewById(ViewIds.btnBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Place the menu at the long-pressed item's screen position
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        // With LEFT|TOP gravity, x and y are offsets from the screen's top-left, so the menu's
        // corner lines up with the pressed cell's top-left corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        lp.x = pos[0];
        lp.y = pos[1];
        dialog.show();
    }

    /**
     * The position is sent as a string beside the photo URI; any failure, such as a bad index, is
     * only printed.
     */
    public void openViewer(int position) {
        try {
            Uri uri = ((PhotoItem) photos.get(position)).uri;
            Intent intent = new Intent(GalleryPhotos.instance, ImageViewer.class);
            intent.putExtra("Mode", "Gallery");
            intent.putExtra("Position", String.valueOf(position));
            intent.putExtra("PhotoUri", uri.toString());
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A dialog that is already showing is reused with only its message changed; otherwise a new
     * indeterminate one is created.
     */
    public void showProgress(String message) {
        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setIndeterminate(true);
        }
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    public void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        // Clearing the field makes the next showProgress build a fresh dialog.
        this.progressDialog = null;
    }

    @Override
    public void onCreate(Bundle savedBundle) {
        super.onCreate(savedBundle);
        setContentView(LayoutIds.activityGalleryPhotos);
        instance = this;
        // Example: a 1080 px screen at 3x density loses 180 px (60 dp), leaving 900, so cells are
        // 300 wide and 400 tall (3:4 portrait).
        int screenWidth = AppMain.screenWidth - AppUtil.dp2Px(60.0f);
        this.itemWidth = screenWidth / 3;
        this.itemHeight = this.itemWidth * 4 / 3;
        initViews();
        // The bucket loaded is fixed here.
        loadBucketGallery("BeautyMakeup");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity at once and consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "### onResume().....");
        // The banner and the interstitial are requested again on every resume, not only on first
        // launch.
        AdsMgr.showAdsBanner(this, (ViewGroup) findViewById(ViewIds.adsContainer));
        AdsMgr.showAdsInsters();
    }

    /**
     * Count and items are read live from the static photos list, so a remove followed by
     * notifyDataSetChanged shrinks the grid without rebuilding the adapter.
     */
    public class GalleryAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater inflater;
        private DisplayImageOptions displayOptions;
        /**
         * When true, getView shows the overlay image on each cell; otherwise it is hidden.
         */
        public boolean showOverlay = false;

        /**
         * Returns the item's title string, not the PhotoItem itself.
         */
        public String getItem(int position) {
            return ((PhotoItem) photos.get(position)).getTitle();
        }

        public GalleryAdapter(Context c) {
            this.context = c;
            this.inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Memory cache only. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888 and
            // drops alpha, which suits opaque thumbnails.
            this.displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(false)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
        }

        public int getCount() {
            return photos.size();
        }

        /**
         * Ids are simply positions, so they shift after a delete.
         */
        public long getItemId(int i) {
            return i;
        }

        public View getView(int position, View view, ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            // A cell is inflated only when there is no recycled view; the new cell is sized to
            // itemWidth × itemHeight and its holder is stored in the tag for reuse.
            if (view == null) {
                rowView = inflater.inflate(LayoutIds.itemGalleryPhoto, (ViewGroup) null);
                rowView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                holder = new ViewHolder();
                holder.image = (ImageView) rowView.findViewById(ViewIds.imgThumb);
                holder.overlayImage = (ImageView) rowView.findViewById(ViewIds.imgOverlay);
                holder.progressBar = (ProgressBar) rowView.findViewById(ViewIds.progressBar);
                rowView.setTag(holder);
            } else {
                rowView = view;
                holder = (ViewHolder) view.getTag();
            }
            // Tags the image view with the position it currently shows.
            holder.image.setTag(Integer.valueOf(position));
            holder.overlayImage.setVisibility(this.showOverlay ? View.VISIBLE : View.GONE);
            PhotoItem item = (PhotoItem) photos.get(position);
            String imgURL = item.uri != null ? item.uri.toString() : "file://" + item.path;

            // An effectively final copy of the holder, so the anonymous listener can reach it.
            ViewHolder current = holder;
            ImageLoader.getInstance().displayImage(imgURL, current.image, this.displayOptions, new SimpleImageLoadingListener()
            {
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    current.progressBar.setVisibility(View.GONE);
                }
                // At the start of a load the spinner is shown and the old bitmap is cleared, so a
                // recycled cell does not briefly show the previous photo.
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                    current.progressBar.setVisibility(View.VISIBLE);
                    current.image.setImageDrawable(null);
                }
            });
            return rowView;
        }
    }

    /**
     * Caches the cell's child views so getView skips findViewById on recycled cells.
     */
    public class ViewHolder {
        ImageView image;
        ImageView overlayImage;
        ProgressBar progressBar;
    }
}
