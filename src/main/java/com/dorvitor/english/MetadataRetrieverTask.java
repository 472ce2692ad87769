/*
 * Reads tag metadata for one track off the main thread, from the AssetFileDescriptor passed as the
 * first execute argument. The resulting TrackMetadata is handed to a MetadataCallback4 on the main
 * thread. A null descriptor or any runtime failure yields TrackMetadata.empty() instead of an
 * error. Cancelling the task drops the listener, so a cancelled lookup never reports a result.
 */
package com.dorvitor.english;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * An asynchronous task to extract metadata about a track
 */
public final class MetadataRetrieverTask extends AsyncTask implements TrackInfoTask {
    private MetadataCallback4 listener;

    /**
     * @param listener Listener to be updated with results
     */
    public MetadataRetrieverTask(MetadataCallback4 listener) {
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Attempt to extract metadata from an AssetFileDescriptor
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        // It starts as the empty metadata, so a null descriptor or a thrown exception still
        // returns a non-null result.
        TrackMetadata metadata = TrackMetadata.empty();

        // Only params[0] is read, and a call with no arguments throws
        // ArrayIndexOutOfBoundsException.
        AssetFileDescriptor assetFileDescriptor = (AssetFileDescriptor) params[0];
        if (assetFileDescriptor != null) {
            try {
                // The offset and length limit reading to the descriptor's own region, which
                // matters when the track sits inside a larger file such as a packaged asset.
                mediaMetadataRetriever.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(),
                        assetFileDescriptor.getLength());
                // Artist falls back to the album-artist tag when the artist tag comes back null;
                // the other fields are passed as the retriever returns them, null included.
                TrackMetadataBuilder trackMetadataBuilder = new TrackMetadataBuilder();

                // Build metadata object
                metadata = trackMetadataBuilder
                        .withTitle(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .withArtist(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ?
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) :
                                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .withAlbum(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .withYear(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .withDuration(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .withGenre(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (IllegalArgumentException e) {
                // Both handlers only log, so a failed extraction leaves metadata as the empty
                // value.
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // This runs after success or failure, so the retriever's native resources are
                // freed before returning.
                try { mediaMetadataRetriever.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        return metadata;
    }

    @Override
    protected final void onCancelled() {
        // Clearing the listener, together with the isCancelled check below, keeps a cancelled
        // lookup from calling back.
        listener = null;
    }

    @Override
    protected final void onPostExecute(Object result) {
        TrackMetadata metadata = (TrackMetadata) result;
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(metadata);
        }
    }
}
