/*
 * Lists the quality entries of a single Video, one row each with its label, formatted size, and
 * play and download buttons. Both the row count and each row's data come from video.qualities, so
 * that list must not change without the adapter being notified. Taps reach an
 * onQualityClickedListener with the Video, the row's index into qualities and an action code: 0
 * for download, 1 for play.
 */
package Adapter;

import Callbacks.onQualityClickedListener;

import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minezo.App;
import com.minezo.R;

import utils.Video;
import utils.quality;

public class Adapter_Links_qualities extends RecyclerView.Adapter<Adapter_Links_qualities.MyViewHolder> {
    public onQualityClickedListener clickedListener;
    /**
     * The one Video whose qualities list backs every row.
     */
    private Video video;

    public Adapter_Links_qualities(Video video, onQualityClickedListener clickedListener) {
        this.clickedListener = clickedListener;
        this.video = video;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_quality_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        quality qua = video.qualities.get(position);
        Log.e("tag1","video :"+qua.quality);
        holder.quality.setText(qua.quality);
        // Shown as blank if formatting throws. Unlike Adapter_Links, qua.size is passed straight
        // in, with no length check.
        String size="  ";
        try {
            size = Formatter.formatShortFileSize(App.getInstance(), qua.size);
        }catch (Exception e){
        }

        // chunked belongs to the whole Video, so every quality row is dimmed or restored together;
        // both branches run because holders are recycled.
        if(video.chunked){
            holder.play.setAlpha(0.3f);
        }else{
            holder.play.setAlpha(1.0f);
        }
        holder.size.setText(size);

        holder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickedListener != null) {
                    clickedListener.onClick(video,position,0);
                }
            }
        });
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play is suppressed for chunked videos, while download still fires.
                if (clickedListener != null && !video.chunked) {
                    clickedListener.onClick(video,position,1);
                }
            }
        });
    }
    @Override
    public int getItemCount() {
        return video.qualities.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView download;
        public TextView quality;
        public TextView play;
        public TextView size;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            play = itemView.findViewById(R.id.play);
            quality = itemView.findViewById(R.id.quality);
            size = itemView.findViewById(R.id.size);
            download = itemView.findViewById(R.id.download);
        }

    }
}
