/*
 * Decrypts a stream of SDRM frames. pump reads input into a growing buffer and after each read
 * calls process. process scans for the 'SDRM' magic, checks the 26-byte header, gets the period's
 * key from the licence and writes each authenticated body to the output. Unparsed bytes stay at
 * the front of buffer between reads, and length counts them. Only one thread may call at a time,
 * because buffer, length and the counters are not guarded.
 */
package com.allalix.app;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts SDRM1 frames out of a protected byte stream.
 *
 * <p>It is a byte pump rather than a demuxer: the input is pushed in
 * arbitrary chunks, complete frames are decrypted and forwarded, and the
 * incomplete tail is carried into the next chunk. Frames that do not
 * authenticate are counted and dropped.
 */
final class SdrmDecoder {

    /**
     * Header layout as read here: magic at 0..3, version 1 at 4, key period at 6..9, a 12-byte GCM
     * nonce at 10..21 and a big-endian body length at 22..25; the whole header is authenticated as
     * AAD.
     */
    private static final int HEADER = 26;
    private static final int TAG = 16;
    /**
     * The largest frame is 26 + 1 MiB + 16 bytes, which still fits in the 4 MiB buffer cap.
     */
    private static final int MAX_FRAME = 1024 * 1024;

    private byte[] buffer = new byte[256 * 1024];
    private int length;
    private final SdrmLicence licence;

    /** Frames that authenticated and were output. */
    long frames;
    /** Magic matched but the frame did not authenticate: wrong/unknown key. */
    long rejected;

    SdrmDecoder(SdrmLicence licence) {
        this.licence = licence;
    }

    void pump(InputStream in, OutputStream out, Progress progress) throws Exception {
        while (true) {
            if (length == buffer.length) {
                // The buffer grows only when full and doubles up to 4 MiB: 256K becomes 512K, then
                // 1M, 2M and 4M; a full 4 MiB buffer makes min return 4M again, so the stream is
                // judged damaged.
                int grown = Math.min(buffer.length * 2, 4 * 1024 * 1024);
                if (grown == buffer.length) {
                    throw new IOException("Damaged protected stream.");
                }
                byte[] bigger = new byte[grown];
                System.arraycopy(buffer, 0, bigger, 0, length);
                buffer = bigger;
            }
            int n = in.read(buffer, length, buffer.length - length);
            if (n == -1) {
                return;
            }
            length += n;
            process(out, progress);
        }
    }

    private void process(OutputStream out, Progress progress) throws Exception {
        int consumed;
        int scan = 0;

        while (true) {
            int at = find(scan);
            if (at < 0) {
                // No frame start in the tail. Never hold more than three bytes
                // back: a 'SDRM' magic itself can straddle two chunks.
                consumed = Math.max(scan, length - 3);
                break;
            }
            if (length - at < HEADER) {
                consumed = at;
                break;
            }

            // Masking keeps a length such as 0xFFFFFFFF positive, so the MAX_FRAME test rejects it
            // instead of it wrapping negative.
            long size = u32(at + 22) & 0xFFFFFFFFL;
            if (buffer[at + 4] != 1 || size > MAX_FRAME) {
                // Not a frame. Step one byte further rather than trusting a
                // length we cannot verify.
                scan = at + 1;
                continue;
            }
            int bodyLength = (int) size;
            int total = HEADER + bodyLength + TAG;
            // The frame is not fully read yet, so it is kept from its magic onward until more
            // input arrives.
            if (length - at < total) {
                consumed = at;
                break;
            }

            byte[] plain = null;
            // key() may block on a licence download when the period is just ahead of the held
            // keys; a null key means the frame is counted as rejected.
            byte[] keyBytes = licence.key(u32(at + 6));
            if (keyBytes != null) {
                plain = open(keyBytes, at, bodyLength);
            }

            if (plain != null) {
                out.write(plain);
                frames++;
                progress.add(plain.length);
                // After each good frame the licence is asked to fetch the next period in the
                // background, so a key change does not stall here.
                licence.prefetch(u32(at + 6));
                scan = at + total;
            } else {
                rejected++;
                // A failed frame is skipped only one byte past its magic, so a real frame starting
                // inside the rejected bytes can still be found.
                scan = at + 1;
            }
        }

        if (consumed > 0) {
            // Example: with length 1000 and consumed 970, 30 bytes move to the front and length
            // becomes 30.
            System.arraycopy(buffer, consumed, buffer, 0, length - consumed);
            length -= consumed;
        }
    }

    private byte[] open(byte[] keyBytes, int at, int bodyLength) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 12-byte IV is taken in place from the header with a 128-bit tag; a tag mismatch
        // returns null, while any other cipher error propagates out of pump.
        cipher.init(Cipher.DECRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"),
                new GCMParameterSpec(128, buffer, at + 10, 12));
        cipher.updateAAD(buffer, at, HEADER);
        try {
            return cipher.doFinal(buffer, at + HEADER, bodyLength + TAG);
        } catch (AEADBadTagException e) {
            return null;
        }
    }

    private int find(int from) {
        for (int i = from; i + 3 < length; i++) {
            if (buffer[i] == 'S' && buffer[i + 1] == 'D'
                    && buffer[i + 2] == 'R' && buffer[i + 3] == 'M') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Big-endian; values above 0x7FFFFFFF come out negative, so callers mask when they need the
     * unsigned value.
     */
    private int u32(int at) {
        return ((buffer[at] & 0xFF) << 24) | ((buffer[at + 1] & 0xFF) << 16)
                | ((buffer[at + 2] & 0xFF) << 8) | (buffer[at + 3] & 0xFF);
    }

    interface Progress {
        void add(long bytes);
    }
}
