/*
 * Stand-in for the IP geolocation service at http://ip-api.com, which these machines can't reach.
 * It serves what the app calls, GET /json, and answers with the countryCode of the caller's IPv4
 * address, looked up in the table of address ranges ("127.0.0.0/8" to "US") that its starter gives.
 */
package ipapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class IpApiStub
{
    private final HttpServer server;
    private final Map<String, String> countries;

    /**
     * Starts serving on 127.0.0.1 at a free port. countries maps IPv4 ranges in CIDR form to
     * two-letter country codes.
     */
    public IpApiStub(Map<String, String> countries) throws IOException
    {
        this.countries = countries;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json", this::answer);
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException
    {
        InetAddress caller = exchange.getRemoteAddress().getAddress();
        String ip = caller.getHostAddress();
        String country = countryOf(caller);
        String json = country == null
                ? "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"" + ip + "\"}"
                : "{\"status\":\"success\",\"countryCode\":\"" + country + "\",\"query\":\"" + ip + "\"}";
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private String countryOf(InetAddress address) throws IOException
    {
        int ip = toInt(address.getAddress());
        for (Map.Entry<String, String> range : countries.entrySet())
        {
            String[] parts = range.getKey().split("/");
            int bits = Integer.parseInt(parts[1]);
            int mask = bits == 0 ? 0 : -1 << (32 - bits);
            if ((ip & mask) == (toInt(InetAddress.getByName(parts[0]).getAddress()) & mask))
            {
                return range.getValue();
            }
        }
        return null;
    }

    private static int toInt(byte[] address)
    {
        return (address[0] & 0xff) << 24 | (address[1] & 0xff) << 16 | (address[2] & 0xff) << 8 | (address[3] & 0xff);
    }
}
