package com.evronor.manele2015;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the status page 7.html at the root of
 * the stream's host and port. execute(streamUrl). The listener gets onTrackInfoLoaded(info), or
 * onError(e) when the server does not answer or its answer is not a status page.
 */
public class StreamInfoTask extends TrackInfoLoader<String, StreamInfo> {

    private static final int TIMEOUT_MILLIS = 15000;

    private final Listener listener;

    private Exception error;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    } // StreamInfoTask()


    @Override
    protected StreamInfo doInBackground(String... urls) {
        StreamInfo info = StreamInfo.empty();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast serves the stream itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while (page.size() < 65536 && (count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                in.close();
                info = parseStatusPage(page.toString("UTF-8"));
            } // if page served
            if (info == StreamInfo.empty()) {
                throw new IOException("No readable status page at " + connection.getURL());
            } // if unreadable
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        } // try
        return info;
    } // doInBackground()


    @Override
    protected void onPostExecute(StreamInfo info) {
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onTrackInfoLoaded(info);
        } // if failed
    } // onPostExecute()


    /**
     * The page's text (tags stripped, entities decoded) is
     * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
     * the song title may hold commas. A page with fewer fields or a count that is not a number
     * gives StreamInfo.empty().
     */
    static StreamInfo parseStatusPage(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) {
            return StreamInfo.empty();
        } // if not a status page
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return StreamInfo.empty();
        } // try numbers
        return new StreamInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                fields[6].trim());
    } // parseStatusPage()

} // class StreamInfoTask
