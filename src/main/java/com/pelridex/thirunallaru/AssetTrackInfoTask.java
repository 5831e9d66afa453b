/*
 * Runs TrackInfoTask's shared tag reader on an asset in the background. doInBackground opens the
 * first descriptor as a stream, hands it to readTags and closes it whatever happens.
 */
package com.pelridex.thirunallaru;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of an asset track. The screen opens the asset's descriptor; the task closes it.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(TrackDetailsListener listener) {
        super(listener);
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... params) {
        try {
            // Closing the stream closes the descriptor too.
            InputStream in = params[0].createInputStream();
            try {
                return readTags(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // An error while opening or reading gives fail(false) in place of a result.
            return fail(false);
        }
    }
}
