// Stand-in for the organisation directory, the organisation API and the organisation FTP server (see below).
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the three servers the app talks to, none of which can be had here, serving the
 * organisations, users and tasks of a data file (stubs/orgs.json):
 * <ul>
 * <li>the organisation directory: HTTPS on 127.0.0.1:443, POST /api/getorgname.php {"orgname"};
 * a known organisation gets its "IP", "1" and "2";</li>
 * <li>the organisation API: POST /Mctel-&lt;org&gt;_API/getdata.php {"user","id"} (password check,
 * HTTPS on port 443 only; an unknown user gets an empty result) and /Mctel-&lt;org&gt;_API/gettasks.php
 * {"user"} (that user's tasks, HTTP on port 80);</li>
 * <li>the organisation FTP server: Apache FtpServer on port 21, user mctel-&lt;org&gt; with the
 * password the app builds in Common.get_FTP_PASSWORD(), home &lt;ftp root&gt;/&lt;org&gt; holding
 * files/Video, Audio, Image, LocationEvent and LocationLogs.</li>
 * </ul>
 * Usage: StubServers &lt;orgs.json&gt; &lt;PKCS12 key store&gt; &lt;its password&gt; &lt;ftp root&gt;
 */
public class StubServers {

    private static final String[] FTP_FOLDERS = {"Video", "Audio", "Image", "LocationEvent", "LocationLogs"};

    private final JsonArray orgs;

    StubServers(JsonArray orgs) {
        this.orgs = orgs;
    }

    public static void main(String[] args) throws Exception {
        JsonArray orgs;
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            orgs = new Gson().fromJson(in, JsonObject.class).getAsJsonArray("orgs");
        }
        StubServers stubs = new StubServers(orgs);
        HttpsServer https = stubs.startDirectory(args[1], args[2].toCharArray());
        stubs.startApi(https);
        stubs.startFtp(new File(args[3]));
        System.out.println("stubs: directory and login https://127.0.0.1:443, tasks http://127.0.0.1:80, FTP 127.0.0.1:21");
    }

    private JsonObject org(String name) {
        for (JsonElement org : orgs) {
            if (org.getAsJsonObject().get("name").getAsString().equals(name)) {
                return org.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject user(JsonObject org, String name) {
        for (JsonElement user : org.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("user").getAsString().equals(name)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) ? request.get(key).getAsString() : "";
    }

    private HttpsServer startDirectory(String keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/getorgname.php", json(request -> {
            JsonObject org = org(text(request, "orgname"));
            JsonObject answer = new JsonObject();
            if (org == null) {
                answer.addProperty("error", "unknown organisation");
            } else {
                answer.addProperty("IP", org.get("ip").getAsString());
                answer.addProperty("1", org.get("1").getAsString());
                answer.addProperty("2", org.get("2").getAsString());
            }
            return answer;
        }));
        server.start();
        return server;
    }

    private void startApi(HttpsServer https) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (JsonElement element : orgs) {
            JsonObject org = element.getAsJsonObject();
            String base = "/Mctel-" + org.get("name").getAsString() + "_API/";
            https.createContext(base + "getdata.php", json(request -> {
                JsonObject user = user(org, text(request, "user"));
                JsonArray rows = new JsonArray();
                if (user != null) {
                    JsonObject row = new JsonObject();
                    row.addProperty("result", user.get("password").getAsString().equals(text(request, "id")) ? "ok" : "denied");
                    rows.add(row);
                }
                return result(rows);
            }));
            server.createContext(base + "gettasks.php", json(request -> {
                JsonObject user = user(org, text(request, "user"));
                return result(user == null ? new JsonArray() : user.getAsJsonArray("tasks"));
            }));
        }
        server.start();
    }

    /** The API's answer: {"result": rows}. */
    private static JsonObject result(JsonArray rows) {
        JsonObject answer = new JsonObject();
        answer.add("result", rows);
        return answer;
    }

    private void startFtp(File root) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (JsonElement element : orgs) {
            JsonObject org = element.getAsJsonObject();
            String name = org.get("name").getAsString();
            File home = new File(root, name);
            for (String folder : FTP_FOLDERS) {
                new File(home, "files/" + folder).mkdirs();
            }
            BaseUser user = new BaseUser();
            user.setName("mctel-" + name);
            // The rule of Common.get_FTP_PASSWORD().
            user.setPassword("FTP_PASSWORD_PREFIX" + org.get("1").getAsString() + "@" + name
                    + org.get("2").getAsString());
            user.setHomeDirectory(home.getAbsolutePath());
            user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
            users.save(user);
        }
        factory.setUserManager(users);
        factory.createServer().start();
    }

    interface JsonAnswer {
        JsonObject answer(JsonObject request);
    }

    /** A handler that reads the POSTed JSON and answers 200 with JSON. */
    private static HttpHandler json(JsonAnswer answer) {
        return (HttpExchange exchange) -> {
            JsonObject request;
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                request = new Gson().fromJson(in, JsonObject.class);
            } catch (RuntimeException e) {
                request = null;
            }
            byte[] body = new Gson().toJson(answer.answer(request == null ? new JsonObject() : request))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }
}
