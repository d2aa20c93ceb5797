/*
 * A UTF-8 string request body that reports upload progress: writeTo first gives the Progress the
 * total byte length, then writes through a CountingOutputStream that reports the running byte
 * count after every write.
 */
package au.com.bravarel.cellar.data.net;

import au.com.bravarel.cellar.sync.Progress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

public class ProgressStringEntity extends StringEntity {
    public static class CountingOutputStream extends FilterOutputStream {
        private final Progress listener;
        /**
         * Cumulative count of bytes passed to the wrapped stream.
         */
        private int transferred;

        public CountingOutputStream(final OutputStream out, Progress listener) {
            super(out);
            this.listener = listener;
            transferred = 0;
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
            // Reports the running total, not the chunk size: writes of 4096 and then 100 bytes
            // report 4096, then 4196.
            transferred += len;
            listener.reportProgress(transferred);
        }

        @Override
        public void write(final int b) throws IOException {
            out.write(b);
            transferred++;
            listener.reportProgress(transferred);
        }
    }

    public final Progress progress;

    public ProgressStringEntity(String content, Progress progress) throws UnsupportedEncodingException {
        super(content, "UTF-8");
        this.progress = progress;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The content length is cast to int before it becomes the progress total.
        progress.begin((int) getContentLength());
        super.writeTo(new CountingOutputStream(outstream, progress));
    }
}
