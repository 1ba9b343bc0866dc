package tv.gallelin.ott;

import android.net.Uri;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadIndex;
import com.google.android.exoplayer2.offline.DownloadRequest;

import java.io.IOException;

/**
 * Looks up stored downloads in ExoPlayer's download index.
 */
public class DownloadTracker {
    private final DownloadIndex downloadIndex;

    public DownloadTracker(DownloadIndex downloadIndex) {
        this.downloadIndex = downloadIndex;
    }

    /**
     * Returns the stored request for the uri (downloads are keyed by the uri string), or a request
     * without stream keys when nothing usable is stored for it.
     */
    public DownloadRequest getDownloadRequest(Uri uri) {
        try {
            Download download = downloadIndex.getDownload(uri.toString());
            // A failed download's request is not reused. The caller then gets a fresh request for
            // the uri, the same as when nothing is stored.
            if (download != null && download.state != Download.STATE_FAILED) {
                return download.request;
            }
        } catch (IOException e) {
            // an unreadable index counts as nothing stored
        }
        // The id and the uri are both the uri, so a later download of it is found under the same
        // key.
        return new DownloadRequest.Builder(uri.toString(), uri).build();
    }
}
