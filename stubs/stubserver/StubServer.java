// Stand-in for the provider's server API and VPN nodes, on loopback only: serves GET /servers from
// a data file, prints each POST /report, echoes what it reads on the nodes' live ports and serves
// /test.conf on port 80 of each node host for the MTU test. It never grants a subscription.
// Run: java stubs/stubserver/StubServer.java <apiPort> stubs/stubserver/servers.json
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    // The data file is the /servers answer plus a last key "dead_ports" (ports nothing listens
    // on), which is cut from the answer. Each node names its host before its ports.
    private static final Pattern DEAD_PORTS = Pattern.compile("\\s*,\\s*\"dead_ports\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern NODE = Pattern.compile("\"host\"\\s*:\\s*\"([^\"]+)\"[^\\]]*?\"ports\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern PORT = Pattern.compile("\"port\"\\s*:\\s*(\\d+)");

    private final List<HttpServer> httpServers = new ArrayList<>();
    // Listening and accepted sockets, all closed by stop().
    private final List<Closeable> sockets = Collections.synchronizedList(new ArrayList<Closeable>());
    // A closed listener lets its port go only once its accept thread wakes: stop() waits for them.
    private final List<Thread> acceptors = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.out.println("usage: java stubs/stubserver/StubServer.java <apiPort> <data file>");
            return;
        }
        start(Integer.parseInt(args[0]), args[1]);
    }

    public static StubServer start(int apiPort, String dataFile) throws IOException {
        StubServer server = new StubServer();
        try {
            server.open(apiPort, new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            server.stop();
            throw e;
        }
        return server;
    }

    private void open(int apiPort, String data) throws IOException {
        Set<String> deadPorts = new HashSet<>();
        Matcher dead = DEAD_PORTS.matcher(data);
        if (dead.find()) {
            for (String port : dead.group(1).split(",")) {
                deadPorts.add(port.trim());
            }
        }
        final String servers = DEAD_PORTS.matcher(data).replaceFirst("");

        HttpServer api = HttpServer.create(new InetSocketAddress("127.0.0.1", apiPort), 0);
        httpServers.add(api);
        api.createContext("/servers", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            System.out.println("GET /servers" + (query == null ? "" : "?" + query));
            send(exchange, "GET".equals(exchange.getRequestMethod()) ? 200 : 405, servers);
        });
        api.createContext("/report", exchange -> {
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (post) {
                System.out.println("report: " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            }
            send(exchange, post ? 200 : 405, "{}");
        });
        api.start();
        System.out.println("server API on http://127.0.0.1:" + apiPort);

        Set<String> hosts = new HashSet<>();
        Set<String> bound = new HashSet<>();
        Matcher node = NODE.matcher(servers);
        while (node.find()) {
            String host = node.group(1);
            if (!InetAddress.getByName(host).isLoopbackAddress()) {
                System.out.println("warning: node " + host + " is not a loopback address, skipped");
                continue;
            }
            hosts.add(host);
            Matcher port = PORT.matcher(node.group(2));
            while (port.find()) {
                if (!deadPorts.contains(port.group(1)) && bound.add(host + ":" + port.group(1))) {
                    listenEcho(host, Integer.parseInt(port.group(1)));
                }
            }
        }
        System.out.println("echo on " + bound + ", dead ports " + deadPorts);

        StringBuilder testConf = new StringBuilder();
        for (int i = 0; testConf.length() < 4096; i++) {
            testConf.append("# mtu test line ").append(i).append('\n');
        }
        final String testBody = testConf.toString();
        for (String host : hosts) {
            try {
                HttpServer mtu = HttpServer.create(new InetSocketAddress(host, 80), 0);
                httpServers.add(mtu);
                mtu.createContext("/test.conf", exchange -> send(exchange, 200, testBody));
                mtu.start();
            } catch (IOException e) {
                System.out.println("warning: cannot serve http://" + host + "/test.conf (" + e + ")");
            }
        }
    }

    private void listenEcho(String host, int port) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getByName(host));
        sockets.add(serverSocket);
        acceptors.add(daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket client = serverSocket.accept();
                    sockets.add(client);
                    daemon(() -> {
                        try (Socket s = client) {
                            copy(s.getInputStream(), s.getOutputStream());
                        } catch (IOException ignored) {
                        }
                        sockets.remove(client);
                    });
                } catch (IOException ignored) {
                }
            }
        }));
    }

    public void stop() {
        for (HttpServer server : httpServers) {
            server.stop(0);
        }
        for (Closeable socket : sockets.toArray(new Closeable[0])) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        for (Thread acceptor : acceptors) {
            try {
                acceptor.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
            out.flush();
        }
    }
}
