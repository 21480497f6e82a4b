/*
 * Serves HLS key files and media files through one data source type. When the opened path contains
 * "key.txt", the whole file is read and decrypted with CommonUtils.decryptAes, and the resulting
 * hex text is exposed as raw bytes through HexStringInputStream. Any other path is passed on to a
 * file data source. A source must be opened before it is read; read takes from the key stream
 * whenever one is set and otherwise from the file source, and close clears the key stream and
 * closes the file source.
 */
package com.telraren.eitvplay.player.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSourceFactory;
import com.google.android.exoplayer2.upstream.TransferListener;

import com.telraren.eitvplay.drawer.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Each call builds a new source, so uri and stream state are never shared between sources.
 */
public class EncryptedDataSourceFactory implements DataSource.Factory {
    @Override
    public DataSource createDataSource() {
        return new EncryptedDataSource();
    }

    class EncryptedDataSource implements DataSource {

        /**
         * Created once per source and closed in close even when only the key path was opened.
         */
        private DataSource upstream = new FileDataSourceFactory().createDataSource();
        private Uri uri;
        private InputStream decryptedStream;

        @Override
        public void addTransferListener(TransferListener transferListener) {
            //NOT USED
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            this.uri = dataSpec.uri;
            String path = uri.getPath();
            if (path != null && path.contains("key.txt")) {
                try (RandomAccessFile aesKeyFile = new RandomAccessFile(path, "r")) {
                    // The buffer is sized to the whole file, cast to int, and readFully either
                    // fills it completely or throws.
                    byte[] encryptedBytes = new byte[(int) aesKeyFile.length()];
                    aesKeyFile.readFully(encryptedBytes);

                    String hexKey = CommonUtils.decryptAes(encryptedBytes, "YOUR_AES_KEY_16B");
                    decryptedStream = new HexStringInputStream(hexKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If reading or decrypting fails, the error is only printed and no key stream is
                // set for this open.
                return decryptedStream != null ? decryptedStream.available() : 0;
            } else {
                // Returns the byte count that the file source reports for this DataSpec.
                return upstream.open(dataSpec);
            }
        }

        @Override
        public Uri getUri() {
            // Holds the uri of the latest open, or null before the first open.
            return uri;
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return Collections.emptyMap();
        }

        @Override
        public void close() throws IOException {
            if (decryptedStream != null) {
                decryptedStream.close();
                decryptedStream = null;
            }
            upstream.close();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {

            if (decryptedStream != null) {
                // HexStringInputStream only overrides the single-byte read, so this call goes
                // through InputStream's default loop and returns -1 once the key bytes are used
                // up.
                return decryptedStream.read(buffer, offset, readLength);
            }

            return upstream.read(buffer, offset, readLength);
        }
    }
}
