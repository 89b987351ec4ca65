/*
 * Stand-in for the three servers the code talks to and that can't be had here:
 *  - the app's API (R.string.api_url: POST JSON under /api/), its card-point page (/card_point/) and
 *    the web pages and images the app opens (/web/, /images/);
 *  - the push SDK's server (R.string.popinfo_api_url: /popinfo/<api>) and its click host
 *    (click.pushsdk.example: /c/<message id> answers a redirect);
 *  - the analytics log server (https://log-api.example/apps2/...) and its sync page
 *    (http://tracking.example/data/sync).
 * It listens on loopback: 127.0.0.1:18080, and :80 and TLS :443 for the hosts the Java code names in
 * full (a run maps them to 127.0.0.1 with -Djdk.net.hosts.file=stubs/standin/hosts; the TLS key is the
 * store named by javax.net.ssl.trustStore). Each answer is computed from the data files beside it
 * (data/*.json) and what was sent; what it receives is kept, and tests read it with GET /standin/<name>.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server implements HttpHandler {

    public static final int PORT = 18080;
    private static final List<String> APP_APIS = Arrays.asList("information", "ec_information", "version",
            "popitem", "item_search", "shop_search", "shop_detail", "mystore");
    private static boolean started;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private final File dir;
    private final StringBuilder texts = new StringBuilder();
    private final JsonObject app, items, shops, members, push, log;
    private final SecureRandom random = new SecureRandom();
    // kept from what was sent
    private final Map<String, Boolean> ids = new LinkedHashMap<>();                     // popinfo id -> activated
    private final Map<String, Set<String>> myStores = new LinkedHashMap<>();            // popinfo id -> shop_cd
    private final Map<String, Map<String, List<String>>> segments = new LinkedHashMap<>(); // id -> key -> values
    private final Set<String> synced = new HashSet<>();                                 // group_id + idfa
    private final Map<String, List<JsonElement>> kept = new LinkedHashMap<>();

    private Server(File dir) throws IOException {
        this.dir = dir;
        app = read("app");
        items = read("items");
        shops = read("shops");
        members = read("members");
        push = read("push");
        log = read("log");
        for (String name : new String[] {"logs", "sync", "click", "events", "wifi", "user_status"}) {
            kept.put(name, new ArrayList<JsonElement>());
        }
    }

    public static void main(String[] args) {
        System.out.println(start() ? "standin: serving http://127.0.0.1:" + PORT + "/" : "standin: port " + PORT + " in use");
    }

    /**
     * Starts the server once per JVM. A copy loaded by a test sandbox's class loader hands over to the
     * system class loader's copy; a port already bound means it runs already. True if started here.
     */
    public static synchronized boolean start() {
        ClassLoader system = ClassLoader.getSystemClassLoader();
        if (Server.class.getClassLoader() != system) {
            try {
                return (Boolean) system.loadClass(Server.class.getName()).getMethod("start").invoke(null);
            } catch (ClassNotFoundException e) {
                // not on the system class path: start from this class loader
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        if (started) {
            return false;
        }
        try {
            Server handler = new Server(findDir());
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            });
            try {
                listen(HttpServer.create(address(PORT), 0), handler, pool);
            } catch (BindException e) {
                return false; // served by another process; a later call takes over if that one ends
            }
            started = true;
            try {
                listen(HttpServer.create(address(80), 0), handler, pool);
                String store = System.getProperty("javax.net.ssl.trustStore");
                if (store == null) {
                    System.err.println("standin: no javax.net.ssl.trustStore set, so no TLS on port 443");
                    return true;
                }
                char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
                KeyStore keys = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(store)) {
                    keys.load(in, pass);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keys, pass);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(address(443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                listen(https, handler, pool);
            } catch (Exception e) {
                System.err.println("standin: ports 80/443 not served (" + e + ")");
            }
            return true;
        } catch (Exception e) {
            throw new IllegalStateException("standin: " + e, e);
        }
    }

    private static InetSocketAddress address(int port) throws IOException {
        return new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port);
    }

    private static void listen(HttpServer server, Server handler, ExecutorService pool) {
        server.createContext("/", handler);
        server.setExecutor(pool);
        server.start();
    }

    private static File findDir() {
        String set = System.getProperty("standin.dir");
        for (String d : set != null ? new String[] {set} : new String[] {"stubs/standin", "../stubs/standin"}) {
            if (new File(d, "data/app.json").isFile()) {
                return new File(d);
            }
        }
        throw new IllegalStateException("data folder stubs/standin/data not found; set -Dstandin.dir");
    }

    private JsonObject read(String name) throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "data/" + name + ".json").toPath()), StandardCharsets.UTF_8);
        texts.append(text);
        return new JsonParser().parse(text).getAsJsonObject();
    }

    // ---- HTTP ----

    private static final class Reply {
        int status = 200;
        String type = "application/json; charset=UTF-8";
        Charset charset = StandardCharsets.UTF_8;
        String text;
        byte[] data;
        String location;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            JsonObject q = params(ex);
            synchronized (this) {
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), q);
            }
        } catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException e) {
            r = error(400, "bad request: " + e.getMessage());
        } catch (Exception e) {
            r = error(500, e.toString());
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = (ex instanceof HttpsExchange ? "https://" : "http://")
                + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort()) + "/";
        byte[] body = r.text != null ? r.text.replace("{base}", base).getBytes(r.charset) : r.data;
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location.replace("{base}", base));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    /** Query parameters, then the body: a JSON object or a form. */
    private static JsonObject params(HttpExchange ex) throws IOException {
        JsonObject q = new JsonObject();
        form(ex.getRequestURI().getRawQuery(), q);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try (InputStream in = ex.getRequestBody()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
        if (body.startsWith("{")) {
            for (Map.Entry<String, JsonElement> e : new JsonParser().parse(body).getAsJsonObject().entrySet()) {
                q.add(e.getKey(), e.getValue());
            }
        } else {
            form(body, q);
        }
        return q;
    }

    private static void form(String s, JsonObject q) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            q.addProperty(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                    URLDecoder.decode(i < 0 ? "" : pair.substring(i + 1), "UTF-8"));
        }
    }

    private Reply route(String method, String path, JsonObject q) throws IOException {
        String p = path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        if (p.startsWith("/api/")) {
            return api(p.substring(5), method, q);
        } else if (p.equals("/card_point")) {
            return cardPoint(q);
        } else if (p.startsWith("/web/")) {
            return web(p.substring(5), q);
        } else if (p.startsWith("/images/")) {
            return image(p.substring(8));
        } else if (p.startsWith("/popinfo/")) {
            return popinfo(p.substring(9), q);
        } else if (p.startsWith("/c/")) {
            return click(p.substring(3), q);
        } else if (p.equals("/apps2") || p.startsWith("/apps2/")) {
            return logServer(p.substring(6), method, q);
        } else if (p.equals("/data/sync")) {
            return sync(q);
        } else if (p.startsWith("/standin/")) {
            return keptData(p.substring(9));
        }
        return error(404, "not found: " + path);
    }

    private Reply json(int status, JsonElement body) {
        Reply r = new Reply();
        r.status = status;
        r.text = gson.toJson(body);
        return r;
    }

    private Reply error(int status, String message) {
        return json(status, object("error", message));
    }

    private Reply html(int status, String title, String body, Charset charset) {
        Reply r = new Reply();
        r.status = status;
        r.charset = charset;
        r.type = "text/html; charset=" + charset.name();
        r.text = "<html><head><meta charset=\"" + charset.name() + "\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return r;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- helpers over JSON ----

    private static String s(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject object(String name, Object value) {
        JsonObject o = new JsonObject();
        o.add(name, value == null ? JsonNull.INSTANCE
                : value instanceof JsonElement ? (JsonElement) value
                : value instanceof Boolean ? new JsonPrimitive((Boolean) value)
                : value instanceof Number ? new JsonPrimitive((Number) value) : new JsonPrimitive(value.toString()));
        return o;
    }

    private static JsonObject copy(JsonObject from, String... names) {
        JsonObject o = new JsonObject();
        for (String name : names) {
            o.add(name, from.has(name) ? from.get(name) : JsonNull.INSTANCE);
        }
        return o;
    }

    private static List<JsonObject> list(JsonObject o, String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray(name)) {
            list.add(e.getAsJsonObject());
        }
        return list;
    }

    private static JsonObject find(JsonObject o, String name, String field, String value) {
        for (JsonObject e : list(o, name)) {
            if (s(e, field).equals(value)) {
                return e;
            }
        }
        return null;
    }

    private static JsonArray array(List<JsonObject> list) {
        JsonArray a = new JsonArray();
        for (JsonObject o : list) {
            a.add(o);
        }
        return a;
    }

    private void keep(String name, JsonElement e) {
        kept.get(name).add(e);
    }

    // ---- app API ----

    private static JsonObject ok() {
        JsonObject o = object("status", "1");
        o.addProperty("errormsg", "");
        return o;
    }

    private Reply failed(String message) {
        JsonObject o = object("status", "2");
        o.addProperty("errormsg", message);
        return json(200, o);
    }

    private Reply api(String name, String method, JsonObject q) {
        if (!APP_APIS.contains(name)) {
            return error(404, "no such API: " + name);
        } else if (!method.equals("POST")) {
            return error(405, "POST only");
        } else if (!s(q, "device").matches("[12]")) {
            return failed("device が不正です。");
        }
        switch (name) {
            case "information": return information(s(q, "device"));
            case "ec_information": return json(200, merge(ok(), app.getAsJsonObject("ec_information")));
            case "version": return version(s(q, "version"));
            case "popitem": return popularItems(s(q, "disp_kbn"));
            case "item_search": return searchItems(q);
            case "shop_search": return searchShops(q);
            case "shop_detail": return shopDetail(s(q, "shop_cd"));
            default: return myStore(q);
        }
    }

    private static JsonObject merge(JsonObject to, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            to.add(e.getKey(), e.getValue());
        }
        return to;
    }

    private Reply information(String device) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : list(app, "information")) {
            if (s(i, "device").contains(device)) {
                JsonObject o = copy(i, "title", "subtitle", "url");
                o.addProperty("image_url", s(i, "image").isEmpty() ? "" : "{base}images/" + s(i, "image"));
                out.add(o);
            }
        }
        JsonObject o = ok();
        o.add("informationlist", array(out));
        return json(200, o);
    }

    private Reply version(String sent) {
        JsonObject v = app.getAsJsonObject("version");
        if (!sent.matches("\\d+(\\.\\d+)*")) {
            return failed("version が不正です。");
        }
        String[] a = sent.split("\\."), b = s(v, "current").split("\\.");
        int c = 0;
        for (int i = 0; c == 0 && i < Math.max(a.length, b.length); i++) {
            c = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0);
        }
        JsonObject o = ok();
        o.addProperty("verup_flg", c < 0 ? "2" : "1");
        o.addProperty("url", c < 0 ? s(v, "url") : "");
        return json(200, o);
    }

    private static JsonObject item(JsonObject i) {
        int unit = i.get("unit_price").getAsInt(), price = i.get("discount_price").getAsInt();
        JsonObject o = copy(i, "item_cd", "item_nm", "unit_price", "discount_price");
        o.addProperty("image_url", "{base}images/" + s(i, "image"));
        o.addProperty("sale_flg", price < unit ? "1" : "0");
        o.addProperty("discount_rate", Math.round((unit - price) * 100f / unit));
        o.addProperty("url", "{base}web/item/" + s(i, "item_cd"));
        return o;
    }

    private Reply popularItems(String kind) {
        JsonObject counts = app.getAsJsonObject("popular_count");
        if (!counts.has(kind)) {
            return failed("disp_kbn が不正です。");
        }
        List<JsonObject> all = list(items, "items");
        all.sort(Comparator.comparingInt(i -> i.get("rank").getAsInt()));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : all.subList(0, Math.min(all.size(), counts.get(kind).getAsInt()))) {
            out.add(item(i));
        }
        JsonObject o = ok();
        o.add("itemlist", array(out));
        return json(200, o);
    }

    private Reply searchItems(JsonObject q) {
        String kbn = s(q, "price_kbn"), rank = s(q, "show_rank");
        if (!kbn.matches("[012]") || !rank.matches("[1234]") || !s(q, "cur_page").matches("\\d{1,4}")
                || !s(q, "price_fm").matches("\\d*") || !s(q, "price_to").matches("\\d*")) {
            return failed("検索条件が不正です。");
        }
        String keyword = s(q, "keyword").trim().toLowerCase(Locale.ROOT);
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject i : list(items, "items")) {
            int unit = i.get("unit_price").getAsInt(), price = i.get("discount_price").getAsInt();
            boolean match = s(i, "item_nm").toLowerCase(Locale.ROOT).contains(keyword)
                    && (kbn.equals("0") || kbn.equals("2") == price < unit)
                    && (s(q, "price_fm").isEmpty() || price >= Integer.parseInt(s(q, "price_fm")))
                    && (s(q, "price_to").isEmpty() || price <= Integer.parseInt(s(q, "price_to")));
            for (String code : new String[] {"p_category_cd", "c_category_cd", "brand_cd", "gender_cd", "color_cd"}) {
                match &= s(q, code).isEmpty() || s(q, code).equals(s(i, code));
            }
            if (match) {
                hits.add(i);
            }
        }
        Comparator<JsonObject> byPrice = Comparator.comparingInt(i -> i.get("discount_price").getAsInt());
        hits.sort(rank.equals("1") ? Comparator.comparingInt(i -> i.get("rank").getAsInt())
                : rank.equals("2") ? Comparator.comparing((JsonObject i) -> s(i, "released")).reversed()
                : rank.equals("3") ? byPrice : byPrice.reversed());
        int size = app.get("item_page_size").getAsInt(), page = Integer.parseInt(s(q, "cur_page"));
        int pages = (hits.size() + size - 1) / size;
        if (page < 1 || page > Math.max(pages, 1)) {
            return failed("ページが不正です。");
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject i : hits.subList(Math.min(hits.size(), (page - 1) * size), Math.min(hits.size(), page * size))) {
            out.add(item(i));
        }
        JsonObject o = ok();
        o.add("itemlist", array(out));
        o.addProperty("ttl_cnt", hits.size());
        o.addProperty("ttl_page", pages);
        o.addProperty("cur_page", page);
        return json(200, o);
    }

    private static final String[] SHOP_FIELDS = {"shop_cd", "popinfo_shop_cd", "gyotai_cd", "shop_nm", "address",
            "ido", "keido", "eigyojikan"};

    private static JsonObject shopRow(JsonObject shop, String kyori, String unit) {
        JsonObject o = copy(shop, SHOP_FIELDS);
        o.addProperty("kyori", kyori);
        o.addProperty("kyori_tani", unit);
        o.add("dutyfree_flg", shop.get("dutyfree_flg"));
        o.add("outlet_flg", shop.get("outlet_flg"));
        return o;
    }

    /** Great-circle distance in km. */
    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private Reply searchShops(JsonObject q) {
        String kbn = s(q, "search_kbn"), pref = s(q, "pref_cd"), type = s(q, "gyotai_cd");
        List<JsonObject> out = new ArrayList<>();
        if (kbn.equals("1")) {
            double lat, lng;
            try {
                lat = Double.parseDouble(s(q, "ido"));
                lng = Double.parseDouble(s(q, "keido"));
            } catch (NumberFormatException e) {
                return failed("緯度経度が不正です。");
            }
            List<double[]> found = new ArrayList<>();
            List<JsonObject> all = list(shops, "shops");
            for (int i = 0; i < all.size(); i++) {
                JsonObject shop = all.get(i);
                if (!s(shop, "ido").isEmpty()) {
                    double d = km(lat, lng, Double.parseDouble(s(shop, "ido")), Double.parseDouble(s(shop, "keido")));
                    if (d <= app.get("gps_range_km").getAsDouble()) {
                        found.add(new double[] {d, i});
                    }
                }
            }
            found.sort(Comparator.comparingDouble(f -> f[0]));
            for (double[] f : found) {
                boolean near = f[0] < 1;
                out.add(shopRow(all.get((int) f[1]), near ? String.valueOf(Math.round(f[0] * 1000))
                        : String.format(Locale.ROOT, "%.1f", f[0]), near ? "m" : "km"));
            }
        } else if (kbn.equals("2") && !pref.isEmpty() || kbn.equals("3") && !type.isEmpty()) {
            for (JsonObject shop : list(shops, "shops")) {
                if ((pref.isEmpty() || pref.equals(s(shop, "pref_cd"))) && (kbn.equals("2") || type.equals(s(shop, "gyotai_cd")))) {
                    out.add(shopRow(shop, "", ""));
                }
            }
        } else {
            return failed("検索条件が不正です。");
        }
        JsonObject o = ok();
        o.add("shoplist", array(out));
        return json(200, o);
    }

    private Reply shopDetail(String code) {
        JsonObject shop = find(shops, "shops", "shop_cd", code);
        if (shop == null) {
            return failed("店舗が見つかりません。");
        }
        JsonObject o = merge(ok(), copy(shop, SHOP_FIELDS));
        merge(o, copy(shop, "hitokuchi", "parking", "tel", "rinjieigyojikan", "dutyfree_flg", "outlet_flg"));
        o.addProperty("digitalchirashi_url", shop.get("chirashi").getAsBoolean() ? "{base}web/chirashi/" + code : null);
        o.addProperty("detail_url", "{base}web/shop/" + code);
        return json(200, o);
    }

    private Reply myStore(JsonObject q) {
        String id = s(q, "popinfo_id"), code = s(q, "shop_cd"), kind = s(q, "regkbn");
        if (!ids.containsKey(id)) {
            return failed("popinfo_id が登録されていません。");
        } else if (find(shops, "shops", "shop_cd", code) == null) {
            return failed("店舗が見つかりません。");
        } else if (!kind.matches("[12]")) {
            return failed("regkbn が不正です。");
        }
        Set<String> mine = myStores.computeIfAbsent(id, k -> new LinkedHashSet<String>());
        if (kind.equals("1")) {
            mine.add(code);
        } else {
            mine.remove(code);
        }
        return json(200, ok());
    }

    /** The card-point page of the sent member and birthday, in Windows-31J with the cells the app reads. */
    private Reply cardPoint(JsonObject q) {
        String id = s(q, "memberID"), birth = s(q, "birth");
        Charset sjis = Charset.forName("Windows-31J");
        if (id.isEmpty() || birth.isEmpty()) {
            return html(400, "ポイント照会", "<p>会員番号と生年月日が必要です。</p>", sjis);
        }
        JsonObject m = find(members, "members", "member_id", id);
        String rows = m == null || !s(m, "birth").equals(birth)
                ? "<tr><td>会員情報が確認できませんでした。</td></tr>"
                : "<tr><td>" + esc(s(m, "name")) + " さん</td></tr>"
                + "<tr><td>現在のﾎﾟｲﾝﾄ:" + String.format(Locale.ROOT, "%,d", m.get("point").getAsInt()) + "pt</td></tr>"
                + "<tr><td>ﾎﾟｲﾝﾄ有効期限:" + esc(s(m, "expire")) + " ※期限を過ぎたポイントは失効します</td></tr>";
        return html(200, "ポイント照会", "<table>" + rows + "</table>", sjis);
    }

    /** Web pages the app opens: items, shops, flyers, category and brand lists, keyword search, named pages. */
    private Reply web(String page, JsonObject q) {
        String[] part = page.split("/", 2);
        String code = part.length > 1 ? part[1] : "";
        List<JsonObject> shown = new ArrayList<>();
        String title = null;
        for (JsonObject i : list(items, "items")) {
            boolean match = part[0].equals("search") ? s(i, "item_nm").contains(s(q, "keyword"))
                    : part[0].equals("category") ? s(i, "p_category_cd").equals(code)
                    : part[0].equals("brand") ? s(i, "brand_cd").equals(code)
                    : part[0].equals("item") && s(i, "item_cd").equals(code);
            if (match) {
                shown.add(i);
            }
        }
        JsonObject shop = part[0].equals("shop") || part[0].equals("chirashi") ? find(shops, "shops", "shop_cd", code) : null;
        switch (part[0]) {
            case "search": title = "「" + s(q, "keyword") + "」の検索結果"; break;
            case "category": title = items.getAsJsonObject("categories").has(code) ? s(items.getAsJsonObject("categories"), code) : null; break;
            case "brand": title = items.getAsJsonObject("brands").has(code) ? s(items.getAsJsonObject("brands"), code) : null; break;
            case "item": title = shown.isEmpty() ? null : s(shown.get(0), "item_nm"); break;
            case "shop": title = shop == null ? null : s(shop, "shop_nm"); break;
            case "chirashi": title = shop == null || !shop.get("chirashi").getAsBoolean() ? null : s(shop, "shop_nm") + " チラシ"; break;
            default: title = app.getAsJsonObject("pages").has(page) ? s(app.getAsJsonObject("pages"), page) : null;
        }
        if (title == null) {
            return html(404, "ページが見つかりません", "", StandardCharsets.UTF_8);
        }
        StringBuilder body = new StringBuilder();
        if (shop != null) {
            body.append("<p>").append(esc(s(shop, "address"))).append("</p><p>").append(esc(s(shop, "tel"))).append("</p>");
        }
        body.append("<ul>");
        for (JsonObject i : shown) {
            body.append("<li><a href=\"{base}web/item/").append(s(i, "item_cd")).append("\">").append(esc(s(i, "item_nm")))
                    .append("</a> ").append(String.format(Locale.ROOT, "%,d", i.get("discount_price").getAsInt())).append("円</li>");
        }
        return html(200, title, body.append("</ul>").toString(), StandardCharsets.UTF_8);
    }

    /** A plain square in a colour of its own for each image its data names. */
    private Reply image(String name) throws IOException {
        if (name.isEmpty() || !texts.toString().contains("images/" + name) && !texts.toString().contains("\"" + name + "\"")) {
            return error(404, "no image " + name);
        }
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                img.setRGB(x, y, name.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        Reply r = new Reply();
        r.type = "image/png";
        r.data = png.toByteArray();
        return r;
    }

    // ---- push server ----

    private Reply popinfo(String api, JsonObject q) {
        String id = s(q, "popinfo_id");
        if (api.equals("popinfo_id") || api.equals("migrate")) {
            do {
                id = String.format("%016x", random.nextLong());
            } while (ids.containsKey(id));
            ids.put(id, api.equals("migrate"));
            return json(200, object("popinfo_id", id));
        } else if (!ids.containsKey(id)) {
            return error(404, "unknown popinfo_id");
        } else if (api.equals("activate")) {
            ids.put(id, true);
            return json(200, object("activated", true));
        } else if (!ids.get(id)) {
            return error(403, "popinfo_id not activated");
        }
        switch (api) {
            case "events":
                if (!q.has("events") && !q.has("sessions")) {
                    return error(400, "events or sessions missing");
                }
                keep(api, q);
                return json(200, object("result", true));
            case "wifi":
                if (!q.has("wifi")) {
                    return error(400, "wifi missing");
                }
                for (JsonElement e : q.getAsJsonArray("wifi")) {
                    if (find(push.getAsJsonObject("triggers"), "wifi", "info_id", s(e.getAsJsonObject(), "info_id")) == null) {
                        return error(400, "no Wi-Fi trigger " + s(e.getAsJsonObject(), "info_id"));
                    }
                }
                // fall through
            case "user_status":
                keep(api, q);
                return json(200, object("result", true));
            case "segmentlist": return segmentList(id, q);
            case "info_list": return infoList(id);
            case "trigger_list": return json(200, push.getAsJsonObject("triggers"));
            case "whitelist": return json(200, object("whitelist", push.get("whitelist")));
            default: return error(404, "no such API: " + api);
        }
    }

    private List<JsonObject> segmentValues(JsonObject key) {
        if (!key.has("from_shops")) {
            return list(key, "values");
        }
        List<JsonObject> values = new ArrayList<>();
        for (JsonObject shop : list(shops, "shops")) {
            if (!s(shop, "popinfo_shop_cd").isEmpty()) {
                JsonObject v = object("value_id", s(shop, "popinfo_shop_cd"));
                v.addProperty("value_name", s(shop, "shop_nm"));
                v.addProperty("is_default", false);
                values.add(v);
            }
        }
        return values;
    }

    /** Sets the keys sent (an object "segmentlist" or keys at the top level), then lists every value. */
    private Reply segmentList(String id, JsonObject q) {
        Map<String, List<String>> mine = segments.computeIfAbsent(id, k -> new LinkedHashMap<String, List<String>>());
        JsonObject sent = q.has("segmentlist") && q.get("segmentlist").isJsonObject() ? q.getAsJsonObject("segmentlist") : q;
        Map<String, List<String>> changes = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : sent.entrySet()) {
            JsonObject key = find(push, "segments", "key_id", e.getKey());
            if (key == null) {
                continue;
            }
            JsonElement v = e.getValue();
            if (v.isJsonPrimitive() && v.getAsString().startsWith("[")) {
                v = new JsonParser().parse(v.getAsString());
            }
            List<String> values = new ArrayList<>();
            for (JsonElement value : v.isJsonArray() ? v.getAsJsonArray() : new JsonArray()) {
                if (segmentValues(key).stream().noneMatch(known -> s(known, "value_id").equals(value.getAsString()))) {
                    return error(400, "unknown value " + value + " for segment " + e.getKey());
                }
                values.add(value.getAsString());
            }
            if (v.isJsonPrimitive() && !v.getAsString().isEmpty()) {
                values.add(v.getAsString());
            }
            if (values.size() > 1 && !key.get("is_multiple").getAsBoolean()) {
                return error(400, "segment " + e.getKey() + " takes one value");
            }
            changes.put(e.getKey(), values);
        }
        mine.putAll(changes);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject key : list(push, "segments")) {
            for (JsonObject value : segmentValues(key)) {
                JsonObject o = copy(key, "key_id", "key_name");
                merge(o, copy(value, "value_id", "value_name"));
                List<String> set = mine.get(s(key, "key_id"));
                o.addProperty("is_set", set != null ? set.contains(s(value, "value_id")) : value.get("is_default").getAsBoolean());
                o.add("is_default", value.get("is_default"));
                o.add("is_multiple", key.get("is_multiple"));
                out.add(o);
            }
        }
        return json(200, object("segmentlist", array(out)));
    }

    /** Its messages, newest first; one tied to a segment value only for an id that has it set. */
    private Reply infoList(String id) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject m : list(push, "messages")) {
            JsonObject seg = m.getAsJsonObject("segment");
            List<String> set = seg == null ? null : segments.getOrDefault(id, new LinkedHashMap<String, List<String>>()).get(s(seg, "key_id"));
            if (seg == null || set != null && set.contains(s(seg, "value_id"))) {
                JsonObject o = copy(m, "id", "type", "test", "shop", "icon", "title", "content_type", "content", "url", "category");
                o.addProperty("sent", OffsetDateTime.parse(s(m, "sent")).toInstant().toEpochMilli());
                out.add(o);
            }
        }
        out.sort(Comparator.comparingLong((JsonObject o) -> o.get("sent").getAsLong()).reversed());
        return json(200, object("info_list", array(out)));
    }

    /** The click URL of a message: a redirect to the link it carries. */
    private Reply click(String messageId, JsonObject q) {
        JsonObject m = find(push, "messages", "id", messageId);
        if (m == null || !m.has("link")) {
            return error(404, "no link for message " + messageId);
        }
        JsonObject c = object("message_id", messageId);
        c.addProperty("popinfo_id", s(q, "popinfo_id"));
        keep("click", c);
        Reply r = new Reply();
        r.status = 302;
        r.location = s(m, "link");
        return r;
    }

    // ---- log server ----

    private Reply logServer(String api, String method, JsonObject q) {
        String group = s(q, "group_id"), idfa = s(q, "idfa");
        if (api.isEmpty()) {
            if (!method.equals("POST")) {
                return error(405, "POST only");
            }
            JsonArray logs = new JsonParser().parse(s(q, "json")).getAsJsonArray();
            for (JsonElement e : logs) {
                keep("logs", e.getAsJsonObject());
            }
            return json(200, object("result", logs.size()));
        } else if (api.equals("/check_sync")) {
            if (group.isEmpty()) {
                return json(400, object("data", "0"));
            }
            return json(200, object("data", !idfa.isEmpty() && !synced.contains(group + "\n" + idfa) ? "1" : "0"));
        } else if (api.equals("/get_lastclick")) {
            if (group.isEmpty()) {
                return json(400, object("data", null));
            }
            String url = s(q, "short_url").isEmpty() ? idfa : s(q, "short_url");
            JsonObject link = find(log, "links", "short_url", url);
            return json(200, object("data", link == null ? null : copy(link, "time", "link_id", "link_name")));
        }
        return error(404, "no such API: " + api);
    }

    /** The page the analytics library opens in a browser: marks the group and ad id as synced. */
    private Reply sync(JsonObject q) {
        if (s(q, "group_id").isEmpty() || s(q, "idfa").isEmpty()) {
            return html(400, "同期できません", "", StandardCharsets.UTF_8);
        }
        synced.add(s(q, "group_id") + "\n" + s(q, "idfa"));
        keep("sync", q);
        return html(200, "同期しました", "", StandardCharsets.UTF_8);
    }

    /** What it keeps, for tests: popinfo_ids, mystore, segments, or a list it received (logs, sync, click, events, wifi, user_status). */
    private Reply keptData(String name) {
        Object data = name.equals("popinfo_ids") ? ids : name.equals("mystore") ? myStores
                : name.equals("segments") ? segments : kept.get(name);
        return data == null ? error(404, "nothing kept under " + name) : json(200, gson.toJsonTree(data));
    }
}
