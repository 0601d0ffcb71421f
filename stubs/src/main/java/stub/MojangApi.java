// Stand-in for the Mojang profile-lookup API: GET /<any path>/<name> answers 200 with {"id","name"}
// for a name it was started with, 404 for any other. It listens on 127.0.0.1 only.
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpServer;

public final class MojangApi {
    private MojangApi() {}

    /** Usage: MojangApi <port> <premium names...> */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), Arrays.asList(args).subList(1, args.length));
        System.out.println("Profile lookup stand-in on http://127.0.0.1:" + args[0] + "/%s");
    }

    /** Starts the lookup on the port (0 picks a free one); the caller stops it. */
    public static HttpServer start(int port, Collection<String> names) throws IOException {
        Map<String, String> known = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        names.forEach(name -> known.put(name, name));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String name = known.get(path.substring(path.lastIndexOf('/') + 1));
            if (name == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String id = UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "");
                byte[] body = ("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            }
            exchange.close();
        });
        http.start();
        return http;
    }
}
