/*
 * Shows finished downloads as rows with a thumbnail, name, source website and local file size, and
 * acts on them through the row, a share button and a popup menu. Tapping a row or the Play menu
 * entry opens videoPlayer with the file path. Share wraps the file in a FileProvider Uri and opens
 * a chooser, Open website views v.getWebsite(), and Delete removes the entry from DownloadManager
 * and the file from storage. The activity starts the player and the chooser, while the browser is
 * started from the App instance.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minezo.App;
import com.minezo.R;
import com.minezo.videoPlayer;

import java.io.File;
import java.util.List;

import utils.DownloadManager;
import utils.Video;

public class downloads_adapter extends RecyclerView.Adapter<downloads_adapter.MyViewHolder> {
    public onItemClickedListener clickedListener;
    public List<Video> list;
    /**
     * Used to launch the player and the share chooser and as the FileProvider context, so it must
     * be the activity hosting the list.
     */
    Activity activity;
    public downloads_adapter(List<Video> list, onItemClickedListener clickedListener,Activity activity) {
        this.clickedListener = clickedListener;
        this.list = list;
        this.activity = activity;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.downloaded_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Final so the click handlers can capture it; their own View parameter is named v1 to keep
        // it from being shadowed.
        final Video v = list.get(position);
        holder.title.setText(v.name);
        Log.e("tag1",v.name);
        holder.website.setText(v.website);

        holder.status.setText(v.getFileSizeLocalStr());
        loadImage(v, holder);
        holder.more.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v1) {
               showMenu(v,v1);
           }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                share(v.path);
            }
        });
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                openVideo(v);
            }
        });
    }

    private void loadImage(Video v, MyViewHolder holder) {
        // Uses the local file at v.path as the image source, showing the placeholder until Glide
        // has a result.
        Glide.with(App.getInstance())
                .load(v.path).placeholder(R.drawable.ic_video).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView image;
        public ImageView more;
        public TextView website;
        public TextView status;
        public ImageView share;
        public TextView title;
        public ProgressBar progressBar;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            title = itemView.findViewById(R.id.title);
            more = itemView.findViewById(R.id.more);
            website = itemView.findViewById(R.id.website);
            image = itemView.findViewById(R.id.image);
            share = itemView.findViewById(R.id.share);
            status = itemView.findViewById(R.id.status);
        }

    }

    /**
     * Anchors the popup to the tapped view v1 and maps each video_options entry to the same
     * helpers the row and the share button use. Returning true marks an item as handled; unknown
     * ids return false.
     */
    void showMenu(final Video v, View v1) {
        PopupMenu popup = new PopupMenu(v1.getContext(), v1);
        popup.getMenuInflater().inflate(R.menu.video_options, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                             public boolean onMenuItemClick(MenuItem item) {
                                                 switch (item.getItemId()) {
                                                     case R.id.share:
                                                         share(v.path);
                                                         return true;
                                                     case R.id.openWebsite:
                                                        openWebsite(v);
                                                         return true;
                                                     case R.id.Play:
                                                        openVideo(v);
                                                         return true;
                                                     case R.id.Delete:
                                                         deleteVideo(v);
                                                         return true;
                                                     default:
                                                         return false;
                                                 }
                                             }
                                         }
        );
        popup.show();
    }

    private void openWebsite(Video v) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the App
            // instance rather than from an activity. Any exception, such as no app handling the
            // Uri, ends in a toast instead of a crash.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(v.getWebsite()));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getInstance().startActivity(browserIntent);
        }catch (Exception e){
            Toast.makeText(App.getInstance(),"Cant open website",Toast.LENGTH_LONG).show();
        }
    }

    private void deleteVideo(Video v) {
        // The index is taken first so notifyItemRemoved can report where the row was. The file is
        // deleted only if it exists, and the row is removed whether or not the delete succeeds.
        int index = list.indexOf(v);
        DownloadManager.removeFromDownloads(v);

        File f = new File(v.path);
        if(f.exists())f.delete();
        notifyItemRemoved(index);
    }

    private void openVideo(Video v) {
        // The player receives only the path, under the extra key "file".
        Intent pl = new Intent(activity, videoPlayer.class);
        pl.putExtra("file",v.path);
        activity.startActivity(pl);
    }

    private void share(String path) {
        File file= new File(path);
        // Turns the path into a content Uri under the given authority, which must match a
        // FileProvider declared by the app; the receiving app reads the video through that Uri.
        Uri uri = FileProvider.getUriForFile(
                activity,
                "com.minezo",
                file);
        Intent shareIntent = new Intent(  Intent.ACTION_SEND);
        shareIntent.setType("video/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM,uri);
        // Sends a text line built with the app's package name along with the video stream.
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download more videos here https://play.google.com/store/apps/details?id="+App.getInstance().getPackageName());
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Intent chooser = Intent.createChooser(shareIntent, "Share Image using");
            chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser is started from the activity; if no app can take it, the
            // ActivityNotFoundException becomes a toast.
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(App.getInstance(), "No application found to open this file.", Toast.LENGTH_LONG).show();
        }

    }


}
