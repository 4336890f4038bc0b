/*
 * Wraps another RequestBody and passes its type and length through unchanged. In writeTo it puts a
 * counting ForwardingSink between the inner body and OkHttp's sink. Each chunk the inner body
 * writes is forwarded first and then reported with the running count, so onLoading sees written
 * climb towards total.
 */
package com.milato.hihz.utils;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * A request body around another one that reports, while it is written, the bytes written so far
 * and the total to its FileCallback.
 */
public class FileRequestBody extends RequestBody {

    public interface FileCallback {
        void onLoading(long totalSize, long writtenSize);
    }

    private final RequestBody requestBody;
    private final FileCallback callback;

    public FileRequestBody(RequestBody requestBody, FileCallback callback) {
        this.requestBody = requestBody;
        this.callback = callback;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once before writing. In OkHttp it is -1 when the length is unknown, and then the
        // callback gets -1 as total.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written = 0;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                // Forwarding comes before counting, so a write that throws is never reported.
                super.write(source, byteCount);
                written += byteCount;
                if (callback != null) {
                    callback.onLoading(total, written);
                }
            }
        });
        requestBody.writeTo(counting);
        // Okio.buffer holds bytes back, so without this flush the tail would neither reach the
        // sink nor be counted.
        counting.flush();
    }
}
