/*
 * Pairs a file upload task with a status listener as a progress source for a multipart entity; it
 * only stores the two references.
 */
package unnamed;

import com.milatro.listener.StatusListener;

public final class UploadProgressSource
        implements ProgressMultipartEntity.ProgressSource {

    public final FileUploadTask parent;
    public final StatusListener listener;

    public UploadProgressSource(FileUploadTask parent, StatusListener listener) {
        this.parent = parent;
        this.listener = listener;
    }
}
