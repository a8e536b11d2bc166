/*
 * Downloads one video into a folder named after the app in public external storage, using an
 * AsyncTask that starts as soon as the object is built. doInBackground chooses one of two paths.
 * The single-stream path resumes with an HTTP Range header. The chunked path fetches numbered
 * fragments or playlist segments one after another, appends them to one file and keeps the chunk
 * count in a cache file. The worker returns either a path String or an Integer status, and
 * onPostExecute turns that into one DownloadCallback call. Other threads can set the volatile stop
 * flag and poll getDownloadSpeed and getDownloadProgress, which read byte counters the worker
 * keeps updating.
 */
package utils;

import Callbacks.DownloadCallback;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.minezo.App;
import com.minezo.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.text.DecimalFormat;

public class DownloadInstance extends AsyncTask {

    public Video video;
    public DownloadCallback callback;
    /**
     * Used only by the single-stream path; the chunked path writes through a local variable of the
     * same name, so this stays null and speed is measured from bytesOfChunk instead.
     */
    private File downloadFile = null;
    /**
     * Byte count seen at the last getDownloadSpeed call, or the resume offset before the first
     * call; getDownloadProgress divides this by totalSize.
     */
    private long prevDownloaded = 0;
    private long downloadSpeed = 0;
    private long totalSize = 0;
    /**
     * Holds the chunk being fetched; a new one replaces it for each chunk.
     */
    private ByteArrayOutputStream bytesOfChunk;
    private boolean chunked;
    /**
     * Volatile so that a flag set from another thread through stop() is seen by the worker loops,
     * which check it between 1024-byte reads.
     */
    private volatile boolean stop = false;

    public DownloadInstance(Video video, DownloadCallback callback) {

        this.video = video;
        this.callback = callback;
        // The task is queued here, so the fields above must be set first; callers never call
        // execute themselves.
        execute();
        Log.e("dnInstance", "start downloading " + video.name + "    " + video.link);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        Log.e("dnInstance", "on background");
        // Clears any earlier stop request so that a stop set before the task ran does not end this
        // run at once.
        stop = false;
        chunked = video.chunked;
        if (chunked) {
            // Resets the counters the polling methods read, so speed and progress start from zero
            // for this run.
            downloadFile = null;
            prevDownloaded = 0;
            downloadSpeed = 0;
            totalSize = 0;
            return handleChunkedDownload();
        } else {
            return handleNormalDownload();
        }
    }

