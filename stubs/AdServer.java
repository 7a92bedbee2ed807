/*
 * Stand-in for the advert server (not the real service). Run from the project root with
 * `java stubs/AdServer.java PORT` and give it to the game's JVM as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). For a path ending in /afr.php it answers a
 * short page quoting a click-through address and then a picture address under the prefix that
 * MainCanvas.loadAd looks for; for the picture it sends stubs/advert.png; anything else is 404.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class AdServer {

    private static final String PREFIX = "http://www.aditute.com/openx-server/www/";

    public static void main(String[] args) throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("stubs", "advert.png"));
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50,
                InetAddress.getByName("127.0.0.1"));
        while (true) {
            Socket socket = server.accept();
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
                String[] request = in.readLine().split(" ");
                while (!in.readLine().isEmpty()) {
                    // The headers are not needed.
                }
                URI uri = new URI(request[1]);
                OutputStream out = socket.getOutputStream();
                if (uri.getPath().endsWith("/afr.php")) {
                    String page = "<html><body><a href='" + PREFIX + "delivery/ck.php?" + uri.getRawQuery()
                            + "' target='_blank'><img src='" + PREFIX + "images/advert.png' border='0'/></a></body></html>";
                    send(out, "200 OK", "text/html", page.getBytes("ISO-8859-1"));
                } else if (request[1].equals(PREFIX + "images/advert.png")) {
                    send(out, "200 OK", "image/png", picture);
                } else {
                    send(out, "404 Not Found", "text/plain", "Not found".getBytes("ISO-8859-1"));
                }
            } catch (Exception e) {
                System.err.println("AdServer: " + e);
            } finally {
                socket.close();
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(body);
        out.flush();
    }
}
