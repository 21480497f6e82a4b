// Stand-in portal server (not the real portal): builds the files it serves — MPEG-TS segments of
// silent AAC audio, HLS playlists, AES-128 download chunks, PNG thumbnails, WebVTT subtitles and
// PDF certificates.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Media {
    static final int FRAMES = 86; // AAC frames of 1024 samples at 44.1 kHz per segment
    static final double SEGMENT = FRAMES * 1024 / 44100.0;
    private static final byte[] SILENT_FRAME = {(byte) 0xFF, (byte) 0xF1, 0x50, 0x40, 0x01, 0x7F, (byte) 0xFC, 0x01, 0x40, 0x20, 0x07};

    private Media() {
    }

    /** Media playlist of segments first..first+count-1; ends the list unless live. */
    static String playlist(long first, long count, boolean live, String segmentPrefix, String suffix, String keyLine) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append((int) Math.ceil(SEGMENT)).append("\n#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (!live) sb.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        if (keyLine != null) sb.append(keyLine).append('\n');
        for (long i = first; i < first + count; i++) {
            sb.append(String.format(java.util.Locale.US, "#EXTINF:%.3f,\n", SEGMENT)).append(segmentPrefix).append(i).append(".ts").append(suffix).append('\n');
        }
        if (!live) sb.append("#EXT-X-ENDLIST\n");
        return sb.toString();
    }

    static long segments(int seconds) {
        return Math.max(1, (long) Math.ceil(seconds / SEGMENT));
    }

    /** One MPEG-TS segment: PAT, PMT and a PES of silent ADTS AAC frames timed from its index. */
    static byte[] segment(long index) {
        // Nothing but the index shapes the bytes, so segment n is identical for every media and
        // every format.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        packet(out, 0, 0, true, section(new byte[]{0x00, (byte) 0xB0, 0, 0x00, 0x01, (byte) 0xC1, 0, 0, 0x00, 0x01, (byte) 0xF0, 0x00}));
        packet(out, 0x1000, 0, true, section(new byte[]{0x02, (byte) 0xB0, 0, 0x00, 0x01, (byte) 0xC1, 0, 0, (byte) 0xFF, (byte) 0xFF,
                (byte) 0xF0, 0x00, 0x0F, (byte) 0xE1, 0x01, (byte) 0xF0, 0x00}));
        ByteArrayOutputStream es = new ByteArrayOutputStream();
        for (int i = 0; i < FRAMES; i++) es.write(SILENT_FRAME, 0, SILENT_FRAME.length);
        long pts = (90000L * 1024 * FRAMES * index / 44100 + 90000) % (1L << 33);
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int len = 8 + es.size();
        pes.write(new byte[]{0, 0, 1, (byte) 0xC0, (byte) (len >> 8), (byte) len, (byte) 0x80, (byte) 0x80, 5,
                (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)),
                (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))}, 0, 14);
        pes.write(es.toByteArray(), 0, es.size());
        byte[] p = pes.toByteArray();
        int cc = 0;
        for (int off = 0; off < p.length; off += 184) {
            byte[] chunk = java.util.Arrays.copyOfRange(p, off, Math.min(p.length, off + 184));
            packet(out, 0x101, cc++ & 15, off == 0, chunk);
        }
        return out.toByteArray();
    }

    /** A PSI section with its length and CRC filled in, after the pointer field. */
    private static byte[] section(byte[] s) {
        int length = s.length + 4 - 3;
        s[1] = (byte) (s[1] | (length >> 8));
        s[2] = (byte) length;
        int crc = 0xFFFFFFFF;
        for (byte b : s) {
            crc ^= (b & 0xFF) << 24;
            for (int i = 0; i < 8; i++) crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
        }
        byte[] r = new byte[s.length + 5];
        System.arraycopy(s, 0, r, 1, s.length);
        for (int i = 0; i < 4; i++) r[s.length + 1 + i] = (byte) (crc >> (24 - 8 * i));
        return r;
    }

    private static void packet(ByteArrayOutputStream out, int pid, int cc, boolean start, byte[] payload) {
        byte[] p = new byte[188];
        p[0] = 0x47;
        p[1] = (byte) ((start ? 0x40 : 0) | (pid >> 8));
        p[2] = (byte) pid;
        boolean psi = pid == 0 || pid == 0x1000;
        if (psi || payload.length == 184) {
            p[3] = (byte) (0x10 | cc);
            java.util.Arrays.fill(p, 4, 188, (byte) 0xFF);
            System.arraycopy(payload, 0, p, 4, payload.length);
        } else {
            int af = 183 - payload.length;
            p[3] = (byte) (0x30 | cc);
            p[4] = (byte) af;
            if (af > 0) {
                p[5] = 0;
                java.util.Arrays.fill(p, 6, 5 + af, (byte) 0xFF);
            }
            System.arraycopy(payload, 0, p, 5 + af, payload.length);
        }
        out.write(p, 0, 188);
    }

    /** A 16-byte key fixed by the media's name, so chunks and the key agree across runs. */
    static byte[] key(String name) {
        try {
            return java.util.Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8)), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** AES-128-CBC with the segment index as IV, as HLS does when the key line has no IV. */
    static byte[] encrypt(byte[] data, byte[] key, long index) {
        try {
            byte[] iv = new byte[16];
            for (int i = 0; i < 8; i++) iv[15 - i] = (byte) (index >> (8 * i));
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A gradient image whose colours follow the name. */
    static byte[] png(String name, int w, int h) {
        int seed = name.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int r = (seed >> 16 & 0xFF) * x / w, g = (seed >> 8 & 0xFF) * y / h, b = seed & 0xFF;
                img.setRGB(x, y, r << 16 | g << 8 | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** One cue every few seconds naming the media, over its whole length. */
    static String vtt(String language, String title, int seconds) {
        StringBuilder sb = new StringBuilder("WEBVTT\n\n");
        for (int t = 0, n = 1; t < seconds; t += 5, n++) {
            sb.append(n).append('\n').append(time(t)).append(" --> ").append(time(Math.min(seconds, t + 5)))
                    .append('\n').append(title).append(" (").append(language).append(") ").append(n).append("\n\n");
        }
        return sb.toString();
    }

    private static String time(int s) {
        return String.format("%02d:%02d:%02d.000", s / 3600, s / 60 % 60, s % 60);
    }

    /** A one-page PDF with the given lines in Helvetica. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 20 Tf 60 500 Td 28 TL");
        for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
        text.append(" ET");
        byte[] stream = text.toString().getBytes(StandardCharsets.ISO_8859_1);
        String[] objs = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 842 595] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length + " >>\nstream\n" + new String(stream, StandardCharsets.ISO_8859_1) + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
