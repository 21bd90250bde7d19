/*
 * doInBackground runs off the main thread: it fetches the URL and parses the ID3v2 tag at its
 * start, and keeps any failure in the error fields. onPostExecute then reports on the main thread.
 * The fields are written only in the background step and read only after it, and AsyncTask orders
 * these two steps. One instance serves one execute, because error is never cleared.
 */
package com.Dalbetec.goodapp;

import android.os.AsyncTask;

import com.mpatric.mp3agic.BufferTools;
import com.mpatric.mp3agic.ID3v2TagFactory;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NoSuchTagException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

/**
 * Fetches the start of a track's audio URL over HTTP and reads its ID3v2 tag. A failure is told
 * to onError first: an HTML page that came instead of audio with -1 (or -3 when the HTTP status
 * was an error), another HTTP error with its status, anything else with -2. Then onTrackLoaded
 * gets the result, or null after a failure.
 */
final class TrackMetadataLoader extends AsyncTask<String, Void, TrackMetadata> {

    interface TrackListener {
        void onTrackLoaded(TrackMetadata metadata);

        void onError(String response, int status);
    }

    private static final int ID3V2_HEADER_LENGTH = 10;

    private final TrackListener listener;
    private String error;
    private int errorStatus;

    TrackMetadataLoader(TrackListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Checked before the status, so an HTML error page ends with -3 rather than its HTTP
            // code; lower-casing also catches TEXT/HTML.
            if (null != type && type.toLowerCase().startsWith("text/html")) {
                // For codes of 400 and up, getInputStream throws, so the body is read from
                // getErrorStream; that stream may be null, and the null check in the loop then
                // leaves the body empty.
                InputStream page = code < 400 ? connection.getInputStream()
                        : connection.getErrorStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; null != page && (n = page.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                error = bytes.toString("UTF-8");
                errorStatus = code < 400 ? -1 : -3;
                return null;
            }
            if (code >= 400) {
                error = urls[0] + ": HTTP " + code + " " + connection.getResponseMessage();
                errorStatus = code;
                return null;
            }
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] tag = new byte[ID3V2_HEADER_LENGTH];
            in.readFully(tag);
            // A body that doesn't start with ID3 counts as having no tag, not as an error.
            if (tag[0] != 'I' || tag[1] != 'D' || tag[2] != '3') {
                return new TrackMetadata(null);
            }
            // Bytes 6 to 9 hold the tag size in synchsafe form, 7 bits per byte; for example 0x00
            // 0x00 0x02 0x01 gives 2*128+1 = 257 bytes after the 10-byte header.
            int size = BufferTools.unpackSynchsafeInteger(tag[6], tag[7], tag[8], tag[9]);
            tag = Arrays.copyOf(tag, ID3V2_HEADER_LENGTH + size);
            // readFully throws EOFException, an IOException, if the body ends before the tag does,
            // and that is reported as -2.
            in.readFully(tag, ID3V2_HEADER_LENGTH, size);
            return new TrackMetadata(ID3v2TagFactory.createTag(tag));
        } catch (IOException | NoSuchTagException | UnsupportedTagException
                | InvalidDataException e) {
            error = e.toString();
            errorStatus = -2;
            return null;
        } finally {
            if (null != connection) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // onError always comes before onTrackLoaded, and onTrackLoaded always runs; a missing tag
        // still gives a non-null TrackMetadata whose tag is null.
        if (null != error) {
            listener.onError(error, errorStatus);
        }
        listener.onTrackLoaded(metadata);
    }
}