    /**
     * Downloads a single file, resuming with an HTTP Range request when the target file already
     * exists. It returns the file path on success. It returns -2 for a name that leaves the app
     * directory or a FileNotFoundException, -3 when the directory cannot be made, -4 when stopped,
     * and 0 for a null connection, a stream that ends before video.size or another IOException.
     */
    Object handleNormalDownload() {
        // Zeroed before the resume check so that a fresh file reports no prior bytes.
        prevDownloaded = 0;
        try {
            Log.e("dnInstance", "handleNormalDownload");
            totalSize = Long.parseLong(video.size);
            URL url = new URL(video.link);
            URLConnection connection = url.openConnection();
            String filename = video.name + "." + video.type;
            File dir = Environment.getExternalStoragePublicDirectory(App.getInstance().getString(R.string.app_name));
            boolean directoryExists = true;
            if (!dir.exists()) {
                // mkdir creates only the last folder; mkdirs is the fallback that also creates
                // missing parent folders.
                directoryExists = dir.mkdir();
                if (!directoryExists)
                    directoryExists = dir.mkdirs();
            }
            if (!directoryExists) {
                Log.e("dnInstance", "directory doesn't exist");
                return -3;
            } else
                Log.e("dnInstance", "directoryExists good");
            downloadFile = new File(Environment.getExternalStoragePublicDirectory(App.getInstance().getString(R.string.app_name)), filename);
            // Rejects names whose canonical path leaves the folder, such as a video name
            // containing "../".
            if (!isInsideDirectory(dir, downloadFile)) {
                Log.e("dnInstance", "invalid file name " + filename);
                downloadFile = null;
                return -2;
            }
            // Recorded before any bytes move, so the caller knows the target path even if the
            // download later stops or fails.
            video.path = downloadFile.getPath();
            if (connection != null) {
                FileOutputStream outputStream = null;
                if (downloadFile.exists()) {
                    Log.e("dnInstance", "continue old download good");
                    prevDownloaded = downloadFile.length();
                    // resume from the bytes already on disk
                    connection.setRequestProperty("Range", "bytes=" + downloadFile.length() + "-");
                    connection.connect();
                    // Append mode, so the ranged response lands after the bytes already on disk.
                    outputStream = new FileOutputStream(downloadFile.getAbsolutePath(), true);
                } else {
                    connection.connect();
                    if (downloadFile.createNewFile()) {
                        outputStream = new FileOutputStream(downloadFile.getAbsolutePath(), true);
                        Log.e("dnInstance", "creating new download file");
                    }
                }
                if (outputStream != null && downloadFile.exists()) {
                    Log.e("dnInstance", "creating continue to download");
                    InputStream inputStream = connection.getInputStream();
                    ReadableByteChannel rbc = Channels.newChannel(inputStream);
                    FileChannel foc = outputStream.getChannel();

                    try {
                        // File length is the progress measure: for a 1000-byte video resumed at
                        // 600 bytes, the loop runs until the file reaches 1000.
                        while (downloadFile.length() < totalSize) {

                            if (stop) {
                                Log.e("dnInstance", "download stoped");
                                return -4;
                            }
                            // Each pass appends at most 1024 bytes, so the stop flag is checked
                            // between small transfers. None means the stream ended before
                            // video.size.
                            if (foc.transferFrom(rbc, foc.size(), 1024) == 0) {
                                Log.e("dnInstance", "stream ended at " + downloadFile.length());
                                return 0;
                            }
                            if(downloadFile==null)
                                return -3;
                        }
                    } finally {
                        rbc.close();
                        inputStream.close();
                        outputStream.flush();
                        outputStream.close();
                        foc.close();
                    }
                    Log.e("dnInstance", "closing download and finishing");
                }
                // Asks the media scanner to index the finished file so it shows up in gallery
                // apps; the completion listener does nothing.
                MediaScannerConnection.scanFile(App.getInstance(), new String[] {downloadFile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });
                return downloadFile.getPath();
            } else {
                return 0;
            }

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            Log.e("dnInstance", video.name + " file not found " + fe.getMessage());
            return -2;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("dnInstance", "download exception " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Runs on the UI thread with the value doInBackground returned; int codes arrive boxed as
     * Integer because the return type is Object.
     */
    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        if (result instanceof String) {
            Log.e("dnInstance", "video downloaded " + video.name + "   " + result);
            downloadFinished((String) result);
        } else if (result instanceof Integer) {
            // Only -4 counts as a user stop; every other number, including 0 and -5, goes to
            // onError with the code unchanged.
            if((Integer)result==-2){
                Log.e("dnInstance", "download error file not found " + video.name);
                downloadError((Integer) result);
            }else if((Integer)result==-3) {
                Log.e("dnInstance", "download error directory not found");
                downloadError((Integer) result);
            }else if((Integer)result==-4) {
                downloadStopped();
                Log.e("dnInstance", "download stoped" );
            }else {
                Log.e("dnInstance", "Something went wrong" + result);
                downloadError((Integer) result);
            }
        }
    }

    private void downloadStopped() {
        if (callback != null)
            callback.onStopped();
    }

    private void downloadFinished(String result) {
        // The saved file path is stored in the page field of the video, not in path, before the
        // callback receives the video.
        video.page = result;
        if (callback != null)
            callback.onDownloadFinished(video);
    }

    private void downloadError(int result) {
        if (callback != null)
            callback.onError(result);
    }

    /**
     * Returns the file path when the chunk source runs out, -2 for a name that leaves its
     * directory, -3 for a directory or I/O error, -4 when stopped and -5 when the progress file
     * cannot be deleted at the end.
     */
    private Object handleChunkedDownload() {
        try {
            String filename = video.name;
            String extension = video.type;
            File dir = Environment.getExternalStoragePublicDirectory(App.getInstance().getString(R.string.app_name));
            boolean directoryExists = true;
            if (!dir.exists()) {
                directoryExists = dir.mkdir();
                if (!directoryExists)
                    directoryExists = dir.mkdirs();
            }
            if (!directoryExists) {
                Log.e("dnInstance", "directory doesn't exist");
                return -3;
            }
            // the progress file holds the number of chunks already downloaded
            File progressFile = new File(App.getInstance().getCacheDir(), filename + ".dat");
            File downloadFile = new File(Environment.getExternalStoragePublicDirectory(App.getInstance().getString(R.string.app_name)), filename + "." + extension);
            if (!isInsideDirectory(dir, downloadFile) || !isInsideDirectory(App.getInstance().getCacheDir(), progressFile)) {
                Log.e("dnInstance", "invalid file name " + filename);
                return -2;
            }
            video.path = downloadFile.getPath();
            long downloadedChunks = 0;
            // The progress file stores one long written by DataOutputStream, so readLong gives the
            // number of chunks already appended.
            if (progressFile.exists()) {
                FileInputStream fis = new FileInputStream(progressFile);
                DataInputStream in = new DataInputStream(fis);
                downloadedChunks = in.readLong();
                in.close();
                fis.close();
                if (!downloadFile.exists()) {
                    if (!downloadFile.createNewFile()) {
                        Log.e("dnInstance", "can not create file for download");
                    }
                }
            } else {
                // If the video file exists but there is no progress file, nothing is created, so
                // the loop below is skipped and the existing file is returned as finished; a
                // completed chunked download ends in exactly that state because its progress file
                // is deleted.
                if (!downloadFile.exists()) {
                    if (!downloadFile.createNewFile()) {
                        Log.e("dnInstance", "can not create file for download");
                    }
                    if (!progressFile.createNewFile()) {
                        Log.e("dnInstance", "can not create progressFile");
                    }
                    downloadedChunks = 0;
                }
            }

            if (downloadFile.exists() && progressFile.exists()) {
                while (true) {
                    // Reset for each chunk because speed for this path is measured against the
                    // size of the fresh bytesOfChunk buffer.
                    prevDownloaded = 0;
                    String url = null;
                    int rule = -1;
                    // A website not listed leaves the rule at -1 and the URL null, which ends the
                    // loop at once as if all chunks were done.
                    if (video.website.equals("dailymotion.com")) {
                        rule = 0;
                    } else if (video.website.equals("twitter.com")) {
                        rule = 1;
                    } else if (video.website.equals("metacafe.com")) {
                        rule = 2;
                    } else if (video.website.equals("myspace.com")) {
                        rule = 3;
                    }

                    switch (rule) {
                        case 0:
                            url = getNextChunkWithDailymotionRule(downloadedChunks);
                            break;
                        case 1:
                            url = getNextChunkWithM3U8Rule(downloadedChunks);
                            break;
                        case 2:
                            url = getNextChunkWithM3U8Rule(downloadedChunks);
                            break;
                        case 3:
                            url = getNextChunkWithM3U8Rule(downloadedChunks);
                            break;
                    }
                    // A null URL means there are no more chunks; removing the progress file marks
                    // the download complete for later runs.
                    if(url==null)
                    {
                        if(!progressFile.delete()) {
                            Log.e("dnInstance", "can't delete progressFile");
                            return -5;
                        }
                        break;
                    }
                    bytesOfChunk = new ByteArrayOutputStream();
                    try {
                        try {
                            URL u = new URL(url);
                            URLConnection connection = u.openConnection();
                            if (connection != null) {
                                InputStream inputStream = connection.getInputStream();
                                ReadableByteChannel rbc = Channels.newChannel(inputStream);
                                WritableByteChannel wbc = Channels.newChannel(bytesOfChunk);
                                ByteBuffer buffer;
                                // The whole chunk is collected in memory before anything is
                                // written, so a stop or error mid-chunk leaves the video file
                                // holding only whole chunks.
                                while (true) {
                                    if (stop) {
                                        rbc.close();
                                        return -4;
                                    }
                                    buffer = ByteBuffer.allocateDirect(1024);
                                    if (rbc.read(buffer) == -1) {
                                        break;
                                    }
                                    buffer.flip();
                                    wbc.write(buffer);
                                }

                                // The chunk is appended before the counter is raised, so the
                                // stored count never includes a chunk that is not on disk.
                                FileOutputStream fileOutputStream = new FileOutputStream(downloadFile, true);
                                fileOutputStream.write(bytesOfChunk.toByteArray());
                                fileOutputStream.close();
                                // Overwrite mode, so the file always holds exactly one long.
                                fileOutputStream = new FileOutputStream(progressFile, false);
                                DataOutputStream out = new DataOutputStream(fileOutputStream);
                                downloadedChunks++;
                                out.writeLong(downloadedChunks);
                                out.close();
                                fileOutputStream.close();
                                Log.d("dnInstance", "downloaded chunk " + downloadedChunks);
                                rbc.close();
                                inputStream.close();
                                bytesOfChunk.close();
                            }
                        } catch (FileNotFoundException fe) {
                            if (!progressFile.delete()) {
                                Log.e("dnInstance", "can't delete progressFile");
                            }
                            break;
                        }
                    } catch (IOException e) {
                        // Other I/O errors end the download as an error but keep the progress
                        // file, so a later run retries the same chunk.
                        e.printStackTrace();
                        return -3;
                    }
                }
            }
            MediaScannerConnection.scanFile(App.getInstance(), new String[] {downloadFile.getAbsolutePath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });
            return downloadFile.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("dnInstance", "error while downloading " + e.getMessage());
            return -3;
        }
    }


    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the trailing separator
     * keeps "/data/app2/x" from matching the folder "/data/app".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        if (!directoryPath.endsWith(File.separator)) {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    /**
     * Chunk numbers in the URL are 1-based: chunkIndex 0 gives "frag(1)", chunkIndex 4 gives
     * "frag(5)".
     */
    private String getNextChunkWithDailymotionRule(long chunkIndex) {
        chunkIndex++;
        // replaceAll treats the first argument as a regular expression; every occurrence of the
        // marker in the link is replaced.
        return video.link.replaceAll("FRAGMENT", "frag(" + chunkIndex + ")");
    }

    /**
     * Same 1-based numbering: chunkIndex 2 gives "segment-3".
     */
    private String getNextChunkWithVimeoRule(long chunkIndex) {
        chunkIndex++;
        return video.link.replaceAll("SEGMENT", "segment-" + chunkIndex);
    }

    /**
     * Re-reads the playlist at video.link on every call and returns the URL of chunk number
     * chunkIndex. The first line ending in ".ts" (or ".mp4", depending on website) is chunk 0.
     * Returns null when that line does not exist, and throws when the playlist cannot be read.
     */
    private String getNextChunkWithM3U8Rule(long chunkIndex) throws IOException {
        String url = video.link;
        String rule = video.website;
        String segmentURL = null;
        try {
            InputStream is = new URL(url).openConnection().getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                // Only twitter.com and myspace.com look for ".ts" lines and only metacafe.com
                // looks for ".mp4"; any other website finds no match and gets null.
                if (line != null && ((rule.equals("twitter.com") || rule.equals("myspace.com")) && line.endsWith(".ts"))) {
                    segmentURL = line;
                    break;
                } else if (line != null && (rule.equals("metacafe.com") && line.endsWith(".mp4"))) {
                    segmentURL = line;
                    break;
                }
            }

            // each segment line is preceded by a tag line, so skip two lines per chunk
            if (segmentURL != null) {
                // For chunkIndex 0 the first match is kept. For chunkIndex 2, four more lines are
                // read and the fourth is kept. Past the end of the playlist readLine gives null,
                // which the caller treats as completion.
                for (long i = 1; i < chunkIndex + 1; i++) {
                    br.readLine();
                    segmentURL = br.readLine();
                }
            }
            br.close();
            isr.close();
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        String ret = null;
        if (segmentURL != null) {
            switch (rule) {
                case "dailymotion.com":
                    break;
                case "twitter.com":
                    String host = "https://video.twimg.com";
                    Log.e("dnInstance", "downloading chunk " + (chunkIndex + 1) + ": " + host + segmentURL);
                    ret = host + segmentURL;
                    break;
                case "metacafe.com":
                    url = url.substring(0, url.lastIndexOf("/") + 1);
                    Log.e("dnInstance", "downloading chunk " + (chunkIndex + 1) + ": " + url + segmentURL);
                    ret = url + segmentURL;
                    break;
                case "myspace.com":
                    url = url.substring(0, url.lastIndexOf("/") + 1);
                    Log.e("dnInstance", "downloading chunk " + (chunkIndex + 1) + ": " + url + segmentURL);
                    ret = url + segmentURL;
                    break;
            }
            return ret;
        } else
            return null;
    }

    /**
     * Only sets the flag; the worker notices it before its next 1024-byte transfer and then
     * returns -4, which reaches onStopped.
     */
    public void stop() {
        Log.d("dnInstance", "stop: called");
        stop = true;
    }

    public void forceStopIfNecessary(){
        stop=true;
    }

    /**
     * Returns the bytes gained since the previous call, so the value is a rate per polling
     * interval and the caller must poll at a steady pace. Each call also moves prevDownloaded,
     * which getDownloadProgress reads.
     */
    public long getDownloadSpeed() {
        if (!chunked) {
            if (downloadFile != null) {
                long currentDownloaded = downloadFile.length();
                downloadSpeed = currentDownloaded - prevDownloaded;
                prevDownloaded = currentDownloaded;
                return downloadSpeed;
            } else {
                return 0;
            }
        } else {
            if (bytesOfChunk != null) {
                // Measures only the chunk in progress; when a new chunk starts, both this size and
                // prevDownloaded begin again at zero.
                long currentDownloaded = bytesOfChunk.size();
                downloadSpeed = currentDownloaded - prevDownloaded;
                prevDownloaded = currentDownloaded;
                return downloadSpeed;
            } else {
                return 0;
            }
        }
    }

    public String getDownloadSpeedStr() {
        long speed = getDownloadSpeed();
        if (speed <= 0) {
            return "0";
        }
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        // Picks the unit by powers of 1024: 1536 gives log ratio 1.06, truncated to 1, so 1536 /
        // 1024 prints "1.5 KB"; 500 gives 0 and prints "500 B".
        int digitGroups = (int) (Math.log10(speed) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(speed/ Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
    public int getDownloadProgress() {
        if (!chunked) {
            if (downloadFile != null) {
                // Uses the byte count from the last getDownloadSpeed call, so progress moves only
                // while speed is being polled: 250 of 1000 bytes gives 25. The chunked path always
                // reports 0.
                return (int) (((float) prevDownloaded / (float) totalSize) * 100f);

            } else {
                return 0;
            }
        } else {
            return 0;
        }

    }
}
