package com.telraren.eitvplay.player.hls;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.j;
import com.google.android.exoplayer2.upstream.l;
import com.google.android.exoplayer2.upstream.t;
import com.google.android.exoplayer2.upstream.y;

import com.telraren.eitvplay.drawer.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

/**
 * Creates data sources that serve HLS key files from a locally stored, encrypted copy and pass
 * every other URI through unchanged.
 */
public class EncryptedDataSourceFactory implements j.a {
    @Override
    public j a() {
        return new EncryptedDataSource();
    }

    class EncryptedDataSource implements j {

        private j upstream = new t().a();
        private Uri uri;
        private InputStream decryptedStream;

        @Override
        public void P1(y transferListener) {
            //NOT USED
        }

        @Override
        public long Q1(l dataSpec) throws IOException {
            this.uri = dataSpec.a;
            String path = uri.getPath();
            if (path != null && path.contains("key.txt")) {
                try {
                    RandomAccessFile aesKeyFile = new RandomAccessFile(path, "r");
                    byte[] encryptedBytes = new byte[(int) aesKeyFile.length()];
                    aesKeyFile.readFully(encryptedBytes);

                    String hexKey = CommonUtils.decryptAes(encryptedBytes, "PLACEHOLDER_KEY_");
                    decryptedStream = new HexStringInputStream(hexKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If reading or decrypting fails, the error is only printed, and the result
                // depends on the stream left over from any earlier open of this source.
                return decryptedStream != null ? decryptedStream.available() : 0;
            } else {
                return upstream.Q1(dataSpec);
            }
        }

        @Override
        public Uri O1() {
            return uri;
        }

        @Override
        public Map<String, List<String>> R1() {
            return null;
        }

        @Override
        public void close() throws IOException {
            if (decryptedStream != null) {
                decryptedStream.close();
            }
            upstream.close();
        }

        @Override
        public int read(byte[] buffer, int offset, int readLength) throws IOException {

            // The source is chosen by whether a decrypted stream exists, not by the URI of the
            // current open.
            if (decryptedStream != null) {
                return decryptedStream.read(buffer, offset, readLength);
            }

            return upstream.read(buffer, offset, readLength);
        }
    }
}
