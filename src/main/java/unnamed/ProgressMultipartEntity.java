/*
 * Wraps the output stream a MultipartEntity writes to, so every write adds to a byte count and
 * reports percentage progress to the StatusListener held by the UploadProgressSource.
 */
package unnamed;

import com.milatro.listener.StatusListener;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

// Multipart entity that reports upload progress as a percentage of the total size.
public final class ProgressMultipartEntity extends MultipartEntity {

  public final ProgressSource progressSource;

  public ProgressMultipartEntity(UploadProgressSource progressSource) {
    super();
    this.progressSource = progressSource;
  }

  @Override
  public final void writeTo(OutputStream outstream) throws IOException {
    // Progress is counted on the stream the entity encodes into, so it counts the multipart bytes
    // with boundaries and headers included.
    super.writeTo(new ProgressOutputStream(outstream, progressSource));
  }

  public static final class ProgressOutputStream extends FilterOutputStream {

    public final ProgressSource progressSource;
    public long bytesWritten;

    public ProgressOutputStream(OutputStream out, ProgressSource progressSource) {
      super(out);
      this.progressSource = progressSource;
      bytesWritten = 0;
    }

    @Override
    public final void write(byte buffer[], int offset, int length) throws IOException {
      out.write(buffer, offset, length);
      bytesWritten += length;
      // progressSource is cast back to UploadProgressSource, the type the constructor takes, to
      // reach its listener and parent.contentLength.
      UploadProgressSource callback = (UploadProgressSource) this.progressSource;
      StatusListener listener = callback.listener;
      if (listener != null) {
        // The percentage is bytesWritten divided by contentLength, times 100, truncated: 512 of
        // 2048 bytes gives 25. The float division keeps it from staying 0 until the very end.
        listener.onProgress((int) ((bytesWritten / (float) callback.parent.contentLength) * 100));
      }
    }

    @Override
    public final void write(int oneByte) throws IOException {
      out.write(oneByte);
      // Single-byte writes are counted and reported the same way as array writes.
      ++bytesWritten;
      UploadProgressSource callback = (UploadProgressSource) this.progressSource;
      StatusListener listener = callback.listener;
      if (listener != null) {
        listener.onProgress((int) ((bytesWritten / (float) callback.parent.contentLength) * 100));
      }
    }
  }

  public interface ProgressSource {

  }
}
