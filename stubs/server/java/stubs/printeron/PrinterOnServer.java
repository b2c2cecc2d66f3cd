// Stand-in for the PrinterOn cloud-printing service (https://www.printeron.net) that the app's print dialog calls:
// DirSearch (printers near a location) and DocApi (DocProcess: upload a document to a printer). It listens on
// 127.0.0.1:443 with a certificate for www.printeron.net signed by the ICS stand-in's key (stubs/server/printeron.p12),
// so the app's platform-or-bundled trust accepts it; the JVM's host file (stubs/hosts) points the name at this machine.
package stubs.printeron;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import stubs.ics.IcsServer;

/**
 * Start with {@link #start(int, File)}; the printers it knows are {@link #PRINTERS}; every document received is in
 * {@link #jobs()}.
 */
public class PrinterOnServer {

    public static final String HOST = "www.printeron.net";
    public static final String KEY_STORE_PASSWORD = "printeronstub";

    /** The printer directory: id, organisation, model, address lines, latitude, longitude. */
    public static final String[][] PRINTERS = {
            {"PON-HC-LOBBY", "Harbor Crest Hotel", "HP LaserJet M404", "12 Wharf Street", ", Port Alder ME", "43.6593", "-70.2570"},
            {"PON-ALDER-LIB", "Port Alder Public Library", "Canon imageRUNNER 2630", "5 Monument Square", ", Port Alder ME", "43.6580", "-70.2590"},
            {"PON-BOSTON-1", "Back Bay Copy", "Xerox VersaLink C405", "200 Boylston Street", ", Boston MA", "42.3519", "-71.0710"},
    };

    /** One DocProcess upload as received. */
    public static class Job {
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] document;

        Job(Map<String, String> fields, String fileName, byte[] document) {
            this.fields = fields;
            this.fileName = fileName;
            this.document = document;
        }
    }

    private final HttpsServer server;
    private final List<Job> jobs = Collections.synchronizedList(new ArrayList<Job>());
    private final List<String> searches = Collections.synchronizedList(new ArrayList<String>());

    private PrinterOnServer(int port, File keyStoreFile) throws Exception {
        server = IcsServer.httpsServer(port, keyStoreFile, KEY_STORE_PASSWORD);
        server.createContext("/", this::handle);
    }

    /** Starts on 127.0.0.1 (443 for the app's URLs) with the key store given (stubs/server/printeron.p12). */
    public static PrinterOnServer start(int port, File keyStoreFile) throws IOException {
        try {
            PrinterOnServer printerOn = new PrinterOnServer(port, keyStoreFile);
            printerOn.server.start();
            return printerOn;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Usage: PrinterOnServer [port [keyStore]]; defaults 443 and stubs/server/printeron.p12. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        start(port, new File(args.length > 1 ? args[1] : "stubs/server/printeron.p12"));
        System.out.println("PrinterOn stand-in at https://127.0.0.1:" + port + "/ for " + HOST);
        Thread.currentThread().join();
    }

    public void stop() {
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** The documents uploaded so far, oldest first. */
    public List<Job> jobs() {
        synchronized (jobs) {
            return new ArrayList<>(jobs);
        }
    }

    /** The query strings of the DirSearch calls so far. */
    public List<String> searches() {
        synchronized (searches) {
            return new ArrayList<>(searches);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/DirSearch")) {
                String query = exchange.getRequestURI().getRawQuery();
                searches.add(query == null ? "" : query);
                send(exchange, 200, dirSearch(parseQuery(query)));
            } else if (path.equals("/DocApi")) {
                send(exchange, 200, docApi(exchange.getRequestHeaders().getFirst("Content-Type"), body));
            } else {
                send(exchange, 404, "<error>not found</error>");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "<error>" + e + "</error>");
        } finally {
            exchange.close();
        }
    }

    /** Printers within geoProximity (km) of geoLocation, nearest first; an empty directory without a key. */
    private String dirSearch(Map<String, String> q) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DirSearchResponse>");
        String[] at = q.getOrDefault("geoLocation", "").split(",");
        if (q.getOrDefault("clientSWKey", "").isEmpty() || at.length != 2) {
            return xml.append("<returnCode>5</returnCode><returnText>missing clientSWKey or geoLocation</returnText></DirSearchResponse>").toString();
        }
        double lat = Double.parseDouble(at[0]);
        double lng = Double.parseDouble(at[1]);
        double radius = Double.parseDouble(q.getOrDefault("geoProximity", "0"));
        if ("mi".equals(q.get("geoProximityUnits"))) {
            radius *= 1.609344;
        }
        List<String[]> near = new ArrayList<>();
        // Only the three fixed entries of PRINTERS are ever searched and returned, unlike the live
        // PrinterOn directory, which covers printers it has registered anywhere.
        for (String[] printer : PRINTERS) {
            if (km(lat, lng, Double.parseDouble(printer[5]), Double.parseDouble(printer[6])) <= radius) {
                near.add(printer);
            }
        }
        near.sort((a, b) -> Double.compare(km(lat, lng, Double.parseDouble(a[5]), Double.parseDouble(a[6])),
                km(lat, lng, Double.parseDouble(b[5]), Double.parseDouble(b[6]))));
        xml.append("<returnCode>0</returnCode><printers count=\"").append(near.size()).append("\">");
        for (String[] p : near) {
            xml.append("<printer printerID=\"").append(p[0]).append("\"><orgName>").append(escape(p[1]))
                    .append("</orgName><model>").append(escape(p[2])).append("</model><addrLine1>").append(escape(p[3]))
                    .append("</addrLine1><addrLine2>").append(escape(p[4])).append("</addrLine2></printer>");
        }
        return xml.append("</printers></DirSearchResponse>").toString();
    }

    /** DocProcess: accepted (returnCode 0) when the key, e-mail, a known printer and a document are there. */
    private String docApi(String contentType, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String[] file = new String[1];
        byte[][] document = new byte[1][];
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt >= 0) {
            parseMultipart(body, contentType.substring(boundaryAt + 9).replace("\"", "").split(";")[0].trim(), fields, file, document);
        }
        String code;
        if (!"DocProcess".equals(fields.get("docAPIfunc")) || fields.getOrDefault("clientSWKey", "").isEmpty()) {
            code = "5";
        } else if (!fields.getOrDefault("userEmail", "").contains("@")) {
            code = "12";
        } else if (!known(fields.get("jobDestination"))) {
            code = "21";
        } else if (document[0] == null || document[0].length == 0) {
            code = "30";
        } else {
            // An accepted document is only kept in memory for jobs(); nothing is sent on to a
            // printer, whereas the live service passes the job to the chosen printer.
            jobs.add(new Job(fields, file[0], document[0]));
            code = "0";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DocAPIResponse><returnCode>" + code + "</returnCode>"
                + (code.equals("0") ? "<jobReferenceID>" + jobs.size() + "</jobReferenceID>" : "") + "</DocAPIResponse>";
    }

    private static boolean known(String printerId) {
        for (String[] printer : PRINTERS) {
            if (printer[0].equals(printerId)) {
                return true;
            }
        }
        return false;
    }

    /** multipart/form-data: text parts into fields, the file part (one with a filename) into file/document. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, String[] file, byte[][] document) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            java.util.regex.Matcher fileName = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            if (fileName.find()) {
                file[0] = fileName.group(1);
                document[0] = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                result.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;");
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

    private static void send(HttpExchange exchange, int code, String xml) throws IOException {
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
