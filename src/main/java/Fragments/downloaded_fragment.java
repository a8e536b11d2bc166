/*
 * Shows the list of finished downloads and rebuilds it whenever the download service reports a
 * completed download. Once the view exists, onViewCreated fills a RecyclerView from
 * DownloadManager.getDownloads() and toggles an empty-state view. It then puts a FinishCallback
 * into the service's single finishCallback slot, so each finish rebuilds the list. onDestroy
 * clears that slot, so the service stops calling into this fragment once it is gone.
 */
package Fragments;

import Adapter.downloads_adapter;

import Callbacks.FinishCallback;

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

public class downloaded_fragment extends Fragment {

    View parent;
    RecyclerView recyclerView;
    downloads_adapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    public static downloaded_fragment newInstance() {
        return new downloaded_fragment();
    }


    public downloaded_fragment() {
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
            return inflater.inflate(R.layout.downloaded_fragment, container, false);
    }

    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Kept because updateAdapter also runs later from the finish callback and needs the root
        // view to find the empty view.
        this.parent = v;
        recyclerView = parent.findViewById(R.id.recyclerView);
        showData();
    }

    /**
     * Builds a fresh adapter on every call instead of updating the old one, so the list always
     * matches DownloadManager at that moment; an empty list shows the empty view.
     */
    void updateAdapter(){
        adapter = new downloads_adapter(DownloadManager.getDownloads(),null,getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        if(adapter.list.size() == 0)
            parent.findViewById(R.id.empty).setVisibility(View.VISIBLE);
        else
            parent.findViewById(R.id.empty).setVisibility(View.GONE);
    }
    private void showData(){
        updateAdapter();
        // Needs DownloadService.service to be set already; only one finish listener exists, so
        // this replaces any earlier one.
        DownloadService.service.finishCallback = new FinishCallback() {
            @Override
            public void onFinish() {
                updateAdapter();
            }
        };
    }


    @Override
    public void onDestroy() {
        if (DownloadService.service != null)
            DownloadService.service.finishCallback = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
