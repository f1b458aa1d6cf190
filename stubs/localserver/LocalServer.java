// Stand-in for the app's servers (config, stats, money, promo images): a small HTTP server on 127.0.0.1 that keeps
// real state and answers in the formats the app parses. Tests and the start command point the
// app's URL fields at it.
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

/**
 * Runs an HTTP server on a free loopback port and keeps, in memory, the config datas, users,
 * sign-in and withdrawal state, promo images and stats events that its handlers read and change.
 * get makes one shared instance on its first call, base gives that instance's address, and reset
 * returns every piece of state to its starting value. The handlers that touch user, image or
 * withdrawal state are synchronized on the server, so each request sees that state whole. The
 * config endpoint answers 304 when a request's If-Modified-Since is not older, to the second, than
 * configModified.
 */
public class LocalServer {
    private static LocalServer instance;

    public final String base;
    /** The config server's "datas", the time it last changed (0: no Last-Modified) and its HTTP status. */
    public volatile JSONObject configDatas = new JSONObject();
    public volatile long configModified;
    public volatile int configStatus = 200;
    /** The If-Modified-Since header of each config request, or null. */
    public final List<String> configRequests = Collections.synchronizedList(new ArrayList<>());
    /** The money server's users, by device token and by uid. */
    public final Map<String, User> usersByToken = new HashMap<>();
    public final Map<String, User> usersByUid = new HashMap<>();

    public static class User {
        public final String uid;
        public boolean isNew = true;
        public double balance;
        public int level;

        User(String uid) {
            this.uid = uid;
        }
    }

    /** Withdraw tiers given by a test: {code, amount, needMaxSignInDays | needTotalNumbers}. */
    public volatile JSONArray tiers = new JSONArray();
    /** The withdraw account: sign-in days, envelopes earned, WeChat tokens, withdrawals. */
    public int signInDays;
    public int lastSignInDay;
    public int earned;
    public boolean withdrawnToday;
    public final List<String> tokens = new ArrayList<>();
    public final List<String> withdrawnCodes = new ArrayList<>();
    public final JSONArray records = new JSONArray();

    /** Images the promo screens load, by file name under /promo/. */
    public final Map<String, byte[]> images = new HashMap<>();

    /** Every stats event received, as uploaded. */
    public final List<JSONObject> statsEvents = Collections.synchronizedList(new ArrayList<>());

    private LocalServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/nova/slot/getSrcPrio", this::config);
        server.createContext("/nova/stat/upload", this::stats);
        server.createContext("/api/v1/users/init", this::userInit);
        server.createContext("/api/v1/users/reward", this::userReward);
        server.createContext("/api/v1/users/level", this::userLevel);
        server.createContext("/api/v1/users/login", this::login);
        server.createContext("/api/v1/task/signIn", this::signIn);
        server.createContext("/api/v1/task/withdrawal", this::withdrawal);
        server.createContext("/api/v1/task/withdrawal/record", this::withdrawalRecords);
        server.createContext("/cash/report", this::cashReport);
        server.createContext("/promo/", this::image);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Forgets every state given and received, as a server freshly started. */
    public void reset() {
        configDatas = new JSONObject();
        configModified = 0;
        configStatus = 200;
        configRequests.clear();
        statsEvents.clear();
        synchronized (this) {
            usersByToken.clear();
            usersByUid.clear();
            tiers = new JSONArray();
            images.clear();
            signInDays = lastSignInDay = earned = 0;
            withdrawnToday = false;
            tokens.clear();
            withdrawnCodes.clear();
            while (records.length() > 0) {
                records.remove(0);
            }
        }
    }

