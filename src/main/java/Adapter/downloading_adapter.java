/*
 * Renders the download queue, choosing each row's look and buttons from DownloadService and from
 * the Video's error and paused flags. A row is in one of three states: it is the item
 * DownloadService is downloading, another download is running, or nothing is running. The active
 * row shows live status through a StepRunner held in the holder, and binds in the other states
 * stop and clear that runner. Button taps change the Video's flags, persist them with
 * DownloadManager.saveDownloading, and then either rebind the row or hand the item to
 * DownloadService.downloadItem.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.minezo.App;
import com.minezo.DownloadService;
import com.minezo.R;

import java.util.List;

import utils.DownloadManager;
import utils.StepRunner;
import utils.Video;

public class downloading_adapter extends RecyclerView.Adapter<downloading_adapter.MyViewHolder> {
    public onItemClickedListener clickedListener;
    public List<Video> list;

    public downloading_adapter(List<Video> list, onItemClickedListener clickedListener) {
        this.clickedListener = clickedListener;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_instance_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Video v = list.get(position);
        holder.title.setText(v.name);
        // Reset on every bind so the thumbnail retry count in the tick starts from zero for the
        // item now shown.
        holder.counter = 0;
        loadImage(v, holder);
        if (DownloadService.isDownloading()) {
            // The row counts as active only when a download is running and the service's instance
            // holds a video equal to this one, by Video's own equals.
            if (DownloadService.service.dnInstance != null && v.equals(DownloadService.service.dnInstance.video)) {
                // The running item's close button is hidden, so it can't be tapped from this row;
                // the listener set at the end is still attached.
                holder.close.setVisibility(View.INVISIBLE);
                holder.action.setImageResource(R.drawable.ic_pause_black_24dp);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DownloadService.service.pause();
                    }
                });

                // Chunked downloads get an indeterminate bar, because the tick below never sets
                // progress for them.
                if (v.chunked == false) {
                    holder.progressBar.setIndeterminate(false);
                    holder.status.setText(v.getFileSizeStr() + "  Downloading");
                } else {
                    holder.status.setText(v.getFileSizeStr() + "  Downloading");
                    holder.progressBar.setIndeterminate(true);
                }

                // Each tick rewrites the status as file size plus the current speed per second
                // and, for non-chunked items, sets the bar from getDownloadProgress. nextStep is
                // called only while the service has an instance and the holder still holds a
                // runner, so stopping and nulling the runner elsewhere ends these calls.
                holder.stepRunner = new StepRunner(1000, new Runnable() {
                    @Override
                    public void run() {
                        if (DownloadService.service.dnInstance != null) {
                            String ms = v.getFileSizeStr() + "  " + DownloadService.service.getDownloadSpeedStr() + "/s";
                            holder.status.setText(ms);
                            if (holder.stepRunner != null) {
                                holder.stepRunner.nextStep();
                            }
                            if (v.chunked == false) {
                                holder.progressBar.setProgress(DownloadService.service.getDownloadProgress());
                            }
                        }
                        // The counter grows on every tick, even one where dnInstance is null. With
                        // the check below, the first retry comes on the seventh tick, and the load
                        // repeats on each later tick until onResourceReady sets imageLoaded.
                        holder.counter++;
                        // retry the thumbnail after a few ticks if it still hasn't loaded
                        if (holder.counter > 6 && !holder.imageLoaded) {
                            loadImage(v, holder);
                        }

                    }
                });
                // Started only after the status and bar are configured, so the first tick updates
                // a row that is already set up.
                holder.stepRunner.start();

                holder.progressBar.setVisibility(View.VISIBLE);

            } else {
                holder.close.setVisibility(View.VISIBLE);
                // The holder may have been the active row before it was recycled, so its runner is
                // stopped and cleared; otherwise its ticks would keep writing speed and progress
                // into this row.
                if (holder.stepRunner != null) {
                    holder.stepRunner.stop();
                    holder.stepRunner = null;
                }
                holder.progressBar.setVisibility(View.INVISIBLE);
                // error is checked before paused, so a Video with both flags shows Error.
                if (v.error) {
                    holder.status.setText("Error");
                    holder.action.setImageResource(R.drawable.ic_refresh_black_24dp);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            // No download starts here because another one is running. Clearing the
                            // flag, saving and rebinding turns the row into Pending, or into
                            // Paused if paused is still set.
                            v.error = false;
                            DownloadManager.saveDownloading();
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });
                } else if (v.paused) {
                    holder.status.setText(v.getFileSizeStr() + "  Paused");
                    holder.action.setImageResource(R.drawable.ic_download);
                    holder.action.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v1) {
                            // As with retry, the rebound row shows Pending and waits behind the
                            // running download.
                            v.paused = false;
                            DownloadManager.saveDownloading();
                            notifyItemChanged(holder.getAdapterPosition());
                        }
                    });
                } else {
                    // Neither flag is set, so the item waits its turn behind the current download.
                    holder.action.setImageResource(R.drawable.ic_time);
                    holder.status.setText(v.getFileSizeStr() + "  Pending");
                }
            }
        } else {
            holder.close.setVisibility(View.VISIBLE);
            if (holder.stepRunner != null) {
                holder.stepRunner.stop();
                holder.stepRunner = null;
            }
            holder.progressBar.setVisibility(View.INVISIBLE);
            // Nothing is running, so each action below starts the download at once through
            // downloadItem.
            if (v.error) {
                holder.status.setText(v.getFileSizeStr() + "  error");
                holder.action.setImageResource(R.drawable.ic_refresh_black_24dp);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        // The cleared flag is saved before downloadItem, so the stored queue no
                        // longer marks the item as failed.
                        v.error = false;
                        DownloadManager.saveDownloading();
                        DownloadService.service.downloadItem(v);
                    }
                });
            } else if (v.paused) {
                holder.status.setText(v.getFileSizeStr() + "  Paused");
                holder.action.setImageResource(R.drawable.ic_download);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        v.paused = false;
                        DownloadManager.saveDownloading();
                        DownloadService.service.downloadItem(v);
                    }
                });
            } else {
                holder.status.setText("" + v.getFileSizeStr());
                holder.action.setImageResource(R.drawable.ic_download);
                holder.action.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        DownloadService.service.downloadItem(v);
                    }
                });
            }

        }
        holder.close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v1) {
                // The adapter position is read at click time, so it points at the row even after
                // earlier rows were inserted or removed.
                DownloadManager.removeFromDownloading(v);
                notifyItemRemoved(holder.getAdapterPosition());
            }
        });
    }

    /**
     * Uses thumbLink when it is non-null and non-empty, and otherwise loads v.path itself. The
     * listener only records success in holder.imageLoaded for the retry logic. Both callbacks
     * return false, so Glide still puts the result or the placeholder into the view.
     * thumbnail(0.3f) first shows a copy at 30% of full size.
     */
    private void loadImage(Video v, final MyViewHolder holder) {
        String url = v.path;
        if(v.thumbLink!=null&&v.thumbLink.length()>0)url = v.thumbLink;

        Glide.with(App.getInstance())
                .asBitmap()
                .load(url).listener(new RequestListener<Bitmap>() {
            @Override
            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                holder.imageLoaded = false;
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                holder.imageLoaded = true;
                return false;
            }
        }).thumbnail(0.3f).placeholder(R.drawable.ic_video).into(holder.image);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public ImageView action;
        public ImageView image;
        public ImageView close;
        public TextView status;
        public ProgressBar progressBar;
        /**
         * Set only while this row is the active download, and null otherwise.
         */
        public StepRunner stepRunner;
        public int counter = 0;
        /**
         * Written by loadImage's listener and read by the tick to decide whether to retry.
         */
        public boolean imageLoaded = false;
        public TextView title;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            title = itemView.findViewById(R.id.title);
            action = itemView.findViewById(R.id.action);
            image = itemView.findViewById(R.id.image);
            status = itemView.findViewById(R.id.status);
            close = itemView.findViewById(R.id.close);
            progressBar = itemView.findViewById(R.id.progressBar);

        }

    }
}
