/*
 * Background tag reading for one uri: the stream comes from the inherited open and goes to
 * readTags.
 */
package com.pelridex.thirunallaru;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track at a uri (a remote file, or a file on the device). A uri that
 * cannot be fetched is the link error; a file that cannot be read is the other one.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(TrackDetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(String... params) {
        InputStream in;
        // A failure to open maps to fail(true). A failure while reading tags, or while closing,
        // maps to fail(false).
        try {
            in = open(params[0]);
        } catch (IOException e) {
            return fail(true);
        }
        try {
            // The inner finally closes the stream whether readTags returns or throws.
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return fail(false);
        }
    }
}