    public static synchronized LocalServer get() {
        if (instance == null) {
            try {
                instance = new LocalServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df;
    }

    private void config(HttpExchange exchange) throws IOException {
        configRequests.add(exchange.getRequestHeaders().getFirst("If-Modified-Since"));
        answer(exchange, configDatas, configModified, configStatus);
    }

    /** An error status, a 304 when the client has the version of `modified`, or the datas. */
    private static void answer(HttpExchange exchange, JSONObject datas, long modified, int status) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (status != 200) {
            send(exchange, status, "error");
            return;
        }
        if (modified > 0 && since != null) {
            try {
                if (httpDate().parse(since).getTime() / 1000 >= modified / 1000) {
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
            } catch (ParseException ignored) {
            }
        }
        if (modified > 0) {
            exchange.getResponseHeaders().add("Last-Modified", httpDate().format(new Date(modified)));
        }
        send(exchange, 200, envelope(datas));
    }

    private void stats(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        try {
            JSONArray events = new JSONObject(read(in)).getJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                statsEvents.add(events.getJSONObject(i));
            }
            send(exchange, 200, "{}");
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** The user for a device token, made on first sight; isNew is 1 only that first time. */
    private synchronized void userInit(HttpExchange exchange) throws IOException {
        String tk = query(exchange).get("tk");
        User user = usersByToken.get(tk);
        boolean first = user == null;
        if (first) {
            user = new User("u" + (usersByUid.size() + 1001));
            usersByToken.put(tk, user);
            usersByUid.put(user.uid, user);
        }
        send(exchange, 200, "{\"uid\":\"" + user.uid + "\",\"isNew\":" + (first ? 1 : 0) + ",\"tcs\":" + user.balance + "}");
    }

    /** The user the request's pid names; an unknown one is answered 404 and gives null. */
    private User user(HttpExchange exchange, Map<String, String> q) throws IOException {
        User user = usersByUid.get(q.get("pid"));
        if (user == null) {
            send(exchange, 404, "{}");
        }
        return user;
    }

    private static void addToBalance(User user, double amount) {
        user.balance = Math.round((user.balance + amount) * 100) / 100.0;
    }

    private synchronized void userReward(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        User user = user(exchange, q);
        if (user == null) {
            return;
        }
        addToBalance(user, Double.parseDouble(q.get("amount")));
        earned++;
        send(exchange, 200, "{\"tcs\":" + user.balance + "}");
    }

    private synchronized void userLevel(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        User user = user(exchange, q);
        if (user == null) {
            return;
        }
        user.level = Integer.parseInt(q.get("level"));
        send(exchange, 200, "{\"level\":" + user.level + "}");
    }

    private synchronized void image(HttpExchange exchange) throws IOException {
        byte[] image = images.get(exchange.getRequestURI().getPath().substring("/promo/".length()));
        if (image == null) {
            send(exchange, 404, "{}");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, image.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static int today() {
        return (int) (System.currentTimeMillis() / 86400000L);
    }

    private synchronized void login(HttpExchange exchange) throws IOException {
        String token = "token-" + query(exchange).get("code");
        tokens.add(token);
        send(exchange, 200, "{\"accessToken\":\"" + token + "\"}");
    }

    private synchronized void signIn(HttpExchange exchange) throws IOException {
        if (lastSignInDay == today()) {
            send(exchange, 400, "{\"msg\":\"signed in today\"}");
            return;
        }
        lastSignInDay = today();
        signInDays++;
        send(exchange, 200, "{\"signInDays\":" + signInDays + "}");
    }

    private JSONObject tierState(JSONObject tier) throws Exception {
        String code = tier.getString("code");
        int needDays = tier.optInt("needMaxSignInDays");
        int needCount = tier.optInt("needTotalNumbers");
        boolean met = needDays > 0 ? signInDays >= needDays : earned >= needCount;
        int status = withdrawnCodes.contains(code) ? 3 : met ? 1 : 0;
        return new JSONObject(tier.toString()).put("needSignInDays", signInDays)
                .put("needEarnTotalNumbers", earned).put("status", status);
    }

    /** GET: today's state and the tiers; POST {code}: withdraws a met tier, once a day, with a token. */
    private synchronized void withdrawal(HttpExchange exchange) throws IOException {
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                JSONArray list = new JSONArray();
                for (int i = 0; i < tiers.length(); i++) {
                    list.put(tierState(tiers.getJSONObject(i)));
                }
                send(exchange, 200, new JSONObject().put("todayAlready", withdrawnToday).put("amountList", list).toString());
                return;
            }
            if (!tokens.contains(exchange.getRequestHeaders().getFirst("accessToken"))) {
                send(exchange, 401, "{}");
                return;
            }
            String code = new JSONObject(read(exchange.getRequestBody())).optString("code");
            for (int i = 0; i < tiers.length(); i++) {
                JSONObject tier = tierState(tiers.getJSONObject(i));
                if (tier.getString("code").equals(code) && tier.getInt("status") == 1 && !withdrawnToday) {
                    withdrawnCodes.add(code);
                    withdrawnToday = true;
                    records.put(new JSONObject().put("method", "WeChat").put("time", httpDate().format(new Date()))
                            .put("amount", tier.getInt("amount")).put("id", records.length() + 1).put("status", "success"));
                    send(exchange, 200, "{}");
                    return;
                }
            }
            send(exchange, 400, "{}");
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e));
        }
    }

    private synchronized void withdrawalRecords(HttpExchange exchange) throws IOException {
        send(exchange, 200, "{\"result\":" + records + "}");
    }

    /** A cash-out: the amount leaves the user's balance. */
    private synchronized void cashReport(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        User user = user(exchange, q);
        if (user == null) {
            return;
        }
        addToBalance(user, -Double.parseDouble(q.get("p")));
        send(exchange, 200, "{\"success\":1,\"tcs\":" + user.balance + "}");
    }

    private static String envelope(JSONObject datas) {
        try {
            return new JSONObject()
                    .put("responseHeader", new JSONObject().put("status", 200).put("msg", "ok"))
                    .put("response", new JSONObject().put("datas", datas)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
