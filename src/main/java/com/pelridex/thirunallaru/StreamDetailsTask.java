/*
 * Fetches the status page of a stream's server in the background and turns its one comma-separated
 * line into a TrackDetails with listener counts, stream status, bitrate and song title. Only the
 * protocol, host and port of the address in params[0] are used. The whole body is read as UTF-8,
 * stripped of markup and split. Every failure goes through the base class's fail, so the listener
 * hears onError instead of onDetailsReady.
 */
package com.pelridex.thirunallaru;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads a live stream's details from its SHOUTcast server's status page, /7.html on the
 * stream's host and port. A page that cannot be fetched is the link error; a page that is not
 * the status line is the other one.
 */
public class StreamDetailsTask extends TrackInfoTask<String> {

    public StreamDetailsTask(TrackDetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        String page;
        try {
            URL stream = new URL(params[0]);
            // The stream's path and query are dropped, and a port of -1 (none given) keeps the
            // protocol's default port.
            InputStream in = open(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString());
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                // The whole body is collected before decoding, so a UTF-8 character split across
                // two 1024-byte reads is still decoded whole.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
                page = out.toString("UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // A malformed stream address also lands here, since MalformedURLException is an
            // IOException, and so counts as a link error.
            return fail(true);
        }
        // The page's text is one line: current listeners, stream status, peak listeners, max
        // listeners, unique listeners, bitrate, song title (which may hold commas).
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return fail(false);
        }
        try {
            // The title may be empty, but each of the six numbers must parse as a plain integer,
            // or the whole page is rejected below.
            TrackDetails details = new TrackDetails(fields[6].trim());
            details.currentListeners = Integer.parseInt(fields[0].trim());
            details.online = Integer.parseInt(fields[1].trim());
            details.peakListeners = Integer.parseInt(fields[2].trim());
            details.maxListeners = Integer.parseInt(fields[3].trim());
            details.uniqueListeners = Integer.parseInt(fields[4].trim());
            details.bitrate = Integer.parseInt(fields[5].trim());
            return details;
        } catch (NumberFormatException e) {
            return fail(false);
        }
    }
}
