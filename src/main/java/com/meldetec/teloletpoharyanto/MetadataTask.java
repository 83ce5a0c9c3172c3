package com.meldetec.teloletpoharyanto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/*
    Reads a live stream's status page, 7.html on the stream's server, whose body is one line:
    current listeners, status, peak listeners, max listeners, unique listeners, bitrate, title.
    On failure the callback gets onError(streamUrl, code), then onResult(PlaylistResult.empty()).
*/

public class MetadataTask extends InfoTask<String, PlaylistResult> {
    /**
     * Codes given to onError; error stays 0 when the page was read and parsed.
     */
    static final int PAGE_NOT_READ = -1;
    static final int NOT_A_STATUS_LINE = -3;

    private static final int TIMEOUT_MILLIS = 15000;

    private final TrackLookup.TrackCallback callback;
    private String streamUrl;
    private int error;

    public MetadataTask(TrackLookup.TrackCallback callback) {
        this.callback = callback;
    }

    @Override
    protected PlaylistResult doInBackground(String... urls) {
        // Only the first url is used.
        streamUrl = urls[0];
        String page;
        try {
            page = readPage(new URL(new URL(streamUrl), "/7.html"));
        } catch (IOException e) {
            error = PAGE_NOT_READ;
            // A failure still yields the shared empty result, never null, so onResult always gets
            // a value.
            return PlaylistResult.empty();
        }
        PlaylistResult result = parse(page);
        if (result == null) {
            error = NOT_A_STATUS_LINE;
            return PlaylistResult.empty();
        }
        return result;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        // onError comes first, so the callback knows the empty result that follows is a failure.
        if (error != 0) {
            callback.onError(streamUrl, error);
        }
        callback.onResult(result);
    }

    private static String readPage(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // SHOUTCAST servers give the status page only to browsers
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        // 15 s to connect and 15 s per read; a timeout is an IOException and ends as
        // PAGE_NOT_READ.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            // Any reply but 200 counts as an unread page.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /* the status line without its HTML tags; null when it is not seven fields with six numbers first */
    private static PlaylistResult parse(String page) {
        // the title is last and may itself hold commas
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // The split stops at 7 fields, so "5,1,9,100,4,128,A, B" keeps "A, B" whole as the title.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // A blank or non-numeric field among the first six rejects the whole line.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new PlaylistResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
