// Stand-in for the hotel's ICS server (ASMX-style web services, remote settings, radio feed, mobile-key
// service) that the app talks to. It serves one hotel from a JSON data file over HTTPS on loopback, answers
// every call from that data and from the state earlier calls changed, and records what it received so
// tests can check it.
package stubs.ics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Start with {@link #start(int, File)}; {@link #url()} is the base that the settings document hands out as
 * icsUrl. Everything the server received is in {@link #calls()}; what the save calls stored is in
 * {@link #records(String)} under the kinds named by the constants below.
 */
public class IcsServer {

    public static final String KEY_STORE_PASSWORD = "icsstub";

    // kinds of records kept by the server
    public static final String REQUESTS = "requests";          // XML service-request saves
    public static final String ORDERS = "orders";              // XML store-order saves
    public static final String ACTIVITY = "activity";          // QA.asmx/ActivityAccess
    public static final String AD_VIEWS = "adViews";           // SaveAdvertisingView
    public static final String AD_CLICKS = "adClicks";         // SaveAdvertisingAccess
    public static final String VIDEO_PLAYS = "videoPlays";     // PlayVideo
    public static final String PUSH_DEVICES = "pushDevices";   // RegisterICEPushDevice / OnPropertyICEPushDevice
    public static final String COMMENT_CARDS = "commentCards"; // SaveCommentCardRecorder
    public static final String POST_CARDS = "postCards";       // SendPostcard
    public static final String EMAILS = "emails";              // sendEmail
    public static final String CHECKOUTS = "checkouts";        // SaveCheckoutRequest
    public static final String PURCHASES = "purchases";        // GuestPurchasePremium
    public static final String MOBILE_KEY = "mobileKey";       // mobile-key registrations and submissions

    /** One HTTP call as received. */
    public static class Call {
        public final String method;   // "Service.asmx/Method", or the path for other calls
        public final String path;
        public final String body;
        public final JsonObject json; // the body's fields (JSON or flat XML), empty when none
        public final long time;

        Call(String method, String path, String body, JsonObject json) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.json = json;
            this.time = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return method + " " + body;
        }
    }

    interface Api {
        JsonElement call(JsonObject in) throws Exception;
    }

    interface Save {
        boolean save(JsonObject in) throws Exception;
    }

    /** Thrown by a save whose guest credentials are wrong: answered with HTTP 401. */
    static class Unauthorized extends Exception {
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String[] IMAGE_SIZES = {"original", "x_large", "large", "medium", "small"};

    private final HttpsServer server;
    private final HttpServer media;
    private final JsonObject data;
    private final String base;
    private final String mediaBase;
    private final ZoneOffset zone;
    private final Map<String, Api> json = new HashMap<>();
    private final Map<String, Save> xml = new HashMap<>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    private final Map<String, Long> premiumExpiry = new HashMap<>();
    private int nextOrder = 1000;

    private IcsServer(int port, File dataFile) throws Exception {
        InputStreamReader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8);
        try {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        zone = ZoneOffset.of(data.getAsJsonObject("hotel").get("HotelTimeZoneOffset").getAsString().replace("UTC", ""));

        server = httpsServer(port, new File(dataFile.getAbsoluteFile().getParentFile().getParentFile(), "ics.p12"), KEY_STORE_PASSWORD);
        server.createContext("/", this::handle);
        base = "https://localhost:" + server.getAddress().getPort() + "/";
        // images go out over plain HTTP: the app loads them with the platform's trust, which has no place for this certificate
        media = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 50);
        media.createContext("/images/", this::handle);
        media.setExecutor(server.getExecutor());
        mediaBase = "http://localhost:" + media.getAddress().getPort() + "/";
        register();
    }

    /** An HTTPS server on 127.0.0.1 (port 0 = a free port) presenting the key in the given key store. */
    public static HttpsServer httpsServer(int port, File keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keyStoreFile);
        try {
            keyStore.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.setExecutor(Executors.newCachedThreadPool());
        return https;
    }

    /** Starts the server on 127.0.0.1 (port 0 = a free port) with the given data file (its key store is
     *  ics.p12 in the data folder's parent). */
    public static IcsServer start(int port, File dataFile) throws IOException {
        try {
            IcsServer ics = new IcsServer(port, dataFile);
            ics.server.start();
            ics.media.start();
            return ics;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Usage: IcsServer [port [dataFile]]; defaults 8443 and stubs/server/data/hotel.json. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data/hotel.json");
        IcsServer ics = start(port, dataFile);
        System.out.println("ICS stand-in at " + ics.url() + " (settings: " + ics.url() + "settings/guest.json, "
                + ics.url() + "settings/inroom.json)");
        Thread.currentThread().join();
    }

    public String url() {
        return base;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        media.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    // ---------------------------------------------------------------- test accessors

    /** Every call received so far, in order. */
    public List<Call> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /** The calls to one method, by full name ("WSGuestUser.asmx/getUser") or method name ("getUser"). */
    public List<Call> calls(String method) {
        List<Call> result = new ArrayList<>();
        for (Call call : calls()) {
            if (call.method.equals(method) || call.method.endsWith("/" + method)) {
                result.add(call);
            }
        }
        return result;
    }

    /** What the server stored under one kind (REQUESTS, ORDERS, ACTIVITY, ...), oldest first. */
    public synchronized List<JsonObject> records(String kind) {
        List<JsonObject> list = records.get(kind);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    /** The live data (hotel content and state); change it inside synchronized (server). */
    public JsonObject data() {
        return data;
    }

    /** Gives a guest premium access until the given time (epoch ms); 0 takes it away. */
    public synchronized void setPremiumExpiry(String guestUserId, long epochMillis) {
        premiumExpiry.put(guestUserId, epochMillis);
    }

    /** Sets the oldest app version CheckDeviceVersion accepts. */
    public synchronized void setMinVersion(String version) {
        data.addProperty("minVersion", version);
    }

    /** Adds a message for one guest ("all" = every guest) and returns its id. */
    public synchronized String addMessage(String to, String from, String subject, String content) {
        JsonObject message = new JsonObject();
        String id = "msg-" + UUID.randomUUID().toString().substring(0, 8);
        message.addProperty("MessageId", id);
        message.addProperty("to", to);
        message.addProperty("MessageFrom", from);
        message.addProperty("MessageSubject", subject);
        message.addProperty("MessageContent", content);
        message.addProperty("sentAt", System.currentTimeMillis());
        data.getAsJsonArray("messages").add(message);
        return id;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            int asmx = path.indexOf(".asmx/");
            String method = asmx < 0 ? path : path.substring(path.lastIndexOf('/', asmx) + 1);
            JsonObject fields = isXml(exchange) ? parseXml(body) : parseJson(body);
            calls.add(new Call(method, path, body, fields));

            if (asmx >= 0) {
                answerMethod(exchange, method, fields);
            } else if (path.startsWith("/settings/")) {
                answerSettings(exchange, path);
            } else if (path.startsWith("/images/")) {
                send(exchange, 200, "image/png", png(path.substring(8)));
            } else if (path.startsWith("/feeds/radio/stream/")) {
                send(exchange, 200, "audio/wav", wav());
            } else if (path.equals("/feeds/radio/radio.json")) {
                answerRadio(exchange);
            } else if (path.startsWith("/delivery/") && obj("deliveryPages").has(path.substring(10))) {
                // a store's remote-delivery pages (its DeliveryOptionsLink)
                sendJson(exchange, envelope(obj("deliveryPages").get(path.substring(10))));
            } else if (path.startsWith("/MobileKey/")) {
                answerMobileKey(exchange, path, fields);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void answerMethod(HttpExchange exchange, String method, JsonObject in) throws Exception {
        if (method.equals("WSGuestUser.asmx/getUserAccess")) {
            // raw XML answer, not wrapped
            JsonObject user;
            synchronized (this) {
                user = guestByReservation(in);
            }
            send(exchange, 200, "text/xml; charset=utf-8", toXml("GuestUserInfo", user).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Save save = xml.get(method);
        if (save != null) {
            boolean result;
            try {
                synchronized (this) {
                    result = save.save(in);
                }
            } catch (Unauthorized e) {
                send(exchange, 401, "text/plain", "invalid guest".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><boolean xmlns=\"http://tempuri.org/\">"
                    + result + "</boolean>";
            send(exchange, 200, "text/xml; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Api api = json.get(method);
        if (api == null) {
            send(exchange, 404, "text/plain", ("unknown method " + method).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonElement payload;
        synchronized (this) {
            payload = api.call(in);
        }
        sendJson(exchange, envelope(payload));
    }

    private JsonObject envelope(JsonElement payload) {
        JsonObject result = new JsonObject();
        result.add("d", payload == null ? JsonNull.INSTANCE : payload);
        return result;
    }

    private void sendJson(HttpExchange exchange, JsonElement element) throws IOException {
        String text = GSON.toJson(expand(element.deepCopy())).replace("{base}", base).replace("{media}", mediaBase);
        send(exchange, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static boolean isXml(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.contains("xml");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The client builds JSON by hand without escaping, so a body that is not valid JSON is read field by
     *  field. */
    static JsonObject parseJson(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        try {
            JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // fall through to the field-by-field reading
        }
        JsonObject result = new JsonObject();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"(.*?)\"(?=\\s*[,}])|([^,}]*))").matcher(body);
        while (m.find()) {
            result.addProperty(m.group(1), m.group(2) != null ? m.group(2) : m.group(3).trim());
        }
        return result;
    }

    /** Flat XML (&lt;ResRequest&gt;&lt;Tag&gt;value&lt;/Tag&gt;...) to JSON; nested elements become objects,
     *  repeated ones arrays. */
    static JsonObject parseXml(String body) throws Exception {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element root = factory.newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new java.io.StringReader(body))).getDocumentElement();
        JsonElement element = xmlToJson(root);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static JsonElement xmlToJson(Element element) {
        NodeList children = element.getChildNodes();
        JsonObject result = new JsonObject();
        boolean hasElements = false;
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                hasElements = true;
                String name = node.getNodeName();
                JsonElement value = xmlToJson((Element) node);
                JsonElement old = result.get(name);
                if (old == null) {
                    result.add(name, value);
                } else if (old.isJsonArray()) {
                    old.getAsJsonArray().add(value);
                } else {
                    JsonArray array = new JsonArray();
                    array.add(old);
                    array.add(value);
                    result.add(name, array);
                }
            }
        }
        return hasElements ? result : new JsonPrimitive(element.getTextContent());
    }

    private static String toXml(String tag, JsonObject object) {
        StringBuilder sb = new StringBuilder("<" + tag + ">");
        for (Map.Entry<String, JsonElement> e : object.entrySet()) {
            String value = e.getValue().isJsonNull() ? "" : e.getValue().getAsString();
            sb.append('<').append(e.getKey()).append('>').append(value.replace("&", "&amp;").replace("<", "&lt;"))
                    .append("</").append(e.getKey()).append('>');
        }
        return sb.append("</").append(tag).append('>').toString();
    }

    /** Image-set keys written in the data as a bare name become the five-size object the client reads. */
    private static JsonElement expand(JsonElement element) {
        if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, expand(array.get(i)));
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : object.entrySet()) {
                if ((e.getKey().equals("Images") || e.getKey().equals("BackgroundImages"))
                        && e.getValue().isJsonPrimitive()) {
                    e.setValue(imageSet(e.getValue().getAsString()));
                } else {
                    e.setValue(expand(e.getValue()));
                }
            }
        }
        return element;
    }

    private static JsonObject imageSet(String name) {
        JsonObject set = new JsonObject();
        for (String size : IMAGE_SIZES) {
            set.addProperty(size, "{media}images/" + name + ".png?size=" + size);
        }
        return set;
    }

    // ---------------------------------------------------------------- data helpers

    private static String str(JsonObject in, String key) {
        JsonElement e = in == null ? null : in.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject copy(JsonObject object, String... drop) {
        JsonObject result = object.deepCopy();
        for (String key : drop) {
            result.remove(key);
        }
        return result;
    }

    private JsonObject obj(String key) {
        JsonElement e = data.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private JsonArray arr(JsonObject parent, String key) {
        JsonElement e = parent.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private JsonObject findIn(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            if (e.isJsonObject() && value.equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void record(String kind, JsonObject object) {
        JsonObject stored = object.deepCopy();
        stored.addProperty("receivedAt", System.currentTimeMillis());
        List<JsonObject> list = records.get(kind);
        if (list == null) {
            list = new ArrayList<>();
            records.put(kind, list);
        }
        list.add(stored);
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(zone);
    }

    private static String format(ZonedDateTime time, String pattern) {
        return time.format(DateTimeFormatter.ofPattern(pattern, Locale.US));
    }

    /** The client's own time format for requests: "E MMM d H:mm:ss yyyy z" in UTC. */
    private ZonedDateTime parseClientTime(String text) {
        try {
            return ZonedDateTime.parse(text.replace("UTC", "Z").replace("GMT", "Z"),
                    DateTimeFormatter.ofPattern("EEE MMM d H:mm:ss yyyy X", Locale.US)).withZoneSameInstant(zone);
        } catch (RuntimeException e) {
            return now();
        }
    }

    private static String wcfDate(long millis) {
        return "/Date(" + millis + ")/";
    }

    // ---------------------------------------------------------------- settings, start flow, guests

    private void answerSettings(HttpExchange exchange, String path) throws IOException {
        String kind = path.substring("/settings/".length()).replace(".json", "");
        JsonObject settings = obj("settings");
        if (!settings.has(kind) || kind.equals("common")) {
            send(exchange, 404, "text/plain", "no such settings".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject document = settings.getAsJsonObject("common").deepCopy();
        for (Map.Entry<String, JsonElement> e : settings.getAsJsonObject(kind).entrySet()) {
            document.add(e.getKey(), e.getValue().deepCopy());
        }
        document.addProperty("icsUrl", "{base}");
        document.addProperty("feedsUrl", "{base}feeds/");
        document.addProperty("roomControlsUrl", "{base}roomcontrols");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    // e.g. ?guestSid=1003 picks another room for one test
                    document.addProperty(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
        }
        sendJson(exchange, envelope(document));
    }

    private JsonObject roomBySid(String sid) {
        return findIn(arr(data, "rooms"), "sid", sid);
    }

    private JsonObject guestById(String guestId) {
        return guestId.isEmpty() ? null : findIn(arr(data, "guests"), "GuestUserId", guestId);
    }

    private JsonObject guestByRoom(String room) {
        return findIn(arr(data, "guests"), "room", room);
    }

    private String guestDate(JsonObject guest, String key, String time) {
        LocalDate day = now().toLocalDate().plusDays(guest.get(key).getAsInt());
        return day.getMonthValue() + "/" + day.getDayOfMonth() + "/" + day.getYear() + " " + time;
    }

    /** GuestUserInfo as the client reads it; an unknown guest gives an empty GuestUserId. */
    private JsonObject userInfo(JsonObject guest, String error) {
        JsonObject user = new JsonObject();
        user.addProperty("__type", "GuestUserInfo");
        if (guest == null) {
            user.addProperty("GuestUserId", "");
            user.addProperty("RoomNo", "");
            user.addProperty("MessageNumber", 0);
            user.addProperty("ErrorMessage", error);
            user.addProperty("PremiumBlocked", false);
            return user;
        }
        String id = str(guest, "GuestUserId");
        user.addProperty("GuestUserId", id);
        user.addProperty("CheckinDate", guestDate(guest, "checkinDay", "3:00:00 PM"));
        user.addProperty("CheckoutDate", guestDate(guest, "checkoutDay", "11:00:00 AM"));
        for (String key : new String[] {"LoginId", "GuestName", "Telephone", "PhoneCarrier", "Email", "Status",
                "Description", "RateCode", "WelcomeMessage", "HomeVideo", "HomeVideoId"}) {
            user.addProperty(key, str(guest, key));
        }
        user.addProperty("RoomNo", str(guest, "room"));
        user.addProperty("LastLoginDate", format(now(), "M/d/yyyy h:mm:ss a"));
        user.addProperty("MessageNumber", messagesFor(id, false).size());
        user.addProperty("ErrorMessage", "");
        user.addProperty("PremiumBlocked", guest.get("PremiumBlocked").getAsBoolean());
        Long expiry = premiumExpiry.get(id);
        user.addProperty("PremiumExpireTime", wcfDate(expiry == null ? 0 : expiry));
        return user;
    }

    private JsonObject guestByReservation(JsonObject in) {
        for (JsonElement e : arr(data, "guests")) {
            JsonObject guest = e.getAsJsonObject();
            boolean byNumber = !str(in, "GNR").isEmpty() && str(in, "GNR").equalsIgnoreCase(str(guest, "GNR"))
                    || !str(in, "ReservationID").isEmpty() && str(in, "ReservationID").equalsIgnoreCase(str(guest, "ReservationID"));
            boolean byCode = !str(in, "AccessCode").isEmpty() && str(in, "AccessCode").equals(str(guest, "AccessCode"));
            boolean byName = str(in, "LastName").equalsIgnoreCase(str(guest, "LastName"));
            if ((byNumber || byCode) && byName) {
                return userInfo(guest, "");
            }
        }
        return userInfo(null, "No reservation matches these details.");
    }

    private JsonArray messagesFor(String guestId, boolean personalOnly) {
        JsonArray result = new JsonArray();
        for (JsonElement e : arr(data, "messages")) {
            JsonObject m = e.getAsJsonObject();
            String to = str(m, "to");
            if (to.equals(guestId) || (!personalOnly && to.equals("all"))) {
                ZonedDateTime sent = m.has("sentAt")
                        ? Instant.ofEpochMilli(m.get("sentAt").getAsLong()).atZone(zone)
                        : now().minusMinutes(m.get("minutesAgo").getAsLong());
                JsonObject out = new JsonObject();
                out.addProperty("MessageId", str(m, "MessageId"));
                out.addProperty("MessageFrom", str(m, "MessageFrom"));
                out.addProperty("MessageTo", to.equals("all") ? "All guests" : str(guestById(to), "GuestName"));
                out.addProperty("MessageSubject", str(m, "MessageSubject"));
                out.addProperty("SendDateTime", format(sent, "M/d/yyyy"));
                out.addProperty("SendTime", format(sent, "h:mm a"));
                out.addProperty("MessageContent", str(m, "MessageContent"));
                out.addProperty("MessageStatus", "New");
                result.add(out);
            }
        }
        return result;
    }

    private static int[] version(String text) {
        String[] parts = text.trim().split("\\.");
        int[] result = new int[4];
        for (int i = 0; i < parts.length && i < 4; i++) {
            try {
                result[i] = Integer.parseInt(parts[i].replaceAll("\\D.*", ""));
            } catch (NumberFormatException e) {
                result[i] = 0;
            }
        }
        return result;
    }

    private static boolean older(String version, String minimum) {
        int[] a = version(version);
        int[] b = version(minimum);
        for (int i = 0; i < 4; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i];
            }
        }
        return false;
    }

    /** Menus with their children cut off (the list the client shows on one level). */
    private JsonArray menuLevel(JsonArray menus) {
        JsonArray result = new JsonArray();
        for (JsonElement e : menus) {
            JsonObject menu = copy(e.getAsJsonObject(), "ChildMenus");
            menu.addProperty("__type", "CardMenu");
            result.add(menu);
        }
        return result;
    }

    /** The whole menu tree, every entry with a ChildMenus list. */
    private JsonArray menuTree(JsonArray menus) {
        JsonArray result = new JsonArray();
        for (JsonElement e : menus) {
            JsonObject menu = copy(e.getAsJsonObject(), "ChildMenus");
            menu.addProperty("__type", "CardMenu");
            menu.add("ChildMenus", menuTree(arr(e.getAsJsonObject(), "ChildMenus")));
            result.add(menu);
        }
        return result;
    }

    /** Menu titles in the asked language where the data has them (menuTitles: language -> menu id -> title). */
    private JsonArray localized(JsonArray menus, String languageId) {
        JsonObject titles = obj("menuTitles").has(languageId) ? obj("menuTitles").getAsJsonObject(languageId) : new JsonObject();
        for (JsonElement e : menus) {
            JsonObject menu = e.getAsJsonObject();
            if (titles.has(str(menu, "MenuId"))) {
                menu.addProperty("MenuTitle", titles.get(str(menu, "MenuId")).getAsString());
                menu.addProperty("MenuName", titles.get(str(menu, "MenuId")).getAsString());
            }
        }
        return menus;
    }

    private JsonObject mainMenu(String systemFunction) {
        JsonObject menu = findIn(arr(data, "menus"), "SystemFunction", systemFunction);
        return menu == null ? new JsonObject() : menu;
    }

    private JsonArray subMenus(String systemFunction) {
        return menuLevel(arr(mainMenu(systemFunction), "ChildMenus"));
    }

    private void register() {
        json.put("IceService.asmx/CheckDeviceVersion", in -> {
            JsonObject result = new JsonObject();
            boolean valid = !older(str(in, "version"), str(data, "minVersion"));
            result.addProperty("valid", valid);
            result.addProperty("message", valid ? "" : str(data, "versionMessage"));
            return result;
        });
        json.put("WSSystemFunction.asmx/getLanguages", in -> arr(data, "languages"));
        json.put("WSSystemFunction.asmx/getHotelInfo", in -> {
            JsonObject hotel = obj("hotel").deepCopy();
            hotel.addProperty("__type", "HotelInformation");
            return hotel;
        });
        json.put("WSSystemFunction.asmx/getHomeInfo", in -> obj("home"));
        json.put("WSSystemFunction.asmx/GetIceDescriptions", in -> {
            JsonObject descriptions = obj("descriptions");
            JsonObject locals = descriptions.getAsJsonObject(str(data, "defaultLanguageId")).deepCopy();
            JsonElement own = descriptions.get(str(in, "languageId"));
            if (own != null) {
                for (Map.Entry<String, JsonElement> e : own.getAsJsonObject().entrySet()) {
                    locals.add(e.getKey(), e.getValue());
                }
            }
            JsonObject result = new JsonObject();
            result.add("locals", locals);
            return result;
        });
        json.put("WSGuestUser.asmx/getUser", in -> {
            JsonObject room = roomBySid(str(in, "sid"));
            if (room == null) {
                return userInfo(null, "Unknown SID");
            }
            JsonObject guest = guestByRoom(str(room, "room"));
            return userInfo(guest, guest == null ? "No guest is checked in to room " + str(room, "room") : "");
        });
        json.put("WSGuestUser.asmx/getSidInfo", in -> {
            JsonObject room = roomBySid(str(in, "sid"));
            JsonObject result = new JsonObject();
            result.addProperty("RoomNum", room == null ? "" : str(room, "room"));
            result.addProperty("ErrorMessage", room == null ? "The SID " + str(in, "sid") + " is not assigned to a room." : "");
            return result;
        });
        json.put("WSSystemFunction.asmx/getUserMainMenus", in -> localized(menuLevel(arr(data, "menus")), str(in, "languageId")));
        json.put("IceService.asmx/GetAllMenuCards", in -> localized(menuTree(arr(data, "menus")), str(in, "languageId")));
        json.put("IceService.asmx/RegisterICEPushDevice", in -> {
            record(PUSH_DEVICES, in);
            return new JsonPrimitive(true);
        });
        json.put("IceService.asmx/OnPropertyICEPushDevice", in -> {
            record(PUSH_DEVICES, in);
            return new JsonPrimitive(true);
        });
        json.put("WSGuestUser.asmx/getUserMessageBank", in -> messagesFor(str(in, "guestId"), false));
        json.put("WSGuestUser.asmx/getUserMessages", in -> messagesFor(str(in, "guestId"), true));
        json.put("WSSystemFunction.asmx/getWeather", in -> {
            JsonObject weather = obj("weather").deepCopy();
            int days = str(in, "days").isEmpty() ? 5 : Integer.parseInt(str(in, "days"));
            JsonArray all = arr(weather, "Dayweathers");
            JsonArray some = new JsonArray();
            for (int i = 0; i < all.size() && i < days; i++) {
                some.add(all.get(i));
            }
            weather.add("Dayweathers", some);
            return weather;
        });
        Areas.register(this);
    }

    // package access for Areas
    void json(String method, Api api) {
        json.put(method, api);
    }

    void xml(String method, Save save) {
        xml.put(method, save);
    }

    // ---------------------------------------------------------------- radio, images, audio

    private void answerRadio(HttpExchange exchange) throws IOException {
        if (!"bsp".equals(exchange.getRequestHeaders().getFirst("X-Authorization"))) {
            send(exchange, 401, "text/plain", "missing feed authorization".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject result = new JsonObject();
        result.add("radio", obj("radio"));
        sendJson(exchange, envelope(result));
    }

    /** A small one-colour PNG whose colour comes from the name. */
    static byte[] png(String name) throws IOException {
        int width = 96;
        int height = 64;
        int hash = name.replaceAll("\\?.*", "").hashCode();
        byte[] raw = new byte[height * (1 + width * 3)];
        for (int y = 0; y < height; y++) {
            int row = y * (1 + width * 3);
            for (int x = 0; x < width; x++) {
                raw[row + 1 + x * 3] = (byte) (hash >> 16);
                raw[row + 2 + x * 3] = (byte) (hash >> 8);
                raw[row + 3 + x * 3] = (byte) (hash + y);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        byte[] header = {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", idat.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, content.length, true);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        writeInt(out, (int) crc.getValue(), true);
    }

    private static void writeInt(ByteArrayOutputStream out, int value, boolean bigEndian) {
        for (int i = 0; i < 4; i++) {
            out.write(bigEndian ? value >>> (24 - 8 * i) : value >>> (8 * i));
        }
    }

    /** Two seconds of a 440 Hz tone, 8 kHz 8-bit mono WAV. */
    static byte[] wav() {
        int samples = 16000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('R'); out.write('I'); out.write('F'); out.write('F');
        writeInt(out, 36 + samples, false);
        for (char c : "WAVEfmt ".toCharArray()) {
            out.write(c);
        }
        writeInt(out, 16, false);
        out.write(1); out.write(0); out.write(1); out.write(0);   // PCM, mono
        writeInt(out, 8000, false);
        writeInt(out, 8000, false);
        out.write(1); out.write(0); out.write(8); out.write(0);   // block align 1, 8 bits
        out.write('d'); out.write('a'); out.write('t'); out.write('a');
        writeInt(out, samples, false);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * 440 * i / 8000.0)));
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- hooks used by Areas

    JsonObject dataObject(String key) {
        return obj(key);
    }

    JsonArray dataArray(JsonObject parent, String key) {
        return arr(parent, key);
    }

    JsonObject find(JsonArray array, String key, String value) {
        return findIn(array, key, value);
    }

    JsonArray menusOf(String systemFunction) {
        return subMenus(systemFunction);
    }

    JsonArray menuList(JsonArray menus) {
        return menuLevel(menus);
    }

    JsonArray allMenus() {
        return arr(data, "menus");
    }

    JsonObject guest(String guestId) {
        return guestById(guestId);
    }

    JsonObject guestInRoom(String room) {
        return guestByRoom(room);
    }

    JsonObject user(JsonObject guest) {
        return userInfo(guest, "");
    }

    void keep(String kind, JsonObject object) {
        record(kind, object);
    }

    ZonedDateTime hotelNow() {
        return now();
    }

    ZonedDateTime clientTime(String text) {
        return parseClientTime(text);
    }

    static String fmt(ZonedDateTime time, String pattern) {
        return format(time, pattern);
    }

    static String s(JsonObject in, String key) {
        return str(in, key);
    }

    synchronized int nextOrderNumber() {
        return nextOrder++;
    }

    long premiumHours() {
        return data.get("premiumHours").getAsLong();
    }

    void answerMobileKey(HttpExchange exchange, String path, JsonObject in) throws IOException {
        Areas.mobileKey(this, exchange, path, in);
    }

    void reply(HttpExchange exchange, int code, JsonElement body, Map<String, String> headers) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                exchange.getResponseHeaders().set(e.getKey(), e.getValue().replace("{base}", base).replace("{media}", mediaBase));
            }
        }
        String text = GSON.toJson(expand(body.deepCopy())).replace("{base}", base).replace("{media}", mediaBase);
        send(exchange, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> header(String name, String value) {
        Map<String, String> map = new LinkedHashMap<>();
        map.put(name, value);
        return map;
    }

    void setPremium(String guestId, long until) {
        premiumExpiry.put(guestId, until);
    }

    Long premium(String guestId) {
        return premiumExpiry.get(guestId);
    }
}
