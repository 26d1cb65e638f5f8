/*
 * Command-line entry point that starts the proxy back end in one process and keeps each part in a
 * static field so stop() can close them. main parses the arguments into a map, starts the
 * distributor and the UDP relay on their own threads, serves the register endpoint with the
 * distributor's worker, then starts the TCP router; the optional panel and redirect parts start
 * last.
 */
package com.rentalio.proxyRouter;

import com.rentalio.proxyRouter.Client.HttpProxyRedirect;
import com.rentalio.proxyRouter.Client.HttpProxyServer;
import com.rentalio.proxyRouter.Distributor.ProxyDistributor;
import com.rentalio.proxyRouter.Distributor.ProxyDistributorWorker;
import com.rentalio.proxyRouter.Server.tcp.ProxyTcpServer;
import com.rentalio.proxyRouter.Server.udp.ProxyUDPServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Starts the distributor (with the routers' register path), the TCP router and the UDP relay.
 * Arguments are name=value: host (the router's name given to phones, localhost), distributor (where
 * the router reports, proxy-distributor.example), bind (the router's address, all);
 * panel=SERIAL,HOST,PORT also starts the panel end of
 * the HTTP tunnel for SERIAL, forwarding to the web server at HOST:PORT; redirect=SERIAL,PORT the
 * phone end, listening on PORT. stop() ends what main started.
 */
public class ProxyRouter {
    static ProxyDistributor distributor;
    static HttpServer register;
    static ProxyUDPServer relay;
    static ProxyTcpServer router;
    static HttpProxyServer panel;
    static HttpProxyRedirect redirectClient;

    public static void main(String[] args) throws Exception {
        HashMap<String, String> a = new HashMap<>();
        for (String arg : args) {
            // Each argument is split at its first '=', so values may contain '='; a repeated name
            // keeps its last value, and an argument with no '=' makes substring throw.
            a.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        // A null address makes the register endpoint's InetSocketAddress use the wildcard address,
        // listening on all interfaces.
        InetAddress bind = a.containsKey("bind") ? InetAddress.getByName(a.get("bind")) : null;

        distributor = new ProxyDistributor(22101);
        new Thread(distributor).start();
        register = serveRegister((ProxyDistributorWorker) distributor.getWorker(), new InetSocketAddress(bind, 29800));

        relay = new ProxyUDPServer(9095);
        new Thread(relay).start();

        String host = a.containsKey("host") ? a.get("host") : "localhost";
        String distributorHost = a.containsKey("distributor") ? a.get("distributor") : "proxy-distributor.example";
        router = new ProxyTcpServer(host, distributorHost, bind, 9090);
        new Thread(router).start();

        // The server is built with SERIAL and port 8080, then bound to HOST:PORT; a value with
        // fewer than three parts throws after the core services are already running.
        if (a.containsKey("panel")) {
            String[] panel = a.get("panel").split(",");
            ProxyRouter.panel = new HttpProxyServer(panel[0], 8080, "", 0, 10);
            ProxyRouter.panel.bind(panel[1], Integer.parseInt(panel[2]));
        }
        if (a.containsKey("redirect")) {
            String[] redirect = a.get("redirect").split(",");
            // For example, redirect=ABC123,23398 listens on 23398 for serial ABC123's port 8080
            // under the source id "redirect", with prepair after bind as in ProxyManager.Start.
            redirectClient = new HttpProxyRedirect("redirect", Integer.parseInt(redirect[1]), redirect[0], 8080, true, 10);
            redirectClient.bind(Integer.parseInt(redirect[1]));
            redirectClient.prepair();
        }
    }

    /**
     * main must have run first, since router, relay, register and distributor are used without
     * null checks; only the optional tunnel ends are checked.
     */
    public static void stop() {
        if (redirectClient != null)
            redirectClient.close();
        if (panel != null)
            panel.close();
        redirectClient = null;
        panel = null;
        router.close();
        relay.stop();
        register.stop(0);
        distributor.stop();
    }

    /**
     * Serves the routers' POST /service/proxyrouter/register and hands each client in it to the
     * distributor, with the posting router's address.
     */
    static HttpServer serveRegister(final ProxyDistributorWorker worker, InetSocketAddress address) throws IOException {
        HttpServer server = HttpServer.create(address, 0);
        server.createContext("/service/proxyrouter/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    // The router's address comes from the connection, not the body, so each client
                    // is recorded under the router that posted it.
                    String serverIp = exchange.getRemoteAddress().getAddress().getHostAddress();
                    // The body must be a JSON array of objects; bad JSON, a missing numeric field
                    // or a wrong type throws and the reply is 400, but items earlier in the array
                    // stay registered.
                    JSONArray clients = (JSONArray) new JSONParser().parse(new InputStreamReader(exchange.getRequestBody(), "utf-8"));
                    for (Object item : clients) {
                        JSONObject c = (JSONObject) item;
                        worker.register(serverIp, (String) c.get("ipAddress"), (String) c.get("srcId"), ((Number) c.get("srcPort")).intValue(),
                                (String) c.get("dstId"), ((Number) c.get("dstPort")).intValue(), ((Number) c.get("clientType")).byteValue(),
                                ((Number) c.get("packetSize")).longValue(), (String) c.get("protocol"), ((Number) c.get("createdDate")).longValue());
                    }
                    exchange.sendResponseHeaders(200, -1);
                } catch (Exception e) {
                    exchange.sendResponseHeaders(400, -1);
                } finally {
                    // Closing in finally ends the exchange on both the success and error paths.
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }
}
