// Stand-in for the app's web service (every wsv2/... path of Connector) and for the weather service,
// for tests and runs on this machine: HTTP plumbing, request checks, images, receipts and payment pages.
// Settings: -Dcea.server=http://127.0.0.1:18080/ (port), -Dcea.seed (seed file), -Dcea.server.log (log of SMS and push tokens).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class StubServer {
    public static final String API_KEY = "YOUR_API_KEY";
    public static final String SECRET_KEY = "YOUR_SECRET_KEY";
    public static final int DEFAULT_PORT = 18080;

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path logFile;
    final String base;
    final Api api;

    private StubServer(HttpServer http, String base, Api api, Path logFile) {
        this.http = http;
        this.base = base;
        this.api = api;
        this.logFile = logFile;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on the port of the setting cea.server (18080 when absent). */
    public static StubServer start() throws IOException {
        return start(settingPort());
    }

    /**
     * Starts on 127.0.0.1:port with fresh seed data. Throws IOException (a BindException) when the
     * port is taken, so the caller can tell.
     */
    public static synchronized StubServer start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        String setting = System.getProperty("cea.server");
        String base = setting != null && portOf(setting) == port ? (setting.endsWith("/") ? setting : setting + "/")
                : "http://127.0.0.1:" + port + "/";
        String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("cea.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8);
        Api api = new Api(JsonParser.parseString(seed).getAsJsonObject());
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StubServer server = new StubServer(http, base, api, Paths.get(System.getProperty("cea.server.log", "target/stub-server.log")));
        server.api.server = server;
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = start();
        System.out.println("Stand-in server on " + s.base + " (seed " + System.getProperty("cea.seed", "stubs/server/seed.json") + ")");
    }

    static int settingPort() {
        String setting = System.getProperty("cea.server");
        return setting == null ? DEFAULT_PORT : portOf(setting);
    }

    private static int portOf(String url) {
        URI u = URI.create(url);
        return u.getPort() > 0 ? u.getPort() : ("https".equals(u.getScheme()) ? 443 : 80);
    }

    /** Writes "SMS <telefono> <code>" to the log file and stdout. */
    void sms(String telefono, String code) {
        log("SMS " + telefono + " " + code);
    }

    /** Writes a line (an SMS, a received push token) to the log file and stdout. */
    synchronized void log(String line) {
        System.out.println(line);
        try {
            if (logFile.toAbsolutePath().getParent() != null) Files.createDirectories(logFile.toAbsolutePath().getParent());
            Files.write(logFile, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/wsv2/")) {
                api(ex, path.substring(6).replaceAll("/+$", ""), body);
            } else if (!ex.getRequestMethod().equals("GET") && !ex.getRequestMethod().equals("HEAD")) {
                send(ex, 405, "application/json", error("Método no permitido"));
            } else {
                serveFile(ex, path);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "application/json", error("Error interno: " + t)); } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String route, byte[] body) throws Exception {
        String why = null;
        String time = ex.getRequestHeaders().getFirst("x-rym-content-time");
        if (!ex.getRequestMethod().equals("POST")) why = "Método no permitido";
        else if (!API_KEY.equals(ex.getRequestHeaders().getFirst("api-key"))) why = "api-key no válida";
        else if (!b64(MessageDigest.getInstance("SHA-256").digest(body)).equals(trim(ex.getRequestHeaders().getFirst("x-rym-content-digest"))))
            why = "El digest del contenido no corresponde";
        else if (time == null || !b64(hmac(time)).equals(trim(ex.getRequestHeaders().getFirst("x-rym-content-signature"))))
            why = "La firma no es válida";
        if (why != null) {
            System.out.println("POST /wsv2/" + route + " -> 401 " + why);
            send(ex, 401, "application/json", error(why));
            return;
        }
        JsonObject req;
        try {
            req = JsonParser.parseString(body.length == 0 ? "{}" : new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            send(ex, 400, "application/json", error("El cuerpo no es JSON válido"));
            return;
        }
        JsonObject res;
        synchronized (api) {
            try {
                res = api.call(route, trim(ex.getRequestHeaders().getFirst("token-app")), req);
            } catch (Api.Fail f) {
                res = new JsonObject();
                res.addProperty("status", "error");
                res.addProperty("error", f.getMessage());
            }
        }
        if (res == null) {
            send(ex, 404, "application/json", error("No existe la ruta wsv2/" + route));
            return;
        }
        System.out.println("POST /wsv2/" + route + " -> " + res.get("status").getAsString() + (res.has("error") ? " " + res.get("error").getAsString() : ""));
        send(ex, 200, "application/json; charset=utf-8", absolute(res.deepCopy()).toString());
    }

    /** Turns the relative addresses of the data (images/, archivos/, recibos/, pago/) into this server's. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(absolute(en.getValue()));
        } else if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) e.getAsJsonArray().set(i, absolute(e.getAsJsonArray().get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().matches("^(images|archivos|recibos|pago)/.*")) {
            return new com.google.gson.JsonPrimitive(base + e.getAsString());
        }
        return e;
    }

    private void serveFile(HttpExchange ex, String path) throws Exception {
        String name = path.substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] data = null;
        String type = "image/png";
        synchronized (api) {
            if (name.equals("weatherforecast") || name.equals("weatherforecast/")) {
                data = Weather.forecast(q.getOrDefault("lang", "es"), api.seed.getAsJsonArray("clima")).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            } else if (name.startsWith("icons/") && api.icons.contains(name.substring(6).replace(".png", ".gif"))) {
                data = png(name);
            } else if (api.pngs.contains(name)) {
                data = png(name);
            } else if (api.files.containsKey(name)) {
                data = api.files.get(name);
                type = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? "image/jpeg"
                        : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            } else if (name.startsWith("recibos/")) {
                String text = api.receiptText(name);
                if (text != null) {
                    data = pdf(text);
                    type = "application/pdf";
                }
            } else if (name.equals("pago") || name.equals("pago/")) {
                String html = api.paymentPage(q.get("referencia"));
                if (html != null) {
                    data = html.getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                }
            }
        }
        System.out.println("GET " + path + " -> " + (data == null ? 404 : 200));
        if (data == null) send(ex, 404, "application/json", error("No encontrado: " + path));
        else send(ex, 200, type, data);
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        send(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : data.length);
        if (!head) ex.getResponseBody().write(data);
    }

    static String error(String why) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "error");
        o.addProperty("error", why);
        return o.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            String[] kv = p.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static String trim(String s) { return s == null ? "" : s.trim(); }

    private static String b64(byte[] b) { return Base64.getEncoder().encodeToString(b); }

    private static byte[] hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    /** A plain 64x64 PNG whose colour follows from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = java.awt.Color.HSBtoRGB((name.hashCode() & 0xffff) / 65535f, 0.55f, 0.85f);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF showing the given lines (accents dropped, Helvetica). */
    static byte[] pdf(String text) {
        StringBuilder content = new StringBuilder("BT /F1 11 Tf 30 380 Td 14 TL\n");
        for (String line : text.split("\n")) {
            String ascii = Normalizer.normalize(line, Normalizer.Form.NFD).replaceAll("[^\\x20-\\x7e]", "")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            content.append('(').append(ascii).append(") Tj T*\n");
        }
        content.append("ET");
        String[] objs = {
            "<</Type/Catalog/Pages 2 0 R>>",
            "<</Type/Pages/Kids[3 0 R]/Count 1>>",
            "<</Type/Page/Parent 2 0 R/MediaBox[0 0 420 420]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
            "<</Length " + content.length() + ">>\nstream\n" + content + "\nendstream",
            "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objs.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
