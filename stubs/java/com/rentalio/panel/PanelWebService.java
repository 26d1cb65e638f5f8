/*
 * Stand-in for the home panel's web service (/service/*), a server that commands the home's
 * devices, which this machine lacks. It keeps the panel's state in memory, seeded from a JSON
 * data file (stubs/panel/panel.json), checks the user's name and password and the security
 * password, and reports what the app's calls set.
 */
package com.rentalio.panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PanelWebService {
    static final Map<String, String> FUNCTIONS = new HashMap<String, String>();

    static {
        FUNCTIONS.put("SetTemp", "setTemp");
        FUNCTIONS.put("OnOffValue", "onOff");
        FUNCTIONS.put("FanSpeed", "fan");
        FUNCTIONS.put("ModValue", "mod");
        FUNCTIONS.put("Volume", "volume");
        FUNCTIONS.put("Channel", "channel");
    }

    final JSONObject data;
    final Set<String> sessions = new HashSet<String>();
    /** Every request as "METHOD /path?query body", in arrival order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    HttpServer server;

    public PanelWebService(File dataFile) throws Exception {
        data = (JSONObject) new JSONParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/service/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                query.put(i < 0 ? pair : pair.substring(0, i), i < 0 ? "" : pair.substring(i + 1));
            }
        }
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery) + (body.isEmpty() ? "" : " " + body));

        int status = 200;
        String reply = "";
        synchronized (this) {
            JSONObject user = (JSONObject) data.get("user");
            String session = null;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null && cookie.startsWith("session="))
                session = cookie.substring("session=".length());
            if (path.equals("/service/login")) {
                if (user.get("userName").equals(URLDecoder.decode(query.get("userName"), "UTF-8")) && user.get("password").equals(URLDecoder.decode(query.get("password"), "UTF-8"))) {
                    session = UUID.randomUUID().toString();
                    sessions.add(session);
                    exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                } else {
                    status = 401;
                }
            } else if (!sessions.contains(session)) {
                status = 401;
            } else {
                try {
                    reply = answer(path, query, body, session);
                    if (reply == null)
                        status = 404;
                } catch (Exception e) {
                    status = 400;
                }
            }
        }
        byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // the panel's end of the proxy tunnel sends the reply on when the connection closes
        exchange.getResponseHeaders().add("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    String answer(String path, Map<String, String> query, String body, String session) throws Exception {
        JSONObject setting = (JSONObject) data.get("setting");
        JSONObject security = (JSONObject) data.get("security");
        JSONObject state = (JSONObject) security.get("state");
        switch (path) {
            case "/service/getsettings":
                return ((JSONObject) data.get("settings")).toJSONString();
            case "/service/getsetting":
                return setting.toJSONString();
            case "/service/updatenotificationid":
                return "";
            case "/service/applyscenario":
                // A scenario here only writes each action's value into the JSON tree through
                // setControl, one after another, without looking at what each call returns; no
                // device is driven.
                for (Object page : (JSONArray) ((JSONObject) data.get("settings")).get("pageList")) {
                    for (Object scenario : (JSONArray) ((JSONObject) page).getOrDefault("scenarioList", new JSONArray())) {
                        if (String.valueOf(((JSONObject) scenario).get("id")).equals(query.get("scenarioId"))) {
                            for (Object action : (JSONArray) ((JSONObject) scenario).getOrDefault("actions", new JSONArray()))
                                setControl((JSONObject) action);
                            return "";
                        }
                    }
                }
                return null;
            case "/service/logout":
                sessions.remove(session);
                return "";
            case "/service/setsetting": {
                JSONObject request = (JSONObject) new JSONParser().parse(body);
                for (String key : new String[]{"dateTime", "language", "email", "telNumber"}) {
                    if (request.containsKey(key))
                        setting.put(key, request.get(key));
                }
                JSONObject user = (JSONObject) data.get("user");
                // dateTime is kept only as a stored value; nothing here sets a clock from it.
                if (request.get("httpUserName") != null && !request.get("httpUserName").toString().isEmpty())
                    user.put("userName", request.get("httpUserName"));
                if (request.get("httpPassword") != null && !request.get("httpPassword").toString().isEmpty())
                    user.put("password", request.get("httpPassword"));
                return "";
            }
            case "/service/getstateresults": {
                JSONObject result = new JSONObject();
                result.put("alarmState", state);
                return result.toJSONString();
            }
            // Room temperatures come from the data file and stay as they are, since no call here
            // changes roomTemp.
            case "/service/getvrfcontrols": {
                JSONArray result = new JSONArray();
                for (JSONObject control : allControls()) {
                    if ("Vrf".equals(control.get("type"))) {
                        JSONObject vrf = new JSONObject();
                        for (String key : new String[]{"id", "name", "active", "roomTemp"})
                            vrf.put(key, control.get(key));
                        result.add(vrf);
                    }
                }
                return result.toJSONString();
            }
            case "/service/getcontrols":
                for (Object page : (JSONArray) ((JSONObject) data.get("settings")).get("pageList")) {
                    if (String.valueOf(((JSONObject) page).get("uuId")).equals(query.get("pageid")))
                        return String.valueOf(((JSONObject) page).get("controls"));
                }
                return null;
            case "/service/setcontrol":
                return setControl((JSONObject) new JSONParser().parse(body));
            case "/service/getsecuritysetting":
                return security.toJSONString();
            case "/service/setsecuritymod":
                if (!data.get("securityPassword").equals(URLDecoder.decode(query.get("password"), "UTF-8")))
                    return "AUTHENTICATION_ERROR";
                // Arming only records the mode in the state object; nothing here watches a zone or
                // raises an alarm, so alarmState changes only through this call.
                state.put("armState", query.get("mod"));
                state.put("gecemodu", "nightmode_arm".equals(query.get("mod")));
                return security.toJSONString();
            case "/service/setvalve":
                for (Object valve : (JSONArray) security.get("valves")) {
                    if (String.valueOf(((JSONObject) valve).get("id")).equals(query.get("valve"))) {
                        ((JSONObject) valve).put("value", Long.parseLong(query.get("value")));
                        return "";
                    }
                }
                return null;
            default:
                return null;
        }
    }

    List<JSONObject> allControls() {
        List<JSONObject> controls = new ArrayList<JSONObject>();
        for (Object page : (JSONArray) ((JSONObject) data.get("settings")).get("pageList")) {
            JSONArray pageControls = (JSONArray) ((JSONObject) page).get("controls");
            if (pageControls != null) {
                for (Object control : pageControls)
                    controls.add((JSONObject) control);
            }
        }
        return controls;
    }

    /**
     * Sets the control's value, or with a "function" the value of that part of it ("SetTemp" its
     * setTemp, ...), in the type the value already has; a name that the part's write address
     * lists stands for that entry's value. The app names the fan speeds None and Medium "close"
     * and "Med"; a bus output wired NC holds the inverse of the on/off state it is given.
     */
    String setControl(JSONObject request) {
        for (JSONObject control : allControls()) {
            if (!String.valueOf(control.get("id")).equals(String.valueOf(request.get("id"))))
                continue;
            JSONObject part = request.get("function") == null ? control : (JSONObject) control.get(FUNCTIONS.get(request.get("function").toString()));
            JSONObject holder = part.get("value") instanceof JSONObject ? (JSONObject) part.get("value") : part;
            if (holder.get("value") == null)
                return "";
            String value = String.valueOf(request.get("value"));
            if (value.equals("close") && "FanSpeed".equals(request.get("function")))
                value = "None";
            JSONObject writeAddr = (JSONObject) part.get("writeAddr");
            if (writeAddr != null && writeAddr.get("values") != null) {
                for (Object entry : (JSONArray) writeAddr.get("values")) {
                    Object name = ((JSONObject) entry).get("name");
                    if (value.equals(name) || (value.equals("Med") && "Medium".equals(name)))
                        value = ((JSONObject) entry).get("value").toString();
                }
            }
            Object current = holder.get("value");
            boolean bool = value.equals("true") || value.equals("false");
            double number = bool ? (value.equals("true") ? 1 : 0) : current instanceof String ? 0 : Double.parseDouble(value);
            if (bool && "bus".equals(control.get("outputType")) && "NC".equals(control.get("outputNoc")))
                number = 1 - number;
            // Only the value held in the JSON tree changes; no device is switched or set. A
            // control whose holder has no value is left untouched, yet the call still answers ""
            // as if it succeeded.
            if (current instanceof Boolean)
                holder.put("value", number != 0);
            else if (current instanceof Long)
                holder.put("value", (long) number);
            else if (current instanceof Double)
                holder.put("value", number);
            else
                holder.put("value", value);
            return "";
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /**
     * Usage: PanelWebService PORT [DATA_FILE]
     */
    public static void main(String[] args) throws Exception {
        PanelWebService service = new PanelWebService(new File(args.length > 1 ? args[1] : "stubs/panel/panel.json"));
        service.start(Integer.parseInt(args[0]));
        System.out.println("Panel web service on 127.0.0.1:" + args[0]);
    }
}
