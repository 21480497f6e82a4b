/*
 * Wraps an input stream so that failures in read and skip are recorded instead of thrown: the
 * IOException is stored, the call returns -1 or 0, and the caller checks getException()
 * afterwards. Instances come from a static shared queue through obtain() and go back to it through
 * release(), so one object serves many streams in turn.
 */
package com.bumptech.glide.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class ExceptionCatchingInputStream extends InputStream {
    /**
     * One queue shared by every instance, and each access to it happens inside synchronized
     * (pool).
     */
    private static final Queue<ExceptionCatchingInputStream> pool = Util.createQueue(0);
    /**
     * Holds the last IOException caught by a read or skip until release() clears it.
     */
    private IOException exception;
    private InputStream inputStream;

    public static ExceptionCatchingInputStream obtain(InputStream wrapped) {
        ExceptionCatchingInputStream result;
        synchronized (pool) {
            result = pool.poll();
        }
        if (result == null) {
            result = new ExceptionCatchingInputStream();
        }
        result.setInputStream(wrapped);
        return result;
    }

    ExceptionCatchingInputStream() {
    }

    public IOException getException() {
        return this.exception;
    }

    public int available() throws IOException {
        return this.inputStream.available();
    }

    /**
     * Closing only closes the wrapped stream and does not put this wrapper back in the pool; that
     * happens only through release().
     */
    public void close() throws IOException {
        this.inputStream.close();
    }

    public void mark(int readLimit) {
        this.inputStream.mark(readLimit);
    }

    public boolean markSupported() {
        return this.inputStream.markSupported();
    }

    /**
     * A caught IOException looks like end of stream to the caller: a failing read returns -1, and
     * getException() then returns that exception.
     */
    public int read() {
        try {
            return this.inputStream.read();
        } catch (IOException e) {
            this.exception = e;
            return -1;
        }
    }

    public int read(byte[] in) {
        try {
            return this.inputStream.read(in);
        } catch (IOException e) {
            this.exception = e;
            return -1;
        }
    }

    public synchronized void reset() throws IOException {
        this.inputStream.reset();
    }

    /**
     * On failure this reports zero bytes skipped and keeps the exception for getException().
     */
    public long skip(long byteCount) {
        try {
            return this.inputStream.skip(byteCount);
        } catch (IOException e) {
            this.exception = e;
            return 0;
        }
    }

    public int read(byte[] in, int offset, int length) {
        try {
            return this.inputStream.read(in, offset, length);
        } catch (IOException e) {
            this.exception = e;
            return -1;
        }
    }

    /**
     * Both fields are cleared before pooling so that a stale exception or stream never reaches the
     * next obtain() caller, and this instance must not be used after it is offered back.
     */
    public void release() {
        this.exception = null;
        this.inputStream = null;
        synchronized (pool) {
            pool.offer(this);
        }
    }

    void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
