// Part of the stand-in for the exam backend, which can't be had (see ExamServer): its pictures.
package com.evrovik.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Small PNG pictures for the accounts' profile pictures and the exam images: a disc in a colour
 * taken from the name, on a lighter ground. Written by hand, so no desktop graphics are needed.
 */
final class Png {

    private static final int SIZE = 96;

    private Png() {
    }

    static byte[] avatar(String name) {
        int hash = name.hashCode();
        int r = 64 + (hash & 0x7f), g = 64 + ((hash >> 8) & 0x7f), b = 64 + ((hash >> 16) & 0x7f);
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream pixels = new DeflaterOutputStream(raw);
            for (int y = 0; y < SIZE; y++) {
                pixels.write(0);
                for (int x = 0; x < SIZE; x++) {
                    int dx = x - SIZE / 2, dy = y - SIZE / 2;
                    boolean disc = dx * dx + dy * dy < (SIZE / 3) * (SIZE / 3);
                    pixels.write(disc ? r : (r + 255) / 2);
                    pixels.write(disc ? g : (g + 255) / 2);
                    pixels.write(disc ? b : (b + 255) / 2);
                }
            }
            pixels.close();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(header);
            h.writeInt(SIZE);
            h.writeInt(SIZE);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes("US-ASCII");
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
