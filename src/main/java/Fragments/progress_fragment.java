/*
 * Shows the queue of videos still waiting to download and lets the user start that queue.
 * onViewCreated wires the download button, then showData builds the list from
 * DownloadManager.initDownloading(). showData also registers a DownloadWatcherCallback as the
 * service's only state watcher. Start, finish, error and stop events each rebuild the list, while
 * progress events are ignored. onDestroy clears the watcher so the service no longer calls into
 * this fragment.
 */
package Fragments;

import Adapter.downloading_adapter;

import Callbacks.DownloadWatcherCallback;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.minezo.DownloadService;
import com.minezo.R;

import utils.DownloadManager;
import utils.Video;

public class progress_fragment extends Fragment {

    View parent;
    RecyclerView recyclerView;
    downloading_adapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    public static progress_fragment newInstance() {
        return new progress_fragment();
    }


    public progress_fragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
            return inflater.inflate(R.layout.progress_fragment, container, false);
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        this.parent = v;
        recyclerView = parent.findViewById(R.id.recyclerView);

        v.findViewById(R.id.download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the queue only when the service exists and no download is active, so a
                // tap during a download does not replace the running one.
                if (DownloadService.service != null && !DownloadService.isDownloading()) {
                    DownloadService.service.downloadNext();
                }
            }
        });

        showData();
    }

    /**
     * Rebuilds the adapter on every call. With no queued videos the empty view shows and the
     * download button hides; otherwise the reverse.
     */
    void updateAdapter(){
        adapter = new downloading_adapter(DownloadManager.initDownloading(),null);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        if(adapter.list.size() == 0){
            parent.findViewById(R.id.empty).setVisibility(View.VISIBLE);
            parent.findViewById(R.id.download).setVisibility(View.GONE);
        }
        else {
            parent.findViewById(R.id.empty).setVisibility(View.GONE);
            parent.findViewById(R.id.download).setVisibility(View.VISIBLE);
        }
    }
    private void showData(){
        updateAdapter();
        // Needs DownloadService.service to be set; the setter replaces any earlier watcher.
        DownloadService.service.setStateWatcher(new DownloadWatcherCallback() {
            @Override
            public void onDownloadStart(Video video) {
                // downloadItem calls this right after creating the new DownloadInstance, so the
                // list is rebuilt for the newly started video.
                updateAdapter();
            }

            // Left empty, so progress ticks do not rebuild the whole list.
            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onDownloadFinished(Video video) {
                updateAdapter();
            }

            @Override
            public void onError(int error) {
                updateAdapter();
            }

            @Override
            public void onStopped() {
                updateAdapter();
            }
        });
    }


    @Override
    public void onDestroy() {
        if (DownloadService.service != null)
            DownloadService.service.stateWatcher = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
