/*
 * Turns a WebView into a browser that watches the pages it loads and collects downloadable video
 * links for the current page into videolist. Each loaded resource goes down one site-specific
 * path, chosen by matching the URL box text. Facebook pages get an injected script that calls
 * processVideo through the "FBDownloader" JavaScript bridge. Vimeo, Dailymotion and all other
 * sites are probed from Java. Every path ends in addVideoToList, which highlights the download
 * button. Tapping that button opens a list where a video can be downloaded through DownloadService
 * or played, and navigating to a new URL clears the list and resets the button.
 */
package com.minezo;

import Adapter.Adapter_Links;
import Adapter.Adapter_Links_qualities;

import Callbacks.onItemClickedListener;
import Callbacks.onQualityClickedListener;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.Uscreen;
import utils.Video;
import utils.VideoContentSearch;
import utils.jsCodeManager;
import utils.quality;
import utils.vimeoHelper;

public class MainActivity extends AppCompatActivity {


    /**
     * Default only; onCreate replaces it with the "website" intent extra, which is both the first
     * page loaded and the target of the home_website button.
     */
    String website = "https://m.facebook.com";
    /**
     * Videos found for the current page. It is cleared when doUpdateVisitedHistory sees a new URL
     * and before Facebook or Instagram results are added. Entries are removed once handed to
     * DownloadService.
     */
    List<Video> videolist;
    FloatingActionButton download;
    ProgressBar progressBar;
    /**
     * HTTPS socket factory as it was at startup, put back as the process-wide default when each
     * VideoContentSearch starts and finishes.
     */
    private SSLSocketFactory defaultSSLSF;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured before setupWebView so the value is taken before any VideoContentSearch can
        // run.
        defaultSSLSF = HttpsURLConnection.getDefaultSSLSocketFactory();
        setContentView(R.layout.activity_main);
        // page must be set before setupWebView, which configures it and starts the first load. The
        // WebView delivers its callbacks later on the main thread, after this onCreate has also
        // assigned urlBox, which those callbacks read.
        page = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        website = getIntent().getStringExtra("website");
        setupWebView();

