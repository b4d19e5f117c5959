/*
 * Stand-in for the Beijing air quality page server, which can't be had here.
 * Serves on localhost:8808 (the app's bjair_url) an air page built from the
 * reading it is given: an http-equiv refresh, the reading in an <h1> and a
 * PayPal donate form. Run: java stubs/AirPageServer.java 152
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class AirPageServer {
    public static final int PORT = 8808;
    public static volatile int reading;

    public static HttpServer start(int aqi) throws IOException {
        reading = aqi;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            byte[] page = page(reading).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        return server;
    }

    static String page(int aqi) {
        return "<html><head>\n"
            + "<meta http-equiv=\"refresh\" content=\"900\" />\n"
            + "<title>Beijing Air Quality</title></head><body>\n"
            + "<h1>" + String.format("%-3d", aqi) + "</h1>\n"
            + "<form action=\"https://www.paypal.com/cgi-bin/webscr\" method=\"post\">\n"
            + "<input type=\"hidden\" name=\"cmd\" value=\"_s-xclick\" />\n"
            + "<input type=\"hidden\" name=\"hosted_button_id\" value=\"PAYPAL_BTN_ID\" />\n"
            + "<input type=\"submit\" value=\"Donate\" />\n"
            + "</form>\n</body></html>\n";
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Air page with reading " + args[0] + " on http://localhost:" + PORT + "/");
    }
}
