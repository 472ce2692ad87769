/*
 * Runs queued downloads on the IntentService worker thread, fetching one URI per intent into a
 * local file or directory and reporting by broadcasts that each carry the source URI.
 * onHandleIntent reads the extras, calls download, then announces either cancellation or the
 * finished file; download itself announces the start and any I/O error. Cancel requests arrive
 * through onStartCommand on the main thread and set flags that the worker reads, also marking the
 * active progress listener so the transfer can stop. onDestroy raises the same flags.
 */
package com.dorvitor.english;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL_DOWNLOAD = "com.dorvitor.english.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.dorvitor.english.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dorvitor.english.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.dorvitor.english.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dorvitor.english.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ERROR_MESSAGE = "com.dorvitor.english.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.dorvitor.english.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dorvitor.english.extra.TOTAL_BYTES";
    public static final String EXTRA_OVERWRITE = "com.dorvitor.english.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY = "com.dorvitor.english.extra.AUTOPLAY";

    public static final String BROADCAST_DOWNLOADING = "com.dorvitor.english.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.dorvitor.english.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.dorvitor.english.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.dorvitor.english.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.dorvitor.english.FileDownloader.broadcast.PROGRESS";

    /**
     * Written on the main thread by onStartCommand and onDestroy and used on the worker thread, so
     * both are volatile; currentUri lets a cancel request target only the download in progress.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    /**
     * Replaced for each download so that cancellation reaches the listener driving the current
     * transfer.
     */
    DownloadProgressListener progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the file written, the existing file when overwriting is off, or null on missing
     * arguments or an I/O error.
     */
    private File download(String uri, String localFile, String acceptHeader, Collection unacceptableMimeTypes, boolean overwriteFile)
    {
        if ((uri == null) || (localFile == null))
            return null;

        File file = new File(localFile);

        if (file.isDirectory())
        {
            // Name the file after the last part of the download URI
            String fileName = URLUtil.guessFileName(uri, null, null);
            if (fileName == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, fileName);
        }

        // An existing file is returned without any request or downloading broadcast, and the
        // caller still reports it as downloaded.
        if (!overwriteFile && file.exists())
            return file;

        WifiManager.WifiLock wifiLock = null;
        try
        {
            WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null)
            {
                // Without reference counting a single release frees the lock however many times
                // acquire ran.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException ex)
                {
                    // A failed acquire is only logged; the download goes on without the lock.
                    ex.printStackTrace();
                }
            }

            String localPath = file.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, uri);
            intent.putExtra(EXTRA_TO_PATH, localPath);
            sendBroadcast(intent);

            progressListener = new DownloadProgressListener(this, uri);
            DownloadProgressListener listener = progressListener;
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");

            HttpURLConnection connection = HttpDownloadHelper.openConnection(uri, acceptHeader, null, 30000, 60000);
            if (connection != null)
            {
                if ((unacceptableMimeTypes != null) && HttpDownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                {
                    connection.disconnect();
                    // FileNotFoundException is an IOException, so this reaches the catch below and
                    // is broadcast as an error carrying this message.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                HttpDownloadHelper.downloadToFile(connection, file, listener);
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            broadcastError(uri, ex.getMessage());
            return null;
        }
        finally
        {
            // Checked with isHeld because acquire may have failed or the lock may never have been
            // created.
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }
        return file;
    }

    private void broadcastCancelled(String uri)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * Sends bytes done against the total for one URI; it is not called inside this class, is
     * visible to the package and final so it cannot be overridden.
     */
    final void broadcastProgress(String uri, long progressBytes, long totalBytes)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags stops an in-flight transfer and makes the worker report it as
        // cancelled while the service is torn down.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        String localFile = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Both the URI and the target path are required; either one missing ends the request with
        // an error broadcast.
        if ((currentUri == null) || (localFile == null))
        {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File file = download(currentUri, localFile, acceptHeader, unacceptableMimeTypes, overwrite);

        // Cancellation is checked first, so a cancelled download is reported as cancelled even
        // when download returned a file; a null file otherwise means download already broadcast
        // the error.
        if (cancelled)
        {
            broadcastCancelled(currentUri);
        }
        else if (file != null)
        {
            String localPath = file.getAbsolutePath();
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

            // Reads the volatile field once for the broadcast below.
            String currentUri = this.currentUri;

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FROM_URI, currentUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
            broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel can take effect while
        // the worker thread is still downloading.
        if (intent != null)
        {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL_DOWNLOAD))
            {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ((uri == null) || ((uri.length() > 0) && uri.equals(currentUri)))
                {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(currentUri);
                    // stopSelf asks the system to stop the service, which leads to onDestroy.
                    stopSelf();
                }
            }
        }

        // Every intent, cancel requests included, is still passed to IntentService, which queues
        // it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
