/*
 * Reads tags from an audio stream in one forward pass. read checks the 10-byte header, reads the
 * ID3v2 tag it announces and passes it to readId3v2, then skips to the last 128 bytes for an ID3v1
 * tag whose fields only fill what the v2 tag left empty. readId3v2 walks the frames with the
 * header layout of the tag's version, undoing unsynchronisation and decoding each text by its
 * leading encoding byte.
 */
package com.seltetra.radios.de.elsalvador;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * A file's tags, from its ID3v2 tag (versions 2.2 to 2.4) or else its ID3v1 tag; a missing one is empty.
 */
final class TrackInfo {
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Charset[] ENCODINGS = {LATIN_1, Charset.forName("UTF-16"), Charset.forName("UTF-16BE"),
            Charset.forName("UTF-8")};

    String title = "";
    String artist = "";
    String album = "";
    String year = "";
    String genre = "";

    /**
     * Reads the tag at the start of the file, and the ID3v1 tag at its end when its length is known
     * (not -1). Null when the file has neither.
     */
    static TrackInfo read(InputStream in, long length) throws IOException {
        TrackInfo info = new TrackInfo();
        boolean found = false;
        byte[] header = new byte[10];
        // position counts the bytes consumed so far, which the skip to the ID3v1 tag depends on.
        long position = readFully(in, header);
        if (position == 10 && header[0] == 'I' && header[1] == 'D' && header[2] == '3') {
            // The size is syncsafe and leaves out the header: bytes 00 00 02 01 give 2*128+1 =
            // 257. A short stream leaves the rest of the array zero, which ends the frame walk as
            // padding.
            byte[] tag = new byte[syncSafe(header, 6)];
            position += readFully(in, tag);
            info.readId3v2(tag, header[3], header[5]);
            found = true;
        }
        if (length >= position + 128) {
            // skip may skip less than asked, hence the loop; a result of 0 or less ends the search
            // with what was found.
            for (long skip = length - 128 - position; skip > 0; ) {
                long skipped = in.skip(skip);
                if (skipped <= 0)
                    return found ? info : null;
                skip -= skipped;
            }
            byte[] tail = new byte[128];
            if (readFully(in, tail) == 128 && tail[0] == 'T' && tail[1] == 'A' && tail[2] == 'G') {
                // ID3v1: title, artist, album 30 bytes each, then the year in 4
                info.title = orElse(info.title, latin1(tail, 3, 30));
                info.artist = orElse(info.artist, latin1(tail, 33, 30));
                info.album = orElse(info.album, latin1(tail, 63, 30));
                info.year = orElse(info.year, latin1(tail, 93, 4));
                found = true;
            }
        }
        return found ? info : null;
    }

    private void readId3v2(byte[] tag, int version, int flags) {
        if (version < 4 && (flags & 0x80) != 0)
            tag = resynchronise(tag, 0, tag.length);
        int position = 0;
        if (version >= 3 && (flags & 0x40) != 0)
            position = version == 3 ? 4 + int32(tag, 0) : syncSafe(tag, 0);
        int headerLength = version == 2 ? 6 : 10;
        while (position >= 0 && position + headerLength <= tag.length && tag[position] != 0) {
            String id = new String(tag, position, version == 2 ? 3 : 4, LATIN_1);
            // In v2.2 the 3-byte size follows a 3-byte id, so int32 at offset 2 takes the id's
            // last byte too and the mask drops it.
            int size = version == 2 ? int32(tag, position + 2) & 0xFFFFFF
                    : version == 3 ? int32(tag, position + 4) : syncSafe(tag, position + 4);
            int format = version == 2 ? 0 : tag[position + 9];
            position += headerLength;
            // A size past the tag's end ends the walk, since no later frame start can be relied
            // on.
            if (size < 0 || size > tag.length - position)
                return;
            byte[] data = tag;
            int start = position;
            int end = position + size;
            position = end;
            // v2.3 bits 0x80 and 0x40 and v2.4 bits 0x08 and 0x04 mark compression and encryption;
            // position is already past the frame.
            if (version == 3 && (format & 0xC0) != 0 || version == 4 && (format & 0x0C) != 0)
                continue; // compressed or encrypted
            if (version == 4 && (format & 0x02) != 0) {
                data = resynchronise(tag, start, end);
                end = data.length;
                start = 0;
            }
            if (version == 4 && (format & 0x01) != 0)
                start += 4; // data length indicator
            // The encoding byte and at least one text byte are needed; the mask makes a negative
            // byte count as large, so it is skipped.
            if (end - start < 2 || (data[start] & 0xFF) >= ENCODINGS.length)
                continue;
            String text = new String(data, start + 1, end - start - 1, ENCODINGS[data[start]]);
            // Only the text before the first NUL is kept, so of several values only the first
            // remains.
            text = text.indexOf('\0') >= 0 ? text.substring(0, text.indexOf('\0')).trim() : text.trim();
            switch (id) {
                case "TIT2": case "TT2": title = text; break;
                case "TPE1": case "TP1": artist = text; break;
                case "TALB": case "TAL": album = text; break;
                case "TYER": case "TYE": case "TDRC": year = text.length() > 4 ? text.substring(0, 4) : text; break;
                case "TCON": case "TCO": genre = text; break;
            }
        }
    }

    /** Undoes the unsynchronisation of an ID3v2 tag or frame: each 0xFF 0x00 back to 0xFF. */
    private static byte[] resynchronise(byte[] data, int start, int end) {
        byte[] out = new byte[end - start];
        int length = 0;
        for (int i = start; i < end; i++) {
            out[length++] = data[i];
            if (data[i] == (byte) 0xFF && i + 1 < end && data[i + 1] == 0)
                i++;
        }
        return java.util.Arrays.copyOf(out, length);
    }

    private static int int32(byte[] data, int offset) {
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
    }

    private static int syncSafe(byte[] data, int offset) {
        return (data[offset] & 0x7F) << 21 | (data[offset + 1] & 0x7F) << 14 | (data[offset + 2] & 0x7F) << 7 | data[offset + 3] & 0x7F;
    }

    private static String latin1(byte[] data, int offset, int length) {
        int end = offset;
        while (end < offset + length && data[end] != 0)
            end++;
        return new String(data, offset, end - offset, LATIN_1).trim();
    }

    private static String orElse(String value, String other) {
        return value.length() > 0 ? value : other;
    }

    /**
     * read may return fewer bytes than asked, so it loops; a short count means the stream ended.
     */
    private static int readFully(InputStream in, byte[] buffer) throws IOException {
        int length = 0;
        int count;
        while (length < buffer.length && (count = in.read(buffer, length, buffer.length - length)) > 0)
            length += count;
        return length;
    }
}
