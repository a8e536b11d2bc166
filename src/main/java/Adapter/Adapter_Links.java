/*
 * Shows a list of Video items as rows with a thumbnail, name, formatted size and two buttons, and
 * reports button taps to one onItemClickedListener. onCreateViewHolder inflates link_layout, and
 * onBindViewHolder fills a MyViewHolder from the list entry at that position and wires its
 * buttons. getItemCount reads the same list. Each tap passes the Video and an action code: 0 for
 * download, 1 for play.
 */
package Adapter;

import Callbacks.onItemClickedListener;

import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minezo.App;
import com.minezo.R;

import java.util.List;

import utils.Video;

public class Adapter_Links extends RecyclerView.Adapter<Adapter_Links.MyViewHolder> {
    /**
     * May be null; both click handlers check it first, so with no listener a tap does nothing.
     */
    public onItemClickedListener clickedListener;
    private List<Video> list;

    public Adapter_Links(List<Video> list, onItemClickedListener clickedListener) {
        this.clickedListener = clickedListener;
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.link_layout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        Video video = list.get(position);
        Log.e("tag1","video :"+video.name);
        holder.title.setText(video.name);
        // Two spaces is the fallback shown when there is no usable size. Size strings of three or
        // fewer characters keep it, and so do null or non-numeric ones, whose exception is
        // swallowed below. "2048" has four characters, so it is parsed as a byte count and
        // formatted.
        String size="  ";
        try {
            if (video.size.length()>3) {
                size = Formatter.formatShortFileSize(App.getInstance(), Long.parseLong(video.size));
            }
        }catch (Exception e){

        }

        Glide.with(App.getInstance()).load(video.thumbLink).placeholder(R.drawable.ic_video).into(holder.image);
        // Alpha is set in both branches because holders are reused across rows, so a play button
        // dimmed for a chunked item must be restored for the next one.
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
                    clickedListener.onClick(video,0);
                }
            }
        });
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For chunked videos, play taps are dropped as well as dimmed; download still
                // reports.
                if (clickedListener != null && !video.chunked) {
                    clickedListener.onClick(video,1);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up its child views once, so binding does not repeat findViewById.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public View parent;
        public TextView title;
        public ImageView download;
        public ImageView image;
        public ImageView play;
        public TextView size;

        public MyViewHolder(View itemView) {
            super(itemView);
            parent = itemView;
            image = itemView.findViewById(R.id.image);
            play = itemView.findViewById(R.id.play);
            title = itemView.findViewById(R.id.title);
            size = itemView.findViewById(R.id.size);
            download = itemView.findViewById(R.id.download);
        }

    }
}
