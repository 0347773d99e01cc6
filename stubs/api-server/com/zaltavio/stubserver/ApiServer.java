/*
 * Stands in for the app's REST API server (api.host: /oauth/token and /api/v2) and the push unregister service
 * (push.host: /api/push/unregister), which can't be had here. State in memory, seeded from stubs/api-server/seed.json.
 */
package com.zaltavio.stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * The server: {@link #start(int)} it (0 = any free port), point the app's api.host and push.host at
 * {@link #baseUrl()}, {@link #stop()} it. Every answer is computed from the state and the request.
 */
public class ApiServer {
    private static final ObjectMapper M = new ObjectMapper();
    private static final long DAY = 86400000L;
    /** Dollars of cash back per donated meal. */
    private static final double MEAL = 0.2;
    private static final int PAGE = 20;
    private static final String[] PREFS = {"pushNotifyCashback", "pushNotifyJackpotSlip", "pushNotifyNewVenues",
            "cashbackPurchases", "cashbackJackpot", "receiveFriendRequest", "receiveNewsletter", "weeklyStats",
            "feedbackRequest", "newVenues"};
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    private final HttpServer http;
    private final Map<Integer, ObjectNode> users = new LinkedHashMap<>(), venues = new LinkedHashMap<>(),
            offers = new LinkedHashMap<>(), fundraisers = new LinkedHashMap<>(), metros = new LinkedHashMap<>();
    private final List<ObjectNode> transactions = new ArrayList<>(), donations = new ArrayList<>(),
            payments = new ArrayList<>(), cards = new ArrayList<>(), friendships = new ArrayList<>(),
            invitations = new ArrayList<>(), devices = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<Route> routes = new ArrayList<>();
    private String minVersion, latestVersion, upgradeLink;
    private int nextId;
    private final Path seed;
    private static ApiServer shared;

    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/api-server/seed.json"));
    }

    public static ApiServer start(int port, Path seed) throws IOException {
        ApiServer s = new ApiServer(port, seed);
        s.http.start();
        return s;
    }

    /**
     * For tests: one server per class loader, reset to its seed, with api.host and push.host
     * pointing at it.
     */
    public static synchronized ApiServer shared() throws IOException {
        if (shared == null) {
            shared = start(0);
        }
        System.setProperty("api.host", shared.baseUrl());
        System.setProperty("push.host", shared.baseUrl());
        shared.reset();
        return shared;
    }

    /** Starts the server on the port given (default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        System.out.println("API server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).baseUrl());
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://localhost:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** Sets the minimum and latest app version that /utilities/upgradeCheck compares with. */
    public synchronized void setVersions(String minimum, String latest) {
        minVersion = minimum;
        latestVersion = latest;
    }

    private ApiServer(int port, Path seed) throws IOException {
        this.seed = seed;
        reset();
        routes();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", ex -> {
            try {
                handle(ex);
            } finally {
                ex.close();
            }
        });
    }

    /** Drops every change: the state is the seed's again, and no token is valid. */
    public synchronized void reset() throws IOException {
        JsonNode s = M.readTree(seed.toFile());
        long now = System.currentTimeMillis();
        for (Map<?, ?> m : List.of(users, venues, offers, fundraisers, metros, tokens)) {
            m.clear();
        }
        for (List<?> l : List.of(transactions, donations, payments, cards, friendships, invitations, devices)) {
            l.clear();
        }
        nextId = 1000;
        minVersion = s.path("minVersion").asText();
        latestVersion = s.path("latestVersion").asText();
        upgradeLink = s.path("upgradeLink").asText();
        index(s, "metros", metros);
        index(s, "users", users);
        index(s, "venues", venues);
        index(s, "fundraisers", fundraisers);
        list(s, "transactions", transactions);
        list(s, "donations", donations);
        list(s, "payments", payments);
        list(s, "cards", cards);
        list(s, "friendships", friendships);
        for (List<ObjectNode> l : List.of(transactions, donations, payments, friendships)) {
            for (ObjectNode n : l) {
                // "monthsAgo": the same day that many months back, so it always falls in that month
                n.put("date", n.has("monthsAgo") ? Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                        .minusMonths(n.get("monthsAgo").asLong()).toInstant().toEpochMilli() : now - n.path("daysAgo").asLong() * DAY);
            }
        }
        for (ObjectNode d : donations) {
            ObjectNode t = find(transactions, "id", d.get("transactionId").asInt());
            d.put("userId", t.get("userId").asInt()).put("venueId", t.get("venueId").asInt());
        }
        for (ObjectNode f : fundraisers.values()) {
            f.put("endDate", now + f.path("endsInDays").asLong() * DAY);
        }
        for (ObjectNode u : users.values()) {
            u.withObjectProperty("oauth");
            u.withArrayProperty("bookmarks");
            u.withArrayProperty("offerLinks");
            prefs(u);
            u.put("metroId", metroOf(u));
        }
        for (ObjectNode v : venues.values()) {
            ((ObjectNode) v.get("address")).put("metroId", metroOf(v));
            for (JsonNode o : v.get("offers")) {
                offers.put(o.get("id").asInt(), (ObjectNode) o);
                ObjectNode sched = (ObjectNode) o.get("details").get("schedule");
                JsonNode daily = sched == null ? null : sched.remove("Daily");
                if (daily != null) {
                    for (DayOfWeek d : DayOfWeek.values()) {
                        sched.withArrayProperty(d.getDisplayName(TextStyle.FULL, Locale.ENGLISH)).addAll((ArrayNode) daily);
                    }
                }
            }
        }
    }

    private static void index(JsonNode s, String key, Map<Integer, ObjectNode> into) {
        for (JsonNode n : s.path(key)) {
            into.put(n.get("id").asInt(), (ObjectNode) n);
        }
    }

    private static void list(JsonNode s, String key, List<ObjectNode> into) {
        for (JsonNode n : s.path(key)) {
            into.add((ObjectNode) n);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "application/json";
        byte[] out;
        try {
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            if (ct == null || ct.startsWith("application/x-www-form-urlencoded")) {
                form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            } else if (ct.startsWith("multipart/form-data")) {
                parts(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), ct.replaceAll(".*boundary=", ""), p);
            }
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            synchronized (this) {
                JsonNode body;
                if (path.startsWith("/images/") && path.endsWith(".png")) {
                    body = null;
                    type = "image/png";
                } else if (path.equals("/oauth/token") && method.equals("POST")) {
                    body = token(p);
                    code = body.has("error") ? 400 : 200;
                } else if (path.equals("/api/push/unregister") && method.equals("POST")) {
                    boolean known = devices.remove(find(devices, "deviceToken", p.get("deviceToken")));
                    body = known ? o("registered", false) : o("error", "Unknown device");
                    code = known ? 200 : 404;
                } else if (path.startsWith("/api/v2/")) {
                    body = api(method, path.substring(7), p);
                    code = body.get("meta").get("code").asInt();
                } else {
                    body = o("error", "Not found");
                    code = 404;
                }
                out = body == null ? image(path) : M.writeValueAsBytes(absolute(body.deepCopy()));
            }
        } catch (Exception e) {
            code = 500;
            out = M.writeValueAsBytes(o("meta", o("code", 500, "error", String.valueOf(e), "errorDetails", o())));
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
    }

    private static void form(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                into.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** A multipart form's parts as name → value; a file's bytes are kept one char each (ISO-8859-1). */
    private static void parts(String body, String boundary, Map<String, String> into) {
        for (String part : body.split("--" + Pattern.quote(boundary))) {
            Matcher m = Pattern.compile("(?s)name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n").matcher(part);
            if (m.find()) {
                into.put(m.group(1), m.group(2));
            }
        }
    }

    /** Image URLs are kept relative to the server; answers carry them with its base URL. */
    private JsonNode absolute(JsonNode n) {
        if (n instanceof ObjectNode) {
            for (Map.Entry<String, JsonNode> e : n.properties()) {
                if (e.getKey().endsWith("Url") && e.getValue().asText().startsWith("/")) {
                    ((ObjectNode) n).put(e.getKey(), baseUrl() + e.getValue().asText());
                } else {
                    absolute(e.getValue());
                }
            }
        } else if (n instanceof ArrayNode) {
            n.forEach(this::absolute);
        }
        return n;
    }

    /** A plain PNG of one colour per path. */
    private byte[] image(String path) throws IOException {
        byte[] b = images.get(path);
        if (b == null) {
            BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(0x404040 | path.hashCode() & 0xbfbfbf));
            g.fillRect(0, 0, 200, 200);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(path, b = out.toByteArray());
        }
        return b;
    }

    private ObjectNode token(Map<String, String> p) {
        String name = p.getOrDefault("username", ""), pass = p.getOrDefault("password", "");
        boolean fb = name.equals("FACEBOOK");
        for (ObjectNode u : users.values()) {
            JsonNode linked = u.get("oauth").get("FACEBOOK");
            if (fb ? linked != null && pass.equals("T=" + linked.asText())
                    : name.equalsIgnoreCase(u.get("email").asText()) && pass.equals(u.get("password").asText())) {
                String t = UUID.randomUUID().toString();
                tokens.put(t, id(u));
                return o("access_token", t, "token_type", "bearer");
            }
        }
        return o("error", "invalid_grant", "error_description",
                fb ? "No account is linked to this Facebook login." : "Wrong username or password.");
    }

    private ObjectNode api(String method, String path, Map<String, String> p) {
        ObjectNode meta = o("code", 200, "error", null, "errorDetails", o()), env = o("meta", meta);
        try {
            for (Route r : routes) {
                Matcher m = r.pattern.matcher(path);
                if (r.method.equals(method) && m.matches()) {
                    env.putObject("response").set(r.key, r.fn.run(new Call(p, m)));
                    return env;
                }
            }
            throw new Fail(404, "No such endpoint: " + method + " " + path);
        } catch (Fail f) {
            meta.put("code", f.code).put("error", f.getMessage()).set("errorDetails", f.details);
            return env;
        }
    }

    private interface Fn {
        JsonNode run(Call c);
    }

    private static class Route {
        String method, key;
        Pattern pattern;
        Fn fn;
    }

    private void on(String method, String path, String key, Fn fn) {
        Route r = new Route();
        r.method = method;
        r.pattern = Pattern.compile(path);
        r.key = key;
        r.fn = fn;
        routes.add(r);
    }

    /** An error answer: meta.code, meta.error and field → message pairs for meta.errorDetails. */
    private static class Fail extends RuntimeException {
        final int code;
        final ObjectNode details = M.createObjectNode();

        Fail(int code, String message, String... fieldMessages) {
            super(message);
            this.code = code;
            for (int i = 0; i + 1 < fieldMessages.length; i += 2) {
                details.put(fieldMessages[i], fieldMessages[i + 1]);
            }
        }
    }

    private static void check(ObjectNode errors, String message) {
        if (errors.size() > 0) {
            Fail f = new Fail(400, message);
            f.details.setAll(errors);
            throw f;
        }
    }

    /** One request: its parameters, path groups and the user of its access token. */
    private class Call {
        final Map<String, String> p;
        final Matcher m;
        final ObjectNode user;

        Call(Map<String, String> p, Matcher m) {
            this.p = p;
            this.m = m;
            this.user = users.get(tokens.get(p.get("access_token")));
        }

        ObjectNode me() {
            if (user == null) {
                throw new Fail(401, "You need to log in.");
            }
            return user;
        }

        String s(String k) {
            String v = p.get(k);
            return v == null || v.trim().isEmpty() || v.equals("null") ? null : v.trim();
        }

        int i(String k, int def) {
            return (int) d(k, def);
        }

        double d(String k, double def) {
            try {
                return s(k) == null ? def : Double.parseDouble(s(k));
            } catch (NumberFormatException e) {
                throw new Fail(400, k + " must be a number.", k, "Not a number.");
            }
        }

        int id() {
            return Integer.parseInt(m.group(1));
        }

        /** The path's user: "self" is the token's user. */
        ObjectNode who() {
            return m.group(1).equals("self") ? me() : get(users, id(), "user");
        }
    }

    // ---- small helpers ----

    private static ObjectNode o(Object... kv) {
        ObjectNode n = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            n.set((String) kv[i], v == null ? NullNode.getInstance() : v instanceof JsonNode ? (JsonNode) v : M.valueToTree(v));
        }
        return n;
    }

    private static ObjectNode page(List<? extends JsonNode> all, int offset, int num) {
        ArrayNode a = M.createArrayNode();
        for (int i = Math.max(0, offset); i < all.size() && i - offset < num; i++) {
            a.add(all.get(i));
        }
        return o("hits", all.size(), "results", a);
    }

    private static ObjectNode page(List<? extends JsonNode> all, Call c) {
        return page(all, c.i("offset", 0), c.i("numResults", Integer.MAX_VALUE));
    }

    private static ObjectNode get(Map<Integer, ObjectNode> m, int id, String what) {
        ObjectNode n = m.get(id);
        if (n == null) {
            throw new Fail(404, "No such " + what + ": " + id);
        }
        return n;
    }

    private static ObjectNode find(List<ObjectNode> l, String key, Object value) {
        for (ObjectNode n : l) {
            if (n.path(key).asText().equals(String.valueOf(value))) {
                return n;
            }
        }
        return null;
    }

    private static int id(JsonNode n) {
        return n.get("id").asInt();
    }

    private static Set<Integer> ids(JsonNode array) {
        Set<Integer> s = new HashSet<>();
        array.forEach(x -> s.add(x.asInt()));
        return s;
    }

    private static boolean remove(ArrayNode a, int value) {
        for (Iterator<JsonNode> it = a.iterator(); it.hasNext(); ) {
            if (it.next().asInt() == value) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static double round2(double d) {
        return Math.round(d * 100) / 100.0;
    }

    private static String money(double d) {
        return String.format(Locale.US, "$%.2f", d);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static YearMonth month(long ms) {
        return YearMonth.from(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()));
    }

    private static long monthStart(YearMonth ym) {
        return ym.atDay(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    private static String today() {
        return LocalDateTime.now().getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    }

    private static int hhmm() {
        LocalDateTime t = LocalDateTime.now();
        return t.getHour() * 100 + t.getMinute();
    }

    private static List<ObjectNode> where(List<ObjectNode> l, String key, int value) {
        List<ObjectNode> r = new ArrayList<>();
        for (ObjectNode n : l) {
            if (n.path(key).asInt(-1) == value) {
                r.add(n);
            }
        }
        return r;
    }

    private static double sum(List<ObjectNode> l, String key) {
        double s = 0;
        for (ObjectNode n : l) {
            s += n.get(key).asDouble();
        }
        return round2(s);
    }

    private static List<ObjectNode> since(List<ObjectNode> l, long ms) {
        List<ObjectNode> r = new ArrayList<>();
        for (ObjectNode n : l) {
            if (n.get("date").asLong() >= ms) {
                r.add(n);
            }
        }
        return r;
    }

    private static List<ObjectNode> inMonth(List<ObjectNode> l, YearMonth ym) {
        List<ObjectNode> r = new ArrayList<>();
        for (ObjectNode n : l) {
            if (month(n.get("date").asLong()).equals(ym)) {
                r.add(n);
            }
        }
        return r;
    }

    private static <T> List<T> sorted(Iterable<T> items, Comparator<T> by) {
        List<T> l = new ArrayList<>();
        items.forEach(l::add);
        l.sort(by);
        return l;
    }

    private static Comparator<ObjectNode> desc(String key) {
        return Comparator.comparingDouble((ObjectNode n) -> n.get(key).asDouble()).reversed();
    }

    /** The metro whose zip prefixes hold the address's postal code, or null. */
    private Integer metroOf(JsonNode n) {
        String zip = n.path("address").path("postalCode").asText();
        for (ObjectNode m : metros.values()) {
            for (JsonNode z : m.get("zips")) {
                if (zip.startsWith(z.asText())) {
                    return id(m);
                }
            }
        }
        return null;
    }

    private static ObjectNode prefs(ObjectNode u) {
        ObjectNode p = u.withObjectProperty("prefs");
        for (String k : PREFS) {
            if (!p.has(k)) {
                p.put(k, true);
            }
        }
        return p;
    }

    private ObjectNode byEmail(String email) {
        for (ObjectNode u : users.values()) {
            if (u.get("email").asText().equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    private static double meals(List<ObjectNode> donations) {
        return round2(sum(donations, "cashValue") / MEAL);
    }

    private int meals90(ObjectNode v) {
        return (int) Math.round(meals(since(where(donations, "venueId", id(v)), System.currentTimeMillis() - 90 * DAY)));
    }

    private double donated(ObjectNode tx) {
        return sum(where(donations, "transactionId", id(tx)), "cashValue");
    }

    // ---- views: the models as the app reads them ----

    private ObjectNode compact(ObjectNode u) {
        return o("id", id(u), "firstname", u.get("firstname"), "lastname", u.get("lastname"),
                "thumbnailUrl", u.get("thumbnailUrl"));
    }

    private ObjectNode userView(ObjectNode u) {
        ObjectNode addr = u.get("address").deepCopy();
        addr.set("metroId", u.get("metroId"));
        ObjectNode f = fundraisers.get(u.path("fundraiserId").asInt(-1));
        return compact(u).setAll(o("email", u.get("email"), "address", addr, "donatePercent", u.get("donatePercent"),
                "fundraiser", f == null ? null : fundraiserView(f), "numAlerts", numAlerts(u),
                "privacyLevel", u.get("privacyLevel")));
    }

    private ObjectNode fundraiserView(ObjectNode f) {
        ObjectNode r = f.deepCopy();
        r.remove(List.of("organizerId", "endsInDays"));
        return r.setAll(o("organizer", compact(users.get(f.get("organizerId").asInt())),
                "fundraiserSummary", fundraiserSummary(f)));
    }

    private ObjectNode fundraiserSummary(ObjectNode f) {
        List<ObjectNode> all = where(donations, "fundraiserId", id(f));
        return o("id", id(f), "totalCashback", sum(all, "cashValue"),
                "curMonthCashback", sum(inMonth(all, YearMonth.now()), "cashValue"), "date", System.currentTimeMillis());
    }

    /** A reward as read on the given weekday: active when that is today and now is in its HHMM window. */
    private static ObjectNode reward(JsonNode r, String day) {
        int t = hhmm();
        return r.<ObjectNode>deepCopy().put("dayOfWeek", day).put("active", day.equalsIgnoreCase(today())
                && r.get("startsAt").asInt() <= t && t < r.get("endsAt").asInt());
    }

    private ObjectNode offerView(ObjectNode of, ObjectNode u) {
        ObjectNode r = of.deepCopy();
        // An offer without rewards goes out with an empty schedule, which the app reads for each offer.
        for (Map.Entry<String, JsonNode> e : ((ObjectNode) r.get("details")).withObjectProperty("schedule").properties()) {
            ArrayNode a = (ArrayNode) e.getValue();
            for (int i = 0; i < a.size(); i++) {
                a.set(i, reward(a.get(i), e.getKey()));
            }
        }
        if (u != null && ids(u.get("offerLinks")).contains(id(of))) {
            r.set("link", o("offer", id(of), "status", "active"));
        }
        return r;
    }

    /** Today's rewards of the venue's scheduled offers. */
    private List<ObjectNode> rewards(ObjectNode v) {
        List<ObjectNode> l = new ArrayList<>();
        for (JsonNode of : v.get("offers")) {
            for (JsonNode r : of.get("details").path("schedule").path(today())) {
                l.add(reward(r, today()));
            }
        }
        return l;
    }

    /** The cash back percentage given now: the best active reward, else the default discount. */
    private double cashbackNow(ObjectNode v) {
        double best = -1;
        for (ObjectNode r : rewards(v)) {
            if (r.get("active").asBoolean()) {
                best = Math.max(r.get("discount").asDouble(), best);
            }
        }
        return best < 0 ? v.get("defaultDiscount").asDouble() : best;
    }

    private ObjectNode venueView(ObjectNode v, ObjectNode u) {
        ObjectNode r = v.deepCopy();
        r.remove(List.of("categories", "jackpot"));
        r.put("bookmarked", u != null && ids(u.get("bookmarks")).contains(id(v)));
        ArrayNode offs = r.putArray("offers");
        for (JsonNode of : v.get("offers")) {
            offs.add(offerView((ObjectNode) of, u));
        }
        r.putArray("rewards").addAll(rewards(v));
        return r;
    }

    private ObjectNode txView(ObjectNode t) {
        return o("id", id(t), "venue", venueView(venues.get(t.get("venueId").asInt()), null),
                "user", compact(users.get(t.get("userId").asInt())), "cashbackAmount", t.get("cashbackAmount"),
                "dateOfTransaction", t.get("date"));
    }

    private ObjectNode donationView(ObjectNode d) {
        long days = (System.currentTimeMillis() - d.get("date").asLong()) / DAY;
        ObjectNode f = fundraisers.get(d.path("fundraiserId").asInt(-1));
        return o("id", id(d), "transaction", txView(find(transactions, "id", d.get("transactionId").asInt())),
                "fundraiser", f == null ? null : fundraiserView(f), "cashValue", d.get("cashValue"), "date", d.get("date"),
                "age", days == 0 ? "today" : days == 1 ? "1 day ago" : days + " days ago");
    }

    /** Cash back, donations (meals over 90 days) and what the next pay period will pay. */
    private ObjectNode userTxSummary(ObjectNode u) {
        List<ObjectNode> given = where(donations, "userId", id(u));
        double total = sum(where(transactions, "userId", id(u)), "cashbackAmount");
        return o("user", compact(u), "totalCashback", total,
                "donationLast90", meals(since(given, System.currentTimeMillis() - 90 * DAY)),
                "nextPayPeriodAmount", Math.max(0, round2(total - sum(given, "cashValue") - sum(where(payments, "userId", id(u)), "amount"))));
    }

    private static List<ObjectNode> ranked(List<ObjectNode> rows, String key) {
        rows.sort(desc(key));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("rank", i + 1);
        }
        return rows;
    }

    /** The venue's users ranked by cash back in a month: user id → row of RestBusinessUserTotal. */
    private Map<Integer, ObjectNode> venueTotals(ObjectNode v, YearMonth ym) {
        Map<Integer, Double> cash = new TreeMap<>();
        for (ObjectNode t : inMonth(where(transactions, "venueId", id(v)), ym)) {
            cash.merge(t.get("userId").asInt(), t.get("cashbackAmount").asDouble(), Double::sum);
        }
        List<ObjectNode> rows = new ArrayList<>();
        cash.forEach((uid, c) -> rows.add(o("business", venueView(v, null), "user", compact(users.get(uid)),
                "curMonthCashback", round2(c), "date", monthStart(ym))));
        Map<Integer, ObjectNode> r = new LinkedHashMap<>();
        for (ObjectNode row : ranked(rows, "curMonthCashback")) {
            r.put(id(row.get("user")), row);
        }
        return r;
    }

    private List<ObjectNode> alerts(ObjectNode u) {
        List<ObjectNode> a = new ArrayList<>();
        for (ObjectNode t : where(transactions, "userId", id(u))) {
            a.add(o("type", "TRANSACTION2", "targetId", id(t), "dateAdded", t.get("date"),
                    "title", "You earned " + money(t.get("cashbackAmount").asDouble()) + " cash back",
                    "description", "at " + venues.get(t.get("venueId").asInt()).get("name").asText()));
        }
        for (ObjectNode f : friendships) {
            if (f.get("to").asInt() == id(u) && f.get("state").asText().equals("PENDING")) {
                ObjectNode from = users.get(f.get("from").asInt());
                a.add(o("type", "FRIENDREQUEST", "targetId", id(from), "dateAdded", f.get("date"),
                        "title", from.get("firstname").asText() + " " + from.get("lastname").asText() + " wants to be friends",
                        "description", "Tap to answer the request."));
            }
        }
        a.sort(desc("dateAdded"));
        return a;
    }

    private int numAlerts(ObjectNode u) {
        int n = 0;
        for (ObjectNode a : alerts(u)) {
            n += a.get("dateAdded").asLong() > u.path("alertsSeen").asLong() ? 1 : 0;
        }
        return n;
    }

    // ---- friends ----

    private ObjectNode friendship(ObjectNode u, int other) {
        for (ObjectNode f : friendships) {
            int a = f.get("from").asInt(), b = f.get("to").asInt();
            if (a == id(u) && b == other || b == id(u) && a == other) {
                return f;
            }
        }
        return null;
    }

    private ObjectNode friendView(ObjectNode f, ObjectNode u) {
        int other = f.get("from").asInt() == id(u) ? f.get("to").asInt() : f.get("from").asInt();
        return o("id", id(f), "state", f.get("state"), "friend", compact(users.get(other)));
    }

    /** Asks other for friendship, or confirms the request other made before. */
    private ObjectNode request(ObjectNode u, ObjectNode other) {
        if (other == u) {
            throw new Fail(400, "You can't befriend yourself.");
        }
        ObjectNode f = friendship(u, id(other));
        if (f == null) {
            friendships.add(f = o("id", nextId++, "from", id(u), "to", id(other), "state", "PENDING",
                    "date", System.currentTimeMillis()));
        } else if (f.get("to").asInt() == id(u)) {
            f.put("state", "CONFIRMED");
        }
        return friendView(f, u);
    }

    private List<ObjectNode> friends(ObjectNode u) {
        List<ObjectNode> l = new ArrayList<>();
        for (ObjectNode f : friendships) {
            int a = f.get("from").asInt(), b = f.get("to").asInt();
            if (f.get("state").asText().equals("CONFIRMED") && (a == id(u) || b == id(u))) {
                l.add(users.get(a == id(u) ? b : a));
            }
        }
        return l;
    }

    // ---- cards ----

    private static boolean luhn(String n) {
        int s = 0;
        for (int i = 0; i < n.length(); i++) {
            int d = n.charAt(n.length() - 1 - i) - '0';
            s += i % 2 == 0 ? d : d * 2 > 9 ? d * 2 - 9 : d * 2;
        }
        return s % 10 == 0;
    }

    private static String cardType(String n) {
        int p2 = Integer.parseInt(n.substring(0, 2)), p4 = Integer.parseInt(n.substring(0, 4));
        return n.startsWith("4") ? "VISA" : p2 == 34 || p2 == 37 ? "AMERICAN_EXPRESS"
                : p2 >= 51 && p2 <= 55 || p4 >= 2221 && p4 <= 2720 ? "MASTERCARD" : null;
    }

    private ObjectNode card(ObjectNode u, int id) {
        ObjectNode c = find(cards, "id", id);
        if (c == null || c.get("userId").asInt() != id(u)) {
            throw new Fail(404, "No such card: " + id);
        }
        return c;
    }

    private static ObjectNode cardView(ObjectNode c) {
        ObjectNode r = c.deepCopy();
        r.remove("userId");
        return r;
    }

    // ---- versions ----

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int part(String[] v, int i) {
        String digits = i < v.length ? v[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---- venues search ----

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    /** How well the words match: 2 for each found in the name, 1 in the categories; -1 if one is missing. */
    private static int relevance(ObjectNode v, String[] words) {
        String name = v.get("name").asText().toLowerCase(), cats = v.get("categories").toString().toLowerCase();
        int score = 0;
        for (String w : words) {
            if (!w.isEmpty()) {
                int s = name.contains(w) ? 2 : cats.contains(w) ? 1 : -1;
                if (s < 0) {
                    return -1;
                }
                score += s;
            }
        }
        return score;
    }

    private static boolean inCity(ObjectNode v, String location) {
        String[] cs = location.split(",");
        JsonNode a = v.get("address");
        return cs[0].trim().equalsIgnoreCase(a.get("city").asText())
                && (cs.length < 2 || cs[1].trim().equalsIgnoreCase(a.get("state").asText()));
    }

    private ObjectNode search(Call c) {
        String cat = c.s("categories"), loc = c.s("queryLocation"), prices = c.s("priceRanges"), sort = c.s("sort");
        String[] words = c.s("query") == null ? new String[0]
                : URLDecoder.decode(c.s("query"), StandardCharsets.UTF_8).toLowerCase().trim().split("\\s+");
        boolean near = c.s("lat") != null && c.s("long") != null;
        double lat = c.d("lat", 0), lng = c.d("long", 0);
        int dist = c.i("distance", 0);
        Set<Integer> marks = "Bookmarks".equals(cat) ? ids(c.me().get("bookmarks")) : null;
        Set<Integer> tiers = new HashSet<>();
        for (String t : prices == null ? new String[0] : prices.split(",")) {
            tiers.add(t.trim().matches("\\d") ? Integer.parseInt(t.trim()) : t.trim().length());
        }
        ToDoubleFunction<ObjectNode> far = v -> miles(lat, lng, v.get("latitude").asDouble(), v.get("longitude").asDouble());
        List<ObjectNode> hits = new ArrayList<>();
        for (ObjectNode v : venues.values()) {
            boolean inCat = marks != null ? marks.contains(id(v)) : cat == null
                    || v.get("categories").toString().toLowerCase().contains("\"" + cat.toLowerCase() + "\"");
            if (inCat && relevance(v, words) >= 0 && (loc == null || inCity(v, loc))
                    && (tiers.isEmpty() || tiers.contains(v.get("priceRange").asText().length()))
                    && (loc != null || !near || dist <= 0 || far.applyAsDouble(v) <= dist)) {
                hits.add(v);
            }
        }
        Comparator<ObjectNode> byName = Comparator.comparing(v -> v.get("name").asText().toLowerCase());
        Comparator<ObjectNode> by = switch (sort == null ? "" : sort) {
            case "abc_asc" -> byName;
            case "relevance" -> Comparator.comparingInt((ObjectNode v) -> -relevance(v, words)).thenComparing(byName);
            case "cashback" -> Comparator.comparingDouble((ObjectNode v) -> -cashbackNow(v)).thenComparing(byName);
            case "rating" -> desc("rating").thenComparing(byName);
            case "jackpot_desc" -> Comparator.comparingDouble((ObjectNode v) -> -v.get("jackpot").get(0).asDouble()).thenComparing(byName);
            default -> near ? Comparator.comparingDouble(far) : byName;
        };
        hits.sort(by);
        List<ObjectNode> views = new ArrayList<>();
        for (ObjectNode v : hits) {
            ObjectNode r = venueView(v, c.user);
            if (near) {
                r.put("distance", (float) round2(far.applyAsDouble(v)));
            }
            views.add(r);
        }
        return page(views, (Math.max(1, c.i("page", 1)) - 1) * PAGE, PAGE);
    }

    // ---- the endpoints of /api/v2 ----

    private void routes() {
        on("POST", "/venues/search", "results", this::search);
        on("GET", "/venues/(\\d+)", "business", c -> venueView(get(venues, c.id(), "venue"), c.user));
        on("GET", "/venues/(\\d+)/summary", "results", c -> {
            ObjectNode v = get(venues, c.id(), "venue");
            JsonNode j = v.get("jackpot");
            return page(List.of(o("business", venueView(v, c.user), "firstAmount", j.get(0), "secondAmount", j.get(1),
                    "thirdAmount", j.get(2), "mealsDonated90", meals90(v))), c);
        });
        on("POST", "/venues/(\\d+)/bookmark", "item", c -> {
            ObjectNode v = get(venues, c.id(), "venue");
            ArrayNode marks = c.me().withArrayProperty("bookmarks");
            if (!ids(marks).contains(id(v))) {
                marks.add(id(v));
            }
            return o("id", id(v), "type", "VENUE", "name", v.get("name"));
        });
        on("POST", "/venues/(\\d+)/removeBookmark", "result",
                c -> M.valueToTree(remove(c.me().withArrayProperty("bookmarks"), id(get(venues, c.id(), "venue")))));
        on("GET", "/venues/(\\d+)/userVenueTotals", "results", c -> {
            ObjectNode v = get(venues, c.id(), "venue");
            YearMonth ym = YearMonth.now();
            if (c.s("date") != null) {
                try {
                    ym = YearMonth.from(new SimpleDateFormat("M/d/yyyy").parse(c.s("date")).toInstant().atZone(ZoneId.systemDefault()));
                } catch (java.text.ParseException e) {
                    throw new Fail(400, "date must be M/1/YYYY.", "date", "Not a date.");
                }
            }
            Map<Integer, ObjectNode> rows = venueTotals(v, ym);
            if (c.s("user") != null) {
                ObjectNode row = rows.get(c.i("user", 0));
                return page(row == null ? List.of() : List.of(row), 0, 1);
            }
            return page(new ArrayList<>(rows.values()), 0, c.i("numResults", 10));
        });

        // users
        on("POST", "/users", "user", c -> {
            ObjectNode e = M.createObjectNode();
            String email = c.s("email"), zip = c.s("address.postalCode"), pass = p(c, "password");
            if (c.s("firstName") == null) {
                e.put("firstName", "Please enter your first name.");
            }
            if (c.s("lastName") == null) {
                e.put("lastName", "Please enter your last name.");
            }
            if (email == null || !EMAIL.matcher(email).matches()) {
                e.put("email", "Please enter a valid email address.");
            } else if (byEmail(email) != null) {
                e.put("email", "This email address is already in use.");
            }
            if (zip == null || !zip.matches("\\d{5}")) {
                e.put("address.postalCode", "Please enter a 5 digit zip code.");
            }
            if (pass == null || pass.length() < 6) {
                e.put("password", "The password needs at least 6 characters.");
            }
            check(e, "Please correct the following.");
            int id = nextId++;
            ObjectNode u = o("id", id, "firstname", c.s("firstName"), "lastname", c.s("lastName"), "email", email,
                    "password", pass, "thumbnailUrl", "/images/user-" + id + ".png", "address", o("postalCode", zip),
                    "donatePercent", Math.min(1, Math.max(0, c.d("donatePercent", 0))), "privacyLevel", "EVERYONE",
                    "oauth", o(), "bookmarks", M.createArrayNode(), "offerLinks", M.createArrayNode());
            u.put("metroId", metroOf(u));
            prefs(u);
            if (c.s("provider") != null && c.s("ss") != null) {
                ((ObjectNode) u.get("oauth")).put(c.s("provider"), c.s("ss").replaceFirst("^T=", ""));
            }
            users.put(id, u);
            return userView(u);
        });
        on("POST", "/users/offers/link", "offerLink", c -> {
            ObjectNode u = c.me(), of = get(offers, c.i("offer", 0), "offer");
            if (!ids(u.get("offerLinks")).contains(id(of))) {
                u.withArrayProperty("offerLinks").add(id(of));
            }
            return offerView(of, u).get("link");
        });
        on("POST", "/users/forgotPassword", "result", c -> M.valueToTree(c.s("email") != null && byEmail(c.s("email")) != null));
        on("GET", "/users/alerts", "results", c -> page(alerts(c.me()), c));
        on("POST", "/users/alertsDismiss", "user", c -> userView(c.me().put("alertsSeen", System.currentTimeMillis())));
        on("POST", "/users/oauthLink", "result", c -> {
            ObjectNode u = c.me();
            String prov = c.s("provider"), ss = c.s("ss");
            if (prov == null || ss == null || !ss.startsWith("T=")) {
                throw new Fail(400, "provider and ss (T=<token>) are needed.", "ss", "Missing token.");
            }
            for (ObjectNode x : users.values()) {
                if (x != u && ss.substring(2).equals(x.get("oauth").path(prov).asText(null))) {
                    throw new Fail(400, "This login is linked to another account.", "provider", "Already linked.");
                }
            }
            ((ObjectNode) u.get("oauth")).put(prov, ss.substring(2));
            return M.valueToTree(true);
        });
        on("POST", "/users/oauthUnlink", "result",
                c -> M.valueToTree(((ObjectNode) c.me().get("oauth")).remove(String.valueOf(c.s("provider"))) != null));
        on("GET", "/users/listOAuth", "results", c -> {
            ArrayNode a = M.createArrayNode();
            c.me().get("oauth").properties().forEach(e -> a.add(e.getKey()));
            return a;
        });
        on("GET", "/users/notificationSettings", "results", c -> prefs(c.me()).deepCopy());
        on("POST", "/users/update", "user", c -> {
            ObjectNode u = c.me(), n = u.deepCopy(), e = M.createObjectNode();
            for (String k : c.p.keySet()) {
                String v = c.s(k);
                if (k.equals("firstName") || k.equals("lastName")) {
                    if (v == null) {
                        e.put(k, "Please enter a name.");
                    } else {
                        n.put(k.toLowerCase(), v);
                    }
                } else if (k.equals("address.postalCode")) {
                    if (v == null || !v.matches("\\d{5}")) {
                        e.put(k, "Please enter a 5 digit zip code.");
                    } else {
                        n.withObjectProperty("address").put("postalCode", v);
                        n.put("metroId", metroOf(n));
                    }
                } else if (k.equals("donatePercent")) {
                    double d = c.d(k, -1);
                    if (d < 0 || d > 1) {
                        e.put(k, "The donation must be between 0 and 1.");
                    } else {
                        n.put(k, d);
                    }
                } else if (k.equals("privacyLevel")) {
                    if (!"EVERYONE".equals(v) && !"FRIENDS".equals(v)) {
                        e.put(k, "Choose EVERYONE or FRIENDS.");
                    } else {
                        n.put(k, v);
                    }
                } else if (k.startsWith("userEmailPreference.")) {
                    String pref = k.substring(20);
                    if (!List.of(PREFS).contains(pref) || !"true".equals(v) && !"false".equals(v)) {
                        e.put(k, "Unknown setting or not true/false.");
                    } else {
                        n.withObjectProperty("prefs").put(pref, Boolean.parseBoolean(v));
                    }
                }
            }
            check(e, "Please correct the following.");
            return userView(u.setAll(n));
        });
        on("POST", "/users/updatePhoto", "user", c -> {
            ObjectNode u = c.me();
            if (c.p.get("file") == null) {
                throw new Fail(400, "No photo sent.", "file", "Missing file.");
            }
            String url = "/images/user-" + id(u) + "-" + nextId++ + ".png";
            images.put(url, c.p.get("file").getBytes(StandardCharsets.ISO_8859_1));
            return userView(u.put("thumbnailUrl", url));
        });
        on("POST", "/users/secure", "user", c -> {
            ObjectNode u = c.me();
            String email = c.s("email"), pass = p(c, "newPassword");
            if (!u.get("password").asText().equals(p(c, "password"))) {
                throw new Fail(400, "The current password is not correct.", "password", "Wrong password.");
            }
            if (email == null && pass == null) {
                throw new Fail(400, "Give a new email or a new password.", "email", "Nothing to change.");
            }
            if (email != null && (!EMAIL.matcher(email).matches() || byEmail(email) != null && byEmail(email) != u)) {
                throw new Fail(400, "This email address can't be used.", "email", "Invalid or already in use.");
            }
            if (pass != null && pass.length() < 6) {
                throw new Fail(400, "The new password is too short.", "newPassword", "At least 6 characters.");
            }
            if (email != null) {
                u.put("email", email);
            }
            if (pass != null) {
                u.put("password", pass);
            }
            return userView(u);
        });
        on("GET", "/users/payments", "payables", c -> {
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode p : sorted(where(payments, "userId", id(c.me())), desc("date"))) {
                l.add(o("paymentDescription", money(p.get("amount").asDouble()) + " paid to " + p.get("method").asText()
                        + " on " + new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(p.get("date").asLong())),
                        "amount", p.get("amount"), "date", p.get("date")));
            }
            return page(l, c);
        });
        on("GET", "/users/search", "results", c -> {
            List<ObjectNode> l = new ArrayList<>();
            String q = c.s("query") == null ? null : c.s("query").toLowerCase(), fb = c.s("facebookId");
            for (ObjectNode u : users.values()) {
                if (q != null && (u.get("firstname").asText() + " " + u.get("lastname").asText()).toLowerCase().contains(q)
                        || fb != null && fb.equals(u.path("facebookId").asText(null))) {
                    l.add(compact(u));
                }
            }
            return page(l, c);
        });
        on("GET", "/users/donate", "donation", c -> {
            ObjectNode u = c.me(), t = myTx(c);
            ObjectNode f = fundraisers.get(u.path("fundraiserId").asInt(-1));
            return o("transaction", txView(t), "fundraiser", f == null ? null : fundraiserView(f),
                    "cashValue", round2(t.get("cashbackAmount").asDouble() - donated(t)), "age", "today");
        });
        on("POST", "/users/donate", "donation", c -> {
            ObjectNode u = c.me(), t = myTx(c);
            double value = round2(c.d("donationValue", 0)), left = round2(t.get("cashbackAmount").asDouble() - donated(t));
            if (value < 0 || value > left) {
                throw new Fail(400, "Cannot donate " + money(value) + ".", "donationValue",
                        value < 0 ? "The donation can't be less than $0." : "Only " + money(left) + " of this cash back is left.");
            }
            ObjectNode d = o("id", nextId++, "transactionId", id(t), "userId", id(u), "venueId", t.get("venueId"),
                    "fundraiserId", u.get("fundraiserId"), "cashValue", value, "date", System.currentTimeMillis());
            if (value > 0) { // 0: the user keeps the cash back
                donations.add(d);
            }
            return donationView(d);
        });
        on("GET", "/users/donate/donateList", "results", c -> {
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode d : sorted(where(donations, "userId", id(c.me())), desc("date"))) {
                l.add(donationView(d));
            }
            return page(l, c);
        });
        on("POST", "/users/invite", "results", c -> {
            ObjectNode u = c.me();
            List<ObjectNode> l = new ArrayList<>();
            String all = c.s("invitees");
            for (String x : all == null ? new String[0] : all.split(",")) {
                x = x.trim();
                if (!x.isEmpty() && invitee(x) == null && !EMAIL.matcher(x).matches() && !x.matches("fb\\d+")
                        && !x.replaceAll("[\\s()+.-]", "").matches("\\d{7,15}")) {
                    throw new Fail(400, "Couldn't send the invitations.", "invitees", x + " is not an email address or phone number.");
                }
            }
            for (String x : all == null ? new String[0] : all.split(",")) {
                x = x.trim();
                ObjectNode known = invitee(x);
                if (known != null) {
                    l.add(request(u, known));
                } else if (!x.isEmpty()) {
                    ObjectNode inv = o("id", nextId++, "from", id(u), "invitee", x, "message", c.s("message"),
                            "date", System.currentTimeMillis());
                    invitations.add(inv);
                    l.add(o("id", id(inv), "state", "INVITED", "friend", o("firstname", x, "lastname", "")));
                }
            }
            if (l.isEmpty()) {
                throw new Fail(400, "Nobody to invite.", "invitees", "Enter an email address or phone number.");
            }
            return page(l, c);
        });
        on("GET", "/users/friends/(self|\\d+)/", "results", c -> {
            ObjectNode u = c.who();
            String state = c.s("state") == null ? "CONFIRMED" : c.s("state");
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode f : friendships) {
                int from = f.get("from").asInt(), to = f.get("to").asInt();
                if (f.get("state").asText().equals(state) && (to == id(u) || from == id(u) && state.equals("CONFIRMED"))) {
                    l.add(friendView(f, u));
                }
            }
            return page(l, c);
        });
        on("POST", "/users/friends/(\\d+)/request", "friend", c -> request(c.me(), get(users, c.id(), "user")));
        on("POST", "/users/friends/(\\d+)/approve", "friend", c -> {
            ObjectNode u = c.me(), f = friendship(u, c.id());
            if (f == null || !f.get("state").asText().equals("PENDING") || f.get("to").asInt() != id(u)) {
                throw new Fail(404, "No friend request from user " + c.id() + ".");
            }
            f.put("state", "CONFIRMED");
            return friendView(f, u);
        });
        on("POST", "/users/friends/(\\d+)/deny", "result", c -> {
            ObjectNode f = friendship(c.me(), c.id());
            if (f == null) {
                throw new Fail(404, "No friendship with user " + c.id() + ".");
            }
            return M.valueToTree(friendships.remove(f));
        });
        on("GET", "/users/friends/(self|\\d+)/leaderboard", "results", c -> {
            ObjectNode u = c.who();
            List<ObjectNode> rows = new ArrayList<>();
            rows.add(userTxSummary(u));
            for (ObjectNode f : friends(u)) {
                rows.add(userTxSummary(f));
            }
            ranked(rows, "donationLast90");
            if (c.i("offset", 0) == -1) {
                rows.removeIf(r -> id(r.get("user")) != id(u));
                return page(rows, 0, 1);
            }
            return page(rows, c);
        });
        on("GET", "/users/(self|\\d+)", "user", c -> {
            ObjectNode u = c.who(), v = userView(u);
            if (u != c.user) {
                v.remove("email");
            }
            return v;
        });
        on("GET", "/users/(self|\\d+)/summary", "userSummary", c -> userTxSummary(c.who()));
        on("GET", "/users/(self|\\d+)/transactions", "transactions", c -> {
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode t : sorted(where(transactions, "userId", id(c.who())), desc("date"))) {
                l.add(txView(t));
            }
            return page(l, c);
        });
        on("GET", "/users/(self|\\d+)/venueHistory", "results", c -> {
            ObjectNode u = c.who();
            List<ObjectNode> l = new ArrayList<>();
            Map<Integer, List<ObjectNode>> byVenue = new TreeMap<>();
            for (ObjectNode t : where(transactions, "userId", id(u))) {
                byVenue.computeIfAbsent(t.get("venueId").asInt(), k -> new ArrayList<>()).add(t);
            }
            byVenue.forEach((vid, txs) -> {
                ObjectNode v = venues.get(vid);
                if ("true".equals(c.s("jackpotsOnly"))) {
                    Set<YearMonth> months = new HashSet<>();
                    txs.forEach(t -> months.add(month(t.get("date").asLong())));
                    for (YearMonth ym : months) {
                        ObjectNode row = venueTotals(v, ym).get(id(u));
                        int rank = row.get("rank").asInt();
                        if (ym.isBefore(YearMonth.now()) && rank <= 3) {
                            l.add(row.put("jackpotAmount", v.get("jackpot").get(rank - 1).asDouble()));
                        }
                    }
                } else {
                    ObjectNode row = venueTotals(v, YearMonth.now()).get(id(u));
                    l.add(o("business", venueView(v, c.user), "user", compact(u), "numVisits", txs.size(),
                            "lastVisit", sorted(txs, desc("date")).get(0).get("date"),
                            "rank", row == null ? null : row.get("rank"), "curMonthCashback", row == null ? 0 : row.get("curMonthCashback")));
                }
            });
            l.sort(desc(c.s("jackpotsOnly") != null && c.s("jackpotsOnly").equals("true") ? "date" : "lastVisit"));
            return page(l, c);
        });

        // cards and devices
        on("GET", "/cards", "cards", c -> {
            List<ObjectNode> l = new ArrayList<>();
            where(cards, "userId", id(c.me())).forEach(x -> l.add(cardView(x)));
            return page(l, c);
        });
        on("POST", "/cards", "card", c -> {
            ObjectNode u = c.me(), e = M.createObjectNode();
            String n = c.s("cardNumber") == null ? "" : c.s("cardNumber");
            if (!n.matches("\\d{13,19}")) {
                e.put("cardNumber", "The card number must be 13 to 19 digits, and digits only.");
            } else if (!luhn(n)) {
                e.put("cardNumber", "The card number is not valid.");
            } else if (cardType(n) == null) {
                e.put("cardNumber", "This type of card is not accepted.");
            }
            int mo = c.i("expirationMonth", 0), yr = c.i("expirationYear", 0);
            yr = yr < 100 ? yr + 2000 : yr;
            if (mo < 1 || mo > 12) {
                e.put("expirationMonth", "The month must be 1 to 12.");
            } else if (YearMonth.of(yr, mo).isBefore(YearMonth.now())) {
                e.put("expirationYear", "The card has expired.");
            }
            check(e, "Unable to add card.");
            ObjectNode card = o("id", nextId++, "userId", id(u), "last4", n.substring(n.length() - 4), "cardType", cardType(n),
                    "primary", where(cards, "userId", id(u)).isEmpty(), "expirationMonth", mo, "expirationYear", yr);
            cards.add(card);
            return cardView(card);
        });
        on("POST", "/cards/(\\d+)/delete", "result", c -> {
            ObjectNode u = c.me(), card = card(u, c.id());
            cards.remove(card);
            List<ObjectNode> rest = where(cards, "userId", id(u));
            if (card.get("primary").asBoolean() && !rest.isEmpty()) {
                rest.get(0).put("primary", true);
            }
            return M.valueToTree(true);
        });
        on("POST", "/cards/(\\d+)/setPrimary", "card", c -> {
            ObjectNode u = c.me(), card = card(u, c.id());
            where(cards, "userId", id(u)).forEach(x -> x.put("primary", x == card));
            return cardView(card);
        });
        on("POST", "/devices/add", "device", c -> {
            String t = c.s("deviceToken");
            if (t == null) {
                throw new Fail(400, "No device token.", "deviceToken", "Required.");
            }
            ObjectNode d = find(devices, "deviceToken", t);
            if (d == null) {
                devices.add(d = o("id", nextId++, "deviceToken", t));
            }
            d.put("userId", id(c.me())).put("deviceType", c.s("deviceType"));
            return o("id", id(d), "deviceToken", t);
        });

        // utilities
        on("GET", "/utilities/categories", "results", c -> {
            ObjectNode r = M.createObjectNode();
            Set<String> names = new java.util.TreeSet<>();
            venues.values().forEach(v -> v.get("categories").forEach(x -> names.add(x.asText())));
            names.forEach(x -> r.put(x, x));
            return r;
        });
        on("GET", "/utilities/locationSuggestions", "results", c -> {
            Set<String> cities = new java.util.TreeSet<>();
            String q = c.s("query") == null ? "" : c.s("query").toLowerCase();
            for (ObjectNode v : venues.values()) {
                String city = v.get("address").get("city").asText() + ", " + v.get("address").get("state").asText();
                if (city.toLowerCase().contains(q)) {
                    cities.add(city);
                }
            }
            return M.valueToTree(cities);
        });
        on("GET", "/utilities/searchSuggestionsMap", "results", c -> {
            ObjectNode r = M.createObjectNode();
            String q = c.s("query") == null ? "" : c.s("query").toLowerCase();
            venues.values().stream().filter(v -> v.get("name").asText().toLowerCase().contains(q))
                    .forEach(v -> r.put(String.valueOf(id(v)), v.get("name").asText()));
            return r;
        });
        on("GET", "/utilities/upgradeCheck", "results", c -> {
            String v = c.s("version") == null ? "0" : c.s("version");
            return o("deviceType", c.s("deviceType"), "currentVersion", latestVersion, "link", upgradeLink, "upgradeAction",
                    compareVersions(v, minVersion) < 0 ? "FORCE" : compareVersions(v, latestVersion) < 0 ? "RECOMMEND" : "NONE");
        });

        // metros
        on("GET", "/metros/(\\d+)", "metro", c -> {
            ObjectNode m = get(metros, c.id(), "metro");
            long members = users.values().stream().filter(u -> u.path("metroId").asInt() == id(m)).count();
            return o("id", id(m), "name", m.get("name"), "imageUrl", m.get("imageUrl"),
                    "gapPercent", Math.min(1, metroMeals(m, YearMonth.now()) / m.get("mealGoal").asDouble()),
                    "gapMembersNeeded", Math.max(0, m.get("memberGoal").asLong() - members));
        });
        on("GET", "/metros/(\\d+)/summary", "results", c -> {
            ObjectNode m = get(metros, c.id(), "metro");
            List<ObjectNode> l = new ArrayList<>();
            for (int i = 0; i < c.i("numResults", 6); i++) {
                YearMonth ym = YearMonth.now().minusMonths(i);
                l.add(o("date", monthStart(ym), "curMonthMealsDonated", (int) Math.round(metroMeals(m, ym))));
            }
            return page(l, 0, l.size());
        });
        on("GET", "/metros/(\\d+)/topUsers", "results", c -> {
            ObjectNode m = get(metros, c.id(), "metro");
            List<ObjectNode> rows = new ArrayList<>();
            users.values().stream().filter(u -> u.path("metroId").asInt() == id(m)).forEach(u -> rows.add(userTxSummary(u)));
            return page(ranked(rows, "donationLast90"), c);
        });
        on("GET", "/metros/(\\d+)/topBusinesses", "results", c -> {
            ObjectNode m = get(metros, c.id(), "metro");
            List<ObjectNode> rows = new ArrayList<>();
            for (ObjectNode v : venues.values()) {
                if (v.get("address").get("metroId").asInt() == id(m)) {
                    rows.add(o("business", venueView(v, c.user),
                            "mealsDonated90", meals90(v)));
                }
            }
            return page(ranked(rows, "mealsDonated90"), c);
        });

        // fundraisers
        on("GET", "/fundraisers/(\\d+)", "fundraiser", c -> fundraiserView(get(fundraisers, c.id(), "fundraiser")));
        on("GET", "/fundraisers/(\\d+)/summary", "fundraiserSummary", c -> fundraiserSummary(get(fundraisers, c.id(), "fundraiser")));
        on("GET", "/fundraisers/(\\d+)/userFundraiserTotals", "results", c -> {
            ObjectNode f = get(fundraisers, c.id(), "fundraiser");
            Map<Integer, Double> amounts = new TreeMap<>();
            users.values().stream().filter(u -> u.path("fundraiserId").asInt() == id(f)).forEach(u -> amounts.put(id(u), 0.0));
            where(donations, "fundraiserId", id(f)).forEach(d -> amounts.merge(d.get("userId").asInt(), d.get("cashValue").asDouble(), Double::sum));
            List<ObjectNode> rows = new ArrayList<>();
            amounts.forEach((uid, a) -> rows.add(o("user", compact(users.get(uid)), "amount", round2(a))));
            return page(ranked(rows, "amount"), c);
        });
        on("GET", "/fundraisers/(\\d+)/donations", "results", c -> {
            List<ObjectNode> l = new ArrayList<>();
            for (ObjectNode d : sorted(where(donations, "fundraiserId", id(get(fundraisers, c.id(), "fundraiser"))), desc("date"))) {
                l.add(donationView(d));
            }
            return page(l, c);
        });
        on("POST", "/fundraisers/(\\d+)/join", "result", c -> {
            c.me().put("fundraiserId", id(get(fundraisers, c.id(), "fundraiser")));
            return M.valueToTree(true);
        });
        on("POST", "/fundraisers/(\\d+)/leave", "result", c -> {
            ObjectNode u = c.me(), f = get(fundraisers, c.id(), "fundraiser");
            boolean member = u.path("fundraiserId").asInt(-1) == id(f);
            if (member) {
                u.putNull("fundraiserId");
            }
            return M.valueToTree(member);
        });
        on("POST", "/fundraisers/search", "results", c -> {
            String q = c.s("query") == null ? "" : c.s("query").toLowerCase();
            List<ObjectNode> l = new ArrayList<>();
            fundraisers.values().stream().filter(f -> f.get("name").asText().toLowerCase().contains(q))
                    .forEach(f -> l.add(fundraiserView(f)));
            return page(l, c.i("offset", 0), c.i("numResults", PAGE));
        });
    }

    /** A password parameter, as sent (not trimmed). */
    private static String p(Call c, String key) {
        String v = c.p.get(key);
        return v == null || v.isEmpty() ? null : v;
    }

    /** The member an invitee names by id, email or "fb" and Facebook id, or null. */
    private ObjectNode invitee(String x) {
        return x.matches("\\d{1,6}") ? users.get(Integer.parseInt(x))
                : x.matches("fb\\d+") ? find(new ArrayList<>(users.values()), "facebookId", x.substring(2)) : byEmail(x);
    }

    private ObjectNode myTx(Call c) {
        ObjectNode t = find(transactions, "id", c.i("transaction", 0));
        if (t == null || t.get("userId").asInt() != id(c.me())) {
            throw new Fail(404, "No such transaction: " + c.s("transaction"), "transaction", "Unknown transaction.");
        }
        return t;
    }

    private double metroMeals(ObjectNode m, YearMonth ym) {
        List<ObjectNode> l = new ArrayList<>();
        for (ObjectNode d : inMonth(donations, ym)) {
            if (venues.get(d.get("venueId").asInt()).get("address").get("metroId").asInt() == id(m)) {
                l.add(d);
            }
        }
        return meals(l);
    }
}
