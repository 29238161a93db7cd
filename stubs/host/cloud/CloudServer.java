// Stand-in for the vendor cloud (a server that commands devices, not rebuilt): a loopback HTTP
// server that answers each API name from JSON data. Each entry of the data is keyed by API name
// and is the answer envelope less "success": {"result": ...} answers success, {"errorCode": ...,
// "errorMsg": ...} answers failure. An API with no entry gets an error envelope. It keeps what
// each call sent, for the run or test to read back. No business rules.
package cloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class CloudServer implements AutoCloseable {
    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> calls = new ArrayList<>();

    private CloudServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", exchange -> {
            JSONObject call = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject envelope = new JSONObject();
            synchronized (this) {
                calls.add(call);
                JSONObject entry = this.data.getJSONObject(call.getString("a"));
                if (entry == null) {
                    envelope.put("errorCode", "API_NOT_FOUND");
                    envelope.put("errorMsg", "no data for " + call.getString("a"));
                } else {
                    envelope.putAll(entry);
                }
            }
            envelope.put("success", !envelope.containsKey("errorCode"));
            envelope.put("t", System.currentTimeMillis());
            byte[] body = envelope.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static CloudServer start(String dataJson) throws IOException {
        return new CloudServer(JSON.parseObject(dataJson));
    }

    public static CloudServer start(Path dataFile) throws IOException {
        return start(Files.readString(dataFile));
    }

    /** The base URL to give ThingSmartNetWork. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    /** Sets or replaces the answer for an API. */
    public synchronized void put(String api, String entryJson) {
        data.put(api, JSON.parseObject(entryJson));
    }

    /** What each call of the API sent: its "v", "gid", "session", "getData" and "postData". */
    public synchronized List<JSONObject> calls(String api) {
        return calls.stream().filter(c -> api.equals(c.getString("a"))).collect(Collectors.toList());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