        videolist = new ArrayList<>();
        urlBox = findViewById(R.id.link_text);
        urlBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action navigates, using the typed text exactly as
                // entered with no scheme added. Other actions return false so the default editor
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    page.loadUrl(urlBox.getText().toString());
                    return true;
                }
                return false;
            }
        });

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, DownloadsActivity.class));
            }
        });
        findViewById(R.id.back1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same history rule as onBackPressed, except it shows a toast instead of closing
                // the activity when there is no history.
                if(page.canGoBack()){
                    page.goBack();
                }else{
                    Toast.makeText(MainActivity.this, "Cant go back", Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page.reload();
            }
        });
        findViewById(R.id.home_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page.loadUrl(website);
            }
        });

    }

    @Override
    protected void onDestroy() {
        // page is nulled after destroy; onPause and onResume check for null before forwarding to
        // it.
        page.destroy();
        page = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // The hardware back key walks the WebView history first and only leaves the activity once
        // that history is empty.
        if(page.canGoBack()){
            page.goBack();
        }else {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = page.getSettings();
        // JavaScript and DOM storage must be on for the injected Facebook and Instagram scripts
        // and for the sites themselves to run.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Exposes this activity's @JavascriptInterface methods (processVideo, processInstaVideo)
        // to page scripts under the name FBDownloader; the injected Facebook script calls
        // FBDownloader.processVideo.
        page.addJavascriptInterface(this, "FBDownloader");
        page.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                Log.e("tag7","new url"+url);
                // Only a URL different from the last one resets state, so reloading the same page
                // keeps the found videos. oldUrl starts empty, so the first page always triggers a
                // reset. The black-on-white colors are the idle look that animateButton replaces.
                if(!oldUrl.equals(url)){
                    oldUrl = url;
                    videolist.clear();
                    urlBox.setText(url);
                    download.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
                    ViewCompat.setBackgroundTintList(download, ColorStateList.valueOf(Color.WHITE));
                    super.doUpdateVisitedHistory(view, url, isReload);
                }
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                // The page title is read before branching; only the generic VideoContentSearch
                // path uses it.
                String title =view.getTitle();

                // Branch order matters because all checks are substring tests on the URL box text,
                // and the first match wins. On YouTube no detection runs at all.
                if(isWebsiteYoutube()){

                }else if(isWebsiteFacebook()) {
                    // Defines window.prepareVideo and runs it at once. It scans div elements whose
                    // data-sigil contains inlineVideo and deletes that sigil so repeated runs skip
                    // them. It parses the element's data-store JSON and takes the background image
                    // of its first i element, with "something" as the fallback. It takes a title
                    // from a nearby p element, falling back to the video ID, then sets an onClick
                    // that passes src, videoID, image and title to FBDownloader.processVideo.
                    page.loadUrl("javascript:(window.prepareVideo = function() { var el = document.querySelectorAll('div[data-sigil]');for(var inter=0;inter<el.length; inter++){var sigil = el[inter].dataset.sigil;if(sigil.indexOf('inlineVideo') > -1){delete el[inter].dataset.sigil;var jsonData = JSON.parse(el[inter].dataset.store);var bg =\"something\";try{var img = el[inter].getElementsByTagName(\"i\")[0];var style = img.currentStyle || window.getComputedStyle(img, false);bg = style.backgroundImage.slice(4, -1).replace(/\"/g, \"\");}catch(e){}var title1 = jsonData['videoID'];try{if(el[inter].parentElement.parentElement.parentElement.previousSibling.getElementsByTagName(\"span\").length >0){  title1 = el[inter].parentElement.parentElement.parentElement.previousSibling.getElementsByTagName(\"span\")[0].getElementsByTagName(\"p\")[0].textContent;}else{  title1 = el[inter].parentElement.parentElement.parentElement.previousSibling.getElementsByTagName(\"p\")[0].textContent;}}catch(e){};el[inter].setAttribute('onClick', 'FBDownloader.processVideo(\"'+jsonData['src']+'\",\"'+jsonData['videoID']+'\",\"'+bg+'\",\"'+title1+'\");');}}})()");
                    // Runs again on every resource load and makes prepareVideo the window onload
                    // handler, so elements added later in the load are also wired up.
                    page.loadUrl("javascript:(function() { window.onload=prepareVideo; })()");
                }else if(isWebsiteInstagram()) {
                    // Instagram gets its script from jsCodeManager, then the same onload
                    // assignment of window.prepareVideo as the Facebook branch.
                    page.loadUrl(jsCodeManager.getInstaInjectCode());
                    page.loadUrl("javascript:(function() { window.onload=prepareVideo; })()");
                }else if(isWebsiteVimeo()){
                    // Only Vimeo player resources are handed to vimeoHelper, and a video is added
                    // only when onLoadFinish reports one. Failures are just logged.
                    if(url.contains("https://player.vimeo.com/video")){
                        Log.e("tag7","vimeo resource "+url);
                        new vimeoHelper(url) {
                            @Override
                            public void onLoadFailed(int i) {
                                Log.e("tag2","error while loading vimeo helper "+i+"     /   "+url);
                            }
                            @Override
                            public void onLoadFinish(Video video) {
                                Log.e("tag2","vimeo video found "+video.name);
                                addVideoToList(video);
                            }
                        }.load();
                    }
                }else if(isWebsiteDailymotion()){
                    String quality = "";
                    // A Dailymotion resource counts as a stream list only when it mentions aac,
                    // does not end in .ts (a single segment), and contains both dailymotion and
                    // proxy. The quality label comes from the URL: "…_hd…" gives "hd", and with
                    // neither _hq nor _hd it stays empty.
                    if(url.toLowerCase().contains("aac") && !url.toLowerCase().endsWith(".ts") && url.contains("dailymotion") && url.contains("proxy")){
                        if(url.contains("_hq")){
                            quality = "hq";
                        }else if(url.contains("_hd")){
                            quality = "hd";
                        }
                        Log.e("tag2","dailymotion video list found "+quality+"   "+url);
                       handleDailymotionLink(url,quality);

                    }else {
                        Log.e("tag2","dailymotion but its not list "+url);
                    }
                }
                else {
                    // Any other site sends every loaded resource URL, with the current page URL
                    // and title, to VideoContentSearch. Its start and finish callbacks reset the
                    // default HTTPS socket factory to the one saved in onCreate.
                    new VideoContentSearch(MainActivity.this,url,urlBox.getText().toString(),title){
                        @Override
                        public void onStartInspectingURL() {
                            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);

                        }

                        @Override
                        public void onFinishedInspectingURL(boolean finished) {
                            HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
                        }

                        @Override
                        public void onVideoFound(String size, String type, String link, String title, String page, boolean chunked, String website, boolean audio) {
                            String finalTitle = title;
                            // Titles are cut to 27 characters before the date suffix is appended,
                            // so a 40-character title keeps its first 27 characters.
                            if(title.length() > 27){
                                finalTitle = title.substring(0,27);

                            }
                            addVideoToList(new Video(size,type,link,finalTitle+Video.fileNameDate(),page,website,chunked,""));
                            Log.e("tag1","video name "+finalTitle);
                            Log.e("tag1","video found "+link);
                        }
                    }.start();

                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.d("VDDebug1","Url: "+url);
                return super.shouldInterceptRequest(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null tells the WebView to perform the request itself, so no response
                // is ever replaced here.
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP)
                    return shouldInterceptRequest(view, request.getUrl().toString());
                return null;
            }
        });
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
                // The bar is hidden only at exactly 100 and shown for every other value, so each
                // new load makes it visible again.
                if(newProgress == 100){
                    progressBar.setVisibility(View.INVISIBLE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });

        // The first load is started only after both clients are attached, so its navigation and
        // resource callbacks go through the detection above.
        page.loadUrl(website);

        download = findViewById(R.id.download);
        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // YouTube only shows a toast; every other site, not just Facebook and Instagram,
                // opens the bottom-sheet list.
                if(isWebsiteYoutube()){
                    Toast.makeText(MainActivity.this, "Due to legal districtions, youtube is not supported", Toast.LENGTH_SHORT).show();
                }else {

                    showLinkForFacebookAndInsta();
                }
            }
        });
    }



    private void handleDailymotionLink(final String url,final String quality) {
        Ion.with(this)
                .load(url)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if(e == null && result != null && result.contains("/sec")){
                            result = result.substring(result.indexOf("/sec") , result.length());
                            String link = url.substring(0,url.indexOf("/sec"))+result.substring(0,result.indexOf(".ts")+3);
                            // replace the fragment index with a placeholder
                            link = link.replaceAll("(frag\\()+(\\d+)+(\\))", "FRAGMENT");

                            // The title is the WebView's current title cut to 30 characters. The
                            // entry is marked chunked with size "unknown" and carries the quality
                            // label found in onLoadResource.
                            String title = page.getTitle();
                            if(title.length() > 30){
                                title = title.substring(0,30);
                            }
                            addVideoToList(new Video("unknown","mp4",link,title, urlBox.getText().toString(),"dailymotion.com", true,"",quality));
                            Log.e("tag2","dailymotion video sec link found "+link);
                        }else{
                            // A failed request and a body without "/sec" are told apart only in
                            // the log; nothing is added in either case.
                            if(e != null){
                                Log.e("tag2","dailymotion video sec not found "+e.getMessage());
                                e.printStackTrace();
                            }else {
                                Log.e("tag2","dailymotion video sec not found "+result);
                            }

                        }

                    }
                });
    }

    /**
     * Skips a video equal to one already listed, by a linear scan with Video.equals. The button is
     * animated even for duplicates. animateButton goes through runOnUiThread, so the view update
     * runs on the UI thread whichever thread calls this.
     */
    private void addVideoToList(Video video) {
        animateButton();
        boolean ifAlreadyAvailable = false;
        for(int x = 0; x < videolist.size(); x++){
            if(video.equals(videolist.get(x))){
                ifAlreadyAvailable = true;
                break;
            }
        }
        if (ifAlreadyAvailable == false){

            videolist.add(video);
        }

    }

    /**
     * Its text is the current page URL, kept in sync by doUpdateVisitedHistory, and every
     * isWebsite check reads it.
     */
    EditText urlBox;
    WebView page;
    /**
     * Dialog version of the link list. An empty list only shows a toast. After show, the panel
     * width is set to 80% of Uscreen.width, e.g. 1080 becomes 864. Action 0 downloads the video
     * and drops it from the list, action 1 plays its link in videoPlayer, and the dialog closes
     * after either.
     */
    private void showLinks() {
        if( videolist == null ||videolist.size() == 0){
            Toast.makeText(this, "No video found yet", Toast.LENGTH_LONG).show();
            return;
        }
        final Dialog d = new Dialog(MainActivity.this);
        d.setContentView(R.layout.links_dialog);
        d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        d.show();
        View bg =d.findViewById(R.id.bg);
        ViewGroup.LayoutParams params = bg.getLayoutParams();
        params.width = (int) (Uscreen.width * 0.8f);

        RecyclerView recyclerView = d.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        Adapter_Links adapter_links = new Adapter_Links(videolist, new onItemClickedListener() {
            @Override
            public void onClick(Object item, int action) {
                Video video = (Video) item;
                if(action == 0){
                    DownloadService.service.download(video);
                    Toast.makeText(MainActivity.this, video.name, Toast.LENGTH_LONG).show();
                    videolist.remove(video);
                }else if(action == 1){
                    Intent intent = new Intent(MainActivity.this, videoPlayer.class);
                    intent.putExtra("file",video.link);
                    startActivity(intent);
                }
                d.dismiss();
            }
        });
        recyclerView.setAdapter(adapter_links);

    }

    /**
     * Plain substring match, so the domain anywhere in the URL, including its query string,
     * counts.
     */
    boolean isWebsiteFacebook(){
        if(urlBox.getText().toString().contains("facebook.com")){
            return true;
        }
        return false;
    }
    boolean isWebsiteVimeo(){
        if(urlBox.getText().toString().contains("vimeo.com")){
            return true;
        }
        return false;
    }

    boolean isWebsiteInstagram(){
        if(urlBox.getText().toString().contains("instagram.com")){
            return true;
        }
        return false;
    }
    boolean isWebsiteDailymotion(){
        if(urlBox.getText().toString().contains("dailymotion.com")){
            return true;
        }
        return false;
    }

    boolean isWebsiteYoutube(){
        if(urlBox.getText().toString().contains("youtube.com")){
            return true;
        }
        return false;
    }

    /**
     * Bottom-sheet version of the link list used by the download button, with the same empty-list
     * toast. For action 0, a video with more than one quality goes to loadQualities instead of
     * being downloaded straight away. The sheet is dismissed after any action.
     */
    private void showLinkForFacebookAndInsta() {
        if( videolist == null ||videolist.size() == 0){
            Toast.makeText(this, "No video found yet", Toast.LENGTH_LONG).show();
            return;
        }
        final BottomSheetDialog d = new BottomSheetDialog(MainActivity.this);
        d.setContentView(getLayoutInflater().inflate(R.layout.link_bottom_dialog, null));
        d.show();


        RecyclerView recyclerView = d.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        Adapter_Links adapter_links = new Adapter_Links(videolist, new onItemClickedListener() {
            @Override
            public void onClick(Object item, int action) {
                Video video = (Video) item;
                if(action == 0){
                    if(video.qualities.size() > 1){
                        loadQualities(video);
                    }else {
                        DownloadService.service.download(video);
                        Toast.makeText(MainActivity.this, video.name, Toast.LENGTH_LONG).show();
                        videolist.remove(video);
                    }

                }else if(action == 1){
                    Intent intent = new Intent(MainActivity.this, videoPlayer.class);
                    intent.putExtra("file",video.link);
                    startActivity(intent);
                }
                d.dismiss();
            }
        });
        recyclerView.setAdapter(adapter_links);
    }

    /**
     * Shows a blocking progress dialog while vimeoHelper.getFileSize works on the given video. The
     * helper is built with an empty URL because only getFileSize is used. On success, the returned
     * video is shown in showQualities only if it has at least one quality; otherwise a toast says
     * none were found.
     */
    private void loadQualities(final Video video) {
        final ProgressDialog progressDialog = ProgressDialog.show(MainActivity.this, "", "Loading qualities", true);
        progressDialog.show();
        new vimeoHelper("") {
            @Override
            public void onLoadFailed(int i) {
                progressDialog.dismiss();
                Toast.makeText(MainActivity.this, "Faild to load qualities", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onLoadFinish(Video video2) {
                Log.e("tag2","vimeo video found "+video2.name);
                progressDialog.dismiss();
                if(video2.qualities.size() > 0) {
                    showQualities(video2);
                }else {
                    Toast.makeText(MainActivity.this, "Sorry no qualities found!", Toast.LENGTH_SHORT).show();
                }
            }
        }.getFileSize(video);
    }
    /**
     * Lists one video's qualities. Action 0 copies the chosen quality's link and size onto the
     * video before handing it to DownloadService, removes it from videolist and closes the sheet.
     * Action 1 plays the video's current link and leaves the sheet open.
     */
    void showQualities(final Video video){
        final BottomSheetDialog d = new BottomSheetDialog(this);
        d.setContentView(getLayoutInflater().inflate(R.layout.link_bottom_dialog, null));
        d.show();


        RecyclerView recyclerView = d.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
        Adapter_Links_qualities adapter_links = new Adapter_Links_qualities(video, new onQualityClickedListener() {
            @Override
            public void onClick(Object item, int position, int action) {
                Video video1 = (Video) item;
                quality qua = video1.qualities.get(position);
                if(action == 0){
                    video1.link = qua.link;
                    // Size is stored as text, so a quality size of 1048576 becomes "1048576".
                    video1.size = ""+qua.size;
                    DownloadService.service.download(video1);
                    Toast.makeText(MainActivity.this, video1.name, Toast.LENGTH_LONG).show();
                    videolist.remove(video1);
                    d.dismiss();
                }else if(action == 1){
                    Intent intent = new Intent(MainActivity.this, videoPlayer.class);
                    intent.putExtra("file",video1.link);
                    startActivity(intent);
                }
            }
        });
        recyclerView.setAdapter(adapter_links);
    }

    /**
     * Called from page JavaScript through the FBDownloader bridge with a post URL, fetched
     * asynchronously by Ion. The JSON path graphql.shortcode_media gives the caption (first
     * caption edge, else empty). A post with video_url replaces the list with that one video. A
     * GraphSidecar replaces it with each child that has video_url, named by its 1-based position,
     * e.g. children [image, video, video] give "2 caption" and "3 caption".
     */
    @JavascriptInterface
    public void processInstaVideo(final String url){
        Log.e("tag1","insta link "+url);



        // Reuses the WebView's cookies for this URL so the request carries the browser's session.
        String cookie = CookieManager.getInstance().getCookie(url);
        Ion.with(this)
                .load(url)
                .addHeader("accept-encoding","gzip, deflate, br")
                .addHeader("x-ig-capabilities","3w==")
                .addHeader("Accept-Language","en-GB,en-US;q=0.8,en;q=0.6")
                .addHeader("User-Agent","Instagram 9.5.2 (iPhone7,2; iPhone OS 9_3_3; en_US; en-US; scale=2.00; 750x1334) AppleWebKit/420+")
                .addHeader("Accept","*/*")
                .addHeader("Referer","https://www.instagram.com/")
                .addHeader("authority","i.instagram.com/")
                .addHeader("Cookie",cookie)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                        if(e == null) {

                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                JSONObject graphql = jsonObject.getJSONObject("graphql");
                                JSONObject shortcode_media = graphql.getJSONObject("shortcode_media");


                                JSONArray edges = shortcode_media.getJSONObject("edge_media_to_caption").getJSONArray("edges");
                                String name = "";
                                if(edges.length() > 0) {
                                    name = edges.getJSONObject(0).getJSONObject("node").getString("text");
                                }
                                String type = shortcode_media.getString("__typename");
                                if (shortcode_media.has("video_url")) {
                                    videolist.clear();
                                    String url1 = shortcode_media.getString("video_url");
                                    String thumb =  shortcode_media.getString("display_url");
                                    addInstaVideo(url1,thumb,name);
                                }else{
                                    if(type.equals("GraphSidecar")){
                                        videolist.clear();
                                        JSONArray edges2 = shortcode_media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
                                        int numbers = edges2.length();
                                        for(int x = 0; x < numbers; x++){
                                            if(!edges2.getJSONObject(x).getJSONObject("node").has("video_url"))
                                                continue;
                                            String url1 = edges2.getJSONObject(x).getJSONObject("node").getString("video_url");
                                            String thumb =  edges2.getJSONObject(x).getJSONObject("node").getString("display_url");
                                            addInstaVideo(url1,thumb,(x+1)+" "+name);

                                        }
                                    }
                                }
                            } catch (Exception e1) {
                                Log.e("tag1","exception while parsing insta result "+e1.getMessage());
                                e1.printStackTrace();
                            }

                        }else{
                            Log.e("tag1","something went wrong");
                        }
                    }
                });
    }

    /**
     * Probes the direct Instagram video URL with VideoContentSearch and names the entry with the
     * caption plus the date suffix. The thumbnail is set on the same Video object right after it
     * is offered to the list.
     */
    void addInstaVideo(String videourl,final String insta_thumb,final String name){
        new VideoContentSearch(this,videourl,urlBox.getText().toString(),name){
            @Override
            public void onStartInspectingURL() {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);

            }

            @Override
            public void onFinishedInspectingURL(boolean finished) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
            }

            @Override
            public void onVideoFound(String size, String type, String link, String title, String page, boolean chunked, String website, boolean audio) {
                String finalTitle = title;
                if(title.length() > 27){
                    finalTitle = title.substring(0,27);

                }
                Video video1 = new Video(size,type,link,name+" "+Video.fileNameDate(),page,website,false,"");
                addVideoToList(video1);
                video1.thumbLink = insta_thumb;
                Log.e("tag1","video name "+finalTitle);
                Log.e("tag1","video found "+link);
            }
        }.start();
    }

    /**
     * Invoked from the onClick the injected Facebook script adds. It clears the list so only the
     * tapped video is offered. The entry stores the page's src (url) as its link; the link
     * VideoContentSearch reports is only logged.
     */
    @JavascriptInterface
    public void processVideo(final String url,String videoID,final String bg,final String title){
        Log.e("tag1","video detected from facebook "+url);
        Log.e("tag1","vid id "+videoID);
        Log.e("tag1","vid title "+title);
        Log.e("tag1","vid bg "+ bg);
        new VideoContentSearch(this,url,urlBox.getText().toString(),title){
            @Override
            public void onStartInspectingURL() {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);

            }

            @Override
            public void onFinishedInspectingURL(boolean finished) {
                HttpsURLConnection.setDefaultSSLSocketFactory(defaultSSLSF);
            }

            @Override
            public void onVideoFound(String size, String type, String link, String title, String page, boolean chunked, String website, boolean audio) {
                videolist.clear();
                String finalTitle = title;
                if(title.length() > 27){
                    finalTitle = title.substring(0,27);

                }
                Video video = new Video(size,type,url,finalTitle+" "+Video.fileNameDate(),page,website,false,"");
                addVideoToList(video);
                video.thumbLink = bg;
                Log.e("tag1","video name "+finalTitle);
                Log.e("tag1","video found "+link);
            }
        }.start();
    }

    /**
     * Highlights the download button (white icon on colorPrimary) and pops it from 1.5x back to
     * normal size. clearAnimation stops any earlier pop from this view before the new one starts.
     */
    private void animateButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                download.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                ViewCompat.setBackgroundTintList(download, ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                download.clearAnimation();
                download.setScaleX(1.5f);
                download.setScaleY(1.5f);
                download.animate().scaleX(1).scaleY(1).start();

            }
        });

    }

    /**
     * Last URL seen by doUpdateVisitedHistory. Starts empty so the first navigation counts as a
     * change.
     */
    String oldUrl = "";


    @Override
    protected void onResume() {
        super.onResume();
        // Pauses and resumes the WebView with the activity; the null check covers the time after
        // onDestroy has cleared page.
        if(page != null) {
            page.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(page != null) {
            page.onPause();
        }
    }
}
