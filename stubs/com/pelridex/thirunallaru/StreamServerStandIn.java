// Stand-in for the SHOUTcast stream server (a host program, not rebuilt here).
package com.pelridex.thirunallaru;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stands in for the SHOUTcast stream server, a host program that is not rebuilt with the app.
 * A small HTTP server on localhost, on the port it is given:
 * - /7.html: the SHOUTcast v1 status page, one line "current,status,peak,max,unique,bitrate,song
 *   title", with the listener figures counted from the open /stream connections;
 * - /stream: stream.mp3 of the folder, sent on and on at its bitrate until the client closes;
 * - /audio/NAME: the file NAME of the folder.
 */
public class StreamServerStandIn {
    /** The most listeners the status page says the server takes. */
    private static final int MAX_LISTENERS = 32;
    private static final String STREAM_FILE = "stream.mp3";
    /** Bitrates in kbps of MPEG audio Layer III by the header's bitrate index. */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};

    private final int port;
    private final File folder;
    private ServerSocket serverSocket;
    /** Open connections, closed by stop(). */
    private final Set<Socket> sockets = new HashSet<Socket>();
    /** The client address of each open /stream connection. */
    private final List<String> listeners = new ArrayList<String>();
    private int peakListeners;

    public StreamServerStandIn(int port, File folder) {
        this.port = port;
        this.folder = folder;
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        final ServerSocket server = serverSocket;
        startThread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = server.accept();
                        startThread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    }
                } catch (IOException e) {
                    // stop() closed the server socket.
                }
            }
        });
    }

    /** Closes the server socket and every open connection, which ends the streams. */
    public synchronized void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "StreamServerStandIn");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve(Socket socket) {
        synchronized (this) {
            sockets.add(socket);
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            // "GET /path HTTP/1.1", then headers up to an empty line, which are not needed.
            String[] request = String.valueOf(reader.readLine()).split(" ");
            for (String line = reader.readLine(); (line != null) && !line.isEmpty(); line = reader.readLine()) {
            }
            String path = (request.length > 1) ? request[1] : "";
            OutputStream out = socket.getOutputStream();
            File stream = new File(folder, STREAM_FILE);
            String name = path.startsWith("/audio/") ? path.substring(7) : "";
            if ("/7.html".equals(path)) {
                sendStatusPage(out, stream);
            } else if ("/stream".equals(path) && stream.isFile()) {
                sendStream(out, stream, socket.getInetAddress().getHostAddress());
            } else if (!name.isEmpty() && !name.contains("/") && new File(folder, name).isFile()) {
                send(out, "200 OK", contentType(name), Files.readAllBytes(new File(folder, name).toPath()));
            } else {
                send(out, "404 Not Found", "text/plain", "Not found".getBytes("ISO-8859-1"));
            }
        } catch (IOException e) {
            // The client went away, or stop() closed the connection.
        } finally {
            synchronized (this) {
                sockets.remove(socket);
            }
            try {
                socket.close();
            } catch (IOException e) {
                // Already closed.
            }
        }
    }

    private void sendStatusPage(OutputStream out, File stream) throws IOException {
        int current;
        int unique;
        int peak;
        synchronized (this) {
            current = listeners.size();
            unique = new HashSet<String>(listeners).size();
            peak = peakListeners;
        }
        // The source is on the air while the stream file is there; its name is the song title.
        boolean online = stream.isFile();
        // The bitrate is read from the file's first frame here, where a real SHOUTcast server
        // reports the bitrate of the connected source.
        int kbps = online ? bitrate(Files.readAllBytes(stream.toPath())) : 0;
        // The song title is always "stream", from the file name, where a real SHOUTcast server
        // reports the title from the current song's metadata.
        String title = STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
        // Max is fixed at 32 and peak counts only since this object was made, where a real
        // SHOUTcast server reports its configured limit and its own running peak.
        String line = current + "," + (online ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + "," + unique + "," +
                kbps + "," + title;
        send(out, "200 OK", "text/html", ("<html><body>" + line + "</body></html>").getBytes("UTF-8"));
    }

    /**
     * Sends the file over and over, a tenth of a second of audio at a time, until writing fails
     * because the client closed.
     */
    private void sendStream(OutputStream out, File stream, String address) throws IOException {
        byte[] audio = Files.readAllBytes(stream.toPath());
        int kbps = bitrate(audio);
        int chunk = ((kbps > 0) ? kbps : 128) * 1000 / 8 / 10;
        synchronized (this) {
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // Answers "HTTP/1.0 200 OK" with only a Content-Type header and never inserts stream
            // metadata, where a SHOUTcast v1 server answers "ICY 200 OK" with icy- headers and
            // sends metadata blocks to a client that asks with Icy-MetaData: 1.
            out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n\r\n".getBytes("ISO-8859-1"));
            int pos = 0;
            while (true) {
                int n = Math.min(chunk, audio.length - pos);
                out.write(audio, pos, n);
                out.flush();
                pos = (pos + n) % audio.length;
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            // Ends the stream.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length +
                "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }

    private static String contentType(String name) {
        switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)) {
            case "mp3":
                return "audio/mpeg";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * The bitrate in kbps of the first MPEG audio Layer III frame after any ID3v2 tag, or 0.
     */
    static int bitrate(byte[] audio) {
        int pos = 0;
        if ((audio.length > 10) && (audio[0] == 'I') && (audio[1] == 'D') && (audio[2] == '3')) {
            pos = 10 + (((audio[6] & 0x7F) << 21) | ((audio[7] & 0x7F) << 14) | ((audio[8] & 0x7F) << 7) |
                    (audio[9] & 0x7F));
        }
        for (; pos + 2 < audio.length; pos++) {
            // Frame sync (11 bits set), then the version bits and layer bits 01 (Layer III).
            if (((audio[pos] & 0xFF) == 0xFF) && ((audio[pos + 1] & 0xE6) == 0xE2)) {
                boolean mpeg1 = (audio[pos + 1] & 0x18) == 0x18;
                return (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[(audio[pos + 2] & 0xF0) >> 4];
            }
        }
        return 0;
    }
}
