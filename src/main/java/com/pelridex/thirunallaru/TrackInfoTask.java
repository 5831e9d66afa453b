/*
 * Base for background detail fetches. A subclass's doInBackground returns the details, calling
 * fail on error, and onPostExecute then routes them to onDetailsReady or onError on the main
 * thread. The class also holds the shared helpers. open fetches a url or path with timeouts.
 * readTags parses an ID3v2.3 or 2.4 tag into a description of up to three lines, using decode,
 * firstValue, resync, syncsafe and bigEndian on the raw bytes. AsyncTask runs an instance only
 * once, so failed and link need no reset.
 */
package com.pelridex.thirunallaru;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;

/**
 * Gets the details of one track in the background and reports them to the listener on the main
 * thread. A cancelled task reports nothing. Params is what the subclass reads from: an asset
 * file descriptor or a uri.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackDetails> {
    /**
     * Applies both to connecting and to each read, so a silent server fails the fetch after 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public interface TrackDetailsListener {
        void onDetailsReady(TrackDetails details);

        /** link is true when the address could not be fetched, false when what came could not be read. */
        void onError(TrackDetails details, boolean link);
    }

    private final TrackDetailsListener listener;
    /**
     * Written on the background thread in doInBackground and read in onPostExecute on the main
     * thread; AsyncTask makes those writes visible there.
     */
    private boolean failed;
    private boolean link;

    protected TrackInfoTask(TrackDetailsListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the task failed, so the listener gets onError; returns the details to report with it.
     */
    protected TrackDetails fail(boolean link) {
        failed = true;
        this.link = link;
        // Hands back the shared empty instance, so the details passed to onError are identical to
        // TrackDetails.empty().
        return TrackDetails.empty();
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        if (failed) {
            listener.onError(details, link);
        } else {
            listener.onDetailsReady(details);
        }
    }

    /**
     * Opens an http(s) or file url, or a plain file path, for reading.
     */
    static InputStream open(String uri) throws IOException {
        // Only a leading slash marks a plain path; anything else must be a full url, and a scheme
        // URL does not know throws MalformedURLException, an IOException.
        URL url = uri.startsWith("/") ? new File(uri).toURI().toURL() : new URL(uri);
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // A SHOUTcast server sends its status pages only to browsers.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // The caller owns the returned stream and must close it.
        return connection.getInputStream();
    }

    /**
     * Reads the ID3v2.3 or 2.4 tag at the start of an audio file: title, artist, album, year and
     * comment. A file without such a tag, or without those frames, gives TrackDetails.empty().
     */
    static TrackDetails readTags(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // A file shorter than 10 bytes makes readFully throw EOFException, which the caller
        // receives as an IOException.
        data.readFully(header);
        // Byte 3 is the major version; the revision in byte 4 is not checked.
        int version = header[3];
        if ((header[0] != 'I') || (header[1] != 'D') || (header[2] != '3') || ((version != 3) && (version != 4))) {
            return TrackDetails.empty();
        }
        // Bytes 6 to 9 give the tag's size without its 10-byte header; as a syncsafe value it is
        // at most 268435455.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        // Unsynchronisation puts a 0 after each 0xFF byte: 2.3 applies it to the whole tag,
        // 2.4 to each frame.
        boolean unsync = (header[5] & 0x80) != 0;
        // In 2.4 the same flag is applied frame by frame below, not here.
        if (unsync && (version == 3)) {
            tag = resync(tag);
        }
        int pos = 0;
        if ((header[5] & 0x40) != 0) {
            // The extended header's size counts itself in 2.4, not in 2.3.
            pos = (version == 4) ? syncsafe(tag, 0) : bigEndian(tag, 0) + 4;
        }
        String title = "";
        String artist = "";
        String album = "";
        String year = "";
        String comment = "";
        // Frames follow until the padding (zero bytes) or the end of the tag.
        while ((pos + 10 <= tag.length) && (tag[pos] != 0)) {
            String id = new String(tag, pos, 4, "ISO-8859-1");
            // Sizes leave out the 10-byte frame header. A 2.3 size with its top bit set reads as
            // negative and ends the loop below.
            int size = (version == 4) ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            int flags = tag[pos + 9];
            int start = pos + 10;
            // pos moves past the frame before the checks, so every continue below goes straight to
            // the next frame.
            pos = start + size;
            // An empty frame, or one running past the tag's end, stops parsing; the values found
            // so far are kept.
            if ((size <= 0) || (pos > tag.length)) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(tag, start, pos);
            // Grouped, compressed and encrypted frames are skipped.
            if (version == 4) {
                // In 2.4's second flag byte, 0x40 is grouping, 0x08 compression and 0x04
                // encryption, so 0x4C tests all three.
                if ((flags & 0x4C) != 0) {
                    continue;
                }
                // Either the tag-wide flag or the frame's own 0x02 flag means this frame is
                // unsynchronised.
                if (unsync || ((flags & 0x02) != 0)) {
                    frame = resync(frame);
                }
                // Flag 0x01 means a 4-byte data length indicator comes before the content;
                // dropping it leaves the encoding byte first again.
                if ((flags & 0x01) != 0) {
                    frame = Arrays.copyOfRange(frame, 4, frame.length);
                }
            } else if ((flags & 0xE0) != 0) {
                continue;
            }
            // Other IDs are ignored. A later text frame with the same ID replaces the earlier
            // value, while COMM keeps the first comment that qualifies.
            switch (id) {
                case "TIT2":
                    // Offset 1 skips the encoding byte.
                    title = firstValue(decode(frame, 1));
                    break;
                case "TPE1":
                    artist = firstValue(decode(frame, 1));
                    break;
                case "TALB":
                    album = firstValue(decode(frame, 1));
                    break;
                case "TYER":
                case "TDRC":
                    // TDRC holds a date such as "2019-05-01"; its year is the first four digits.
                    year = firstValue(decode(frame, 1));
                    if (year.length() > 4) {
                        year = year.substring(0, 4);
                    }
                    break;
                case "COMM":
                    // Language (3 bytes), a short description ended by a zero character (two bytes
                    // in UTF-16), then the text. Only the comment without a description is used.
                    int width = ((frame[0] == 1) || (frame[0] == 2)) ? 2 : 1;
                    int end = 4;
                    // Stops at the terminator or when no whole character is left. For the bytes 00
                    // 'e' 'n' 'g' 00 'H' 'i', end is 4 and the text starts at 5, giving "Hi".
                    while ((end + width <= frame.length) && ((frame[end] != 0) || (frame[end + width - 1] != 0))) {
                        end += width;
                    }
                    // Copying the first end bytes keeps the encoding byte at index 0, which decode
                    // needs, and leaves exactly the description from offset 4.
                    if (comment.isEmpty() && decode(Arrays.copyOf(frame, end), 4).isEmpty()) {
                        comment = firstValue(decode(frame, end + width));
                    }
                    break;
            }
        }
        // Artist "A" with no title gives "A", only a title gives that title, and both give "A -
        // T".
        String line1 = (artist.isEmpty() || title.isEmpty()) ? artist + title : artist + " - " + title;
        // Album "X" with year "1999" gives "X (1999)"; a year alone gives "1999".
        String line2 = (album.isEmpty() || year.isEmpty()) ? album + year : album + " (" + year + ")";
        // Empty lines are skipped and the rest joined with the platform's separator, so a file
        // with only a comment gives that comment alone.
        String newline = System.getProperty("line.separator");
        StringBuilder description = new StringBuilder();
        for (String line : new String[]{line1, line2, comment}) {
            if (line.length() > 0) {
                if (description.length() > 0) {
                    description.append(newline);
                }
                description.append(line);
            }
        }
        // Returns the shared empty instance when no line has text, so callers can compare against
        // TrackDetails.empty().
        return (description.length() == 0) ? TrackDetails.empty() : new TrackDetails(description.toString());
    }

    /**
     * Decodes the frame from offset in the text encoding named by its first byte: ISO-8859-1,
     * UTF-16 with byte order mark, UTF-16BE or UTF-8. Byte order marks inside are dropped.
     */
    private static String decode(byte[] frame, int offset) throws IOException {
        // Indexed by frame[0] & 3: 0 is ISO-8859-1, 1 UTF-16 with a byte order mark, 2 UTF-16BE
        // and 3 UTF-8. A charset name that Java does not know would throw
        // UnsupportedEncodingException, hence throws IOException.
        String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        // Covers a frame that holds only its encoding byte, and an offset past a comment's
        // terminator.
        if (offset >= frame.length) {
            return "";
        }
        // The UTF-16 decoder consumes only a leading byte order mark; marks before later values of
        // a multi-value frame decode to U+FEFF and are removed here.
        return new String(frame, offset, frame.length - offset, charsets[frame[0] & 3]).replace("\uFEFF", "");
    }

    /** A text frame may hold several values ended by zero characters; the first one is used. */
    private static String firstValue(String text) {
        // "Rock\0Pop" gives "Rock"; trim also drops spaces around the value.
        int end = text.indexOf('\0');
        return ((end < 0) ? text : text.substring(0, end)).trim();
    }

    /**
     * Drops the 0 after each 0xFF: FF 00 E0 becomes FF E0, and FF 00 00 becomes FF 00, because
     * only the first zero is skipped. The result is never longer than the input, hence the initial
     * capacity.
     */
    private static byte[] resync(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            out.write(bytes[i]);
            if ((bytes[i] == (byte) 0xFF) && (i + 1 < bytes.length) && (bytes[i + 1] == 0)) {
                i++;
            }
        }
        return out.toByteArray();
    }

    /** Four bytes of seven bits each, as ID3v2 writes the tag size (and 2.4 the frame sizes). */
    private static int syncsafe(byte[] b, int offset) {
        // Each byte's top bit is masked off: 00 00 02 01 gives (2 << 7) | 1 = 257.
        return ((b[offset] & 0x7F) << 21) | ((b[offset + 1] & 0x7F) << 14) |
                ((b[offset + 2] & 0x7F) << 7) | (b[offset + 3] & 0x7F);
    }

    /**
     * Plain 32-bit big-endian, as 2.3 writes frame and extended header sizes. 00 00 01 00 gives
     * 256, and a first byte of 0x80 or more gives a negative int.
     */
    private static int bigEndian(byte[] b, int offset) {
        return ((b[offset] & 0xFF) << 24) | ((b[offset + 1] & 0xFF) << 16) |
                ((b[offset + 2] & 0xFF) << 8) | (b[offset + 3] & 0xFF);
    }
}
