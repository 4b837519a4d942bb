/*
 * Serves one HTTP path on the loopback address and answers every request with HTTP 200 and an
 * XML-serialized map whose status is "ok" or "error", the latter carrying the exception text. Each
 * request first rereads the data file. When the text differs from the last load, the token,
 * key-suit and generated-group maps are rebuilt and swapped in together, and the modified stamp
 * rises by at least one. A generated key group is reused for as long as the same element stays in
 * the file. The action parameter chooses between three replies: the key suits of namespaces whose
 * token matches, the stamp itself, or recording posted monitor data. Handling, start and
 * getMonitorData are synchronized on the server object, so a reload never overlaps a request.
 */
package keyserver;

import com.alibaba.circe.CirceAlgorithmAdmin;
import com.alibaba.circe.internal.CirceAlgorithmManager;
import com.alibaba.circe.internal.CirceUtil;
import com.alibaba.circe.internal.transfer.KeyBox;
import com.alibaba.circe.internal.transfer.KeyChain;
import com.alibaba.circe.internal.transfer.KeyElement;
import com.alibaba.circe.internal.transfer.KeySuit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the key server, which can't be had; written from what KeyBoxFetcher and
 * CirceConnector send and read. It serves "/service" on loopback. Its keys come from a text file,
 * one key element a line, oldest first:
 * {@code namespace token keyName version algorithmClass effective expiry [keyGroup]}, dates in epoch
 * milliseconds or "-", the key group as hex keys separated by commas. A left-out group is generated
 * and kept while its element stays in the file; the file is read again when it changes.
 */
public class KeyServer {

    private final File dataFile;

    private final HttpServer server;

    private final XStream xStream = new XStream();

    private final List<Map<String, String>> monitorData = new ArrayList<Map<String, String>>();

    private String loadedText;

    private long modified;

    private Map<String, String> namespace2token = new HashMap<String, String>();

    private Map<String, KeySuit> namespace2suit = new HashMap<String, KeySuit>();

    private Map<String, byte[][]> generatedGroups = new HashMap<String, byte[][]>();

    public KeyServer(File dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/service", this::handle);
    }

    public synchronized void start() throws Exception {
        reload();
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The posted monitor data, each with its monitor_data, monitor_host, monitor_ip and monitor_time.
     */
    public synchronized List<Map<String, String>> getMonitorData() {
        return new ArrayList<Map<String, String>>(monitorData);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> reply = new HashMap<String, Object>();
        try {
            exchange.getRequestBody().readAllBytes();
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            reload();
            String action = params.get("action");
            if ("get_key_box".equals(action)) {
                reply.put("key_box", keyBox(params.get("namespace_list")));
            } else if ("get_modified".equals(action)) {
                reply.put("modified", Long.valueOf(modified));
            } else if ("post_monitor_data".equals(action)) {
                monitorData.add(params);
                System.out.println("monitor data from " + params.get("monitor_host") + "(" + params.get("monitor_ip")
                        + ") at " + params.get("monitor_time") + ": " + params.get("monitor_data"));
            } else {
                throw new IllegalArgumentException("unknown action(" + action + ")");
            }
            reply.put("status", "ok");
        } catch (Exception e) {
            reply.put("status", "error");
            reply.put("errmsg", e.toString());
        }
        byte[] body = xStream.toXML(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * The suits of the listed namespaces ("ns:token,ns2:token2") whose token matches, and the
     * reason for each of the others.
     */
    private KeyBox keyBox(String namespaceList) {
        KeyBox box = new KeyBox();
        box.setModified(modified);
        if (namespaceList == null || namespaceList.isEmpty()) {
            return box;
        }
        for (String item : namespaceList.split(",")) {
            int colon = item.indexOf(':');
            String namespace = colon < 0 ? item : item.substring(0, colon);
            String token = colon < 0 ? "" : item.substring(colon + 1);
            if (!namespace2token.containsKey(namespace)) {
                box.getErrMsgMap().put(namespace, "namespace(" + namespace + ") is unknown");
            } else if (!namespace2token.get(namespace).equals(token)) {
                box.getErrMsgMap().put(namespace, "the token of namespace(" + namespace + ") is wrong");
            } else {
                box.getKeySuitMap().put(namespace, namespace2suit.get(namespace));
            }
        }
        return box;
    }

    /**
     * Reads the data file again when its text changed, and then takes a newer modified stamp.
     */
    private void reload() throws Exception {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        if (text.equals(loadedText)) {
            return;
        }
        long stamp = Math.max(System.currentTimeMillis(), modified + 1);
        Map<String, String> tokens = new HashMap<String, String>();
        Map<String, KeySuit> suits = new HashMap<String, KeySuit>();
        Map<String, byte[][]> generated = new HashMap<String, byte[][]>();
        for (String line : text.split("\n")) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 1 && fields[0].isEmpty()) {
                continue;
            }
            if (fields.length != 7 && fields.length != 8) {
                throw new IllegalArgumentException("a line of " + dataFile + " is not a key element: " + line);
            }
            String namespace = fields[0];
            String keyName = fields[2];
            CirceAlgorithmAdmin admin = (CirceAlgorithmAdmin) CirceAlgorithmManager.getAlgorithmFromName(fields[4]);
            byte[][] keyGroup;
            if (fields.length == 8) {
                String[] keys = fields[7].split(",");
                keyGroup = new byte[keys.length][];
                for (int i = 0; i < keys.length; i++) {
                    keyGroup[i] = CirceUtil.hexString2Bytes(keys[i]);
                }
            } else {
                String id = namespace + " " + keyName + " " + fields[3] + " " + fields[4];
                keyGroup = generatedGroups.get(id);
                if (keyGroup == null) {
                    keyGroup = admin.generateRandomKeyGroup();
                }
                generated.put(id, keyGroup);
            }
            admin.checkKeyGroup(keyGroup);

            KeyElement element = new KeyElement();
            element.setVersion(Integer.parseInt(fields[3]));
            element.setAlgorithm(fields[4]);
            element.setEffectiveDate(date(fields[5]));
            element.setExpiryDate(date(fields[6]));
            element.setKeyGroup(keyGroup);

            tokens.put(namespace, fields[1]);
            KeySuit suit = suits.get(namespace);
            if (suit == null) {
                suit = new KeySuit();
                suit.setModified(stamp);
                suits.put(namespace, suit);
            }
            KeyChain chain = suit.getKeyChain(keyName);
            if (chain == null) {
                chain = new KeyChain();
                chain.setModified(stamp);
                suit.getKeyChainMap().put(keyName, chain);
            }
            chain.getKeyElementList().add(element);
        }
        namespace2token = tokens;
        namespace2suit = suits;
        generatedGroups = generated;
        modified = stamp;
        loadedText = text;
    }

    private static Long date(String field) {
        return "-".equals(field) ? null : Long.valueOf(field);
    }

    /**
     * Starts the stand-in: arguments are the data file and the port (0 takes a free one).
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: KeyServer <data file> <port>");
            System.exit(2);
        }
        KeyServer keyServer = new KeyServer(new File(args[0]), Integer.parseInt(args[1]));
        keyServer.start();
        System.out.println("key server stand-in listening on http://127.0.0.1:" + keyServer.getPort()
                + "/service, keys from " + args[0]);
    }
}
