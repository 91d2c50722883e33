/*
 * Stand-in for the shop's server (the base URL in AppConfig): a small working replacement backend.
 * It answers the app's JSON POSTs over HTTPS on this machine, keeps its state (customers,
 * wallets, ...) in memory and computes each answer from that state and the request. Its fixed data
 * (settings rows, seeded customers, ...) is the plain data file data.json beside it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    interface Endpoint {
        JSONObject answer(JSONObject request) throws Exception;
    }

    /** Endpoints ("Controller/Action") that a test has made answer a server error (503), as a failed request. */
    public static final Set<String> failing = ConcurrentHashMap.newKeySet();

    final JSONObject data;
    final Map<String, Endpoint> endpoints = new HashMap<>();
    final Map<String, JSONObject> customers = new LinkedHashMap<>();
    final OrderApi orders;
    final PromoApi promos;
    /** Wallet balances by CS_SYS_ID. */
    final Map<String, Double> wallets = new HashMap<>();
    final Random random = new Random();
    int nextSysId = 1001;

    Backend(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray seeded = data.optJSONArray("customers");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject customer = seeded.getJSONObject(i);
            customers.put(customer.getString("CS_PHONE_NO"), customer);
            nextSysId = Math.max(nextSysId, customer.getInt("CS_SYS_ID") + 1);
            wallets.put(customer.getString("CS_SYS_ID"), customer.optDouble("WALLET_AMOUNT", 0));
        }
        endpoints.put("TabMobileSettings/TabMobileSettingsRead", this::settings);
        endpoints.put("TbCustomer/IsValidCustomer", this::isValidCustomer);
        endpoints.put("TbCustomer/TbCustomerCreate", this::createCustomer);
        endpoints.put("TbCustomer/TbCustomerUpdate", this::updateCustomer);
        endpoints.put("TbCustomer/ForgotPassword", this::forgotPassword);
        endpoints.put("TbCustomer/TbCustomerPlayerUpdate", this::updatePlayer);
        endpoints.put("TbPromo/TbPromoWalletRead", this::walletRead);
        new HomeApi(this);
        orders = new OrderApi(this);
        new PaymentApi(this);
        promos = new PromoApi(this);
    }

    /**
     * Starts the backend once per process at the loopback address that the server host resolves to (port from -Dbackend.port, 443 by default),
     * with the key store named by -Dbackend.keystore (password "backend").
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty("backend.started") != null) return;
        JSONObject data;
        try (InputStream in = Backend.class.getResourceAsStream("data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        Backend backend = new Backend(data);
        char[] password = "backend".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("backend.keystore", "target/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = Integer.getInteger("backend.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("dashboard.vendor.example"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        System.setProperty("backend.started", "true");
    }

    void handle(HttpExchange exchange) {
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            String[] parts = exchange.getRequestURI().getPath().split("/+");
            String name = parts.length >= 2 ? parts[parts.length - 2] + "/" + parts[parts.length - 1] : "";
            Endpoint endpoint = endpoints.get(name);
            byte[] out;
            int status = 200;
            if (parts.length >= 2 && parts[parts.length - 2].equals("Images") && data.toString().contains(parts[parts.length - 1])) {
                out = image(parts[parts.length - 1]);
                exchange.getResponseHeaders().add("Content-Type", "image/png");
            } else if (endpoint == null || failing.contains(name)) {
                status = endpoint == null ? 404 : 503;
                out = new byte[0];
            } else {
                JSONObject answer;
                synchronized (this) {
                    answer = endpoint.answer(request);
                }
                out = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
            if (!exchange.getResponseHeaders().containsKey("Content-Type"))
                exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(500, -1);
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }

    /** An image that the data file names: a plain picture in a colour of its own. */
    static byte[] image(String name) throws Exception {
        BufferedImage picture = new BufferedImage(320, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 160);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }

    // ---- envelope helpers ----

    static JSONObject ok(Object returned) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("ValidationSuccess", true);
        answer.put("ErrorString", "");
        if (returned instanceof JSONArray) {
            answer.put("ReturnRows", returned);
            answer.put("ReturnRow", ((JSONArray) returned).length() > 0 ? ((JSONArray) returned).get(0) : new JSONObject());
        } else {
            answer.put("ReturnRow", returned);
            answer.put("ReturnRows", new JSONArray().put(returned));
        }
        return answer;
    }

    static JSONObject refuse(String error) throws JSONException {
        JSONObject answer = new JSONObject();
        answer.put("ValidationSuccess", false);
        answer.put("ErrorString", error);
        answer.put("ReturnRow", new JSONObject());
        answer.put("ReturnRows", new JSONArray());
        return answer;
    }

    /** The SearchText that the request's Search conditions give for a column, or "". */
    static String search(JSONObject request, String column) throws JSONException {
        JSONArray conditions = request.optJSONArray("Search");
        for (int i = 0; conditions != null && i < conditions.length(); i++) {
            JSONObject condition = conditions.getJSONObject(i);
            if (column.equalsIgnoreCase(condition.optString("QueryColumn"))) return condition.optString("SearchText");
        }
        return "";
    }

    String otp() {
        return String.valueOf(1000 + random.nextInt(9000));
    }

    // ---- settings and accounts ----

    JSONObject settings(JSONObject request) throws JSONException {
        return ok(data.getJSONArray("settings"));
    }

    JSONObject isValidCustomer(JSONObject request) throws JSONException {
        String phone = search(request, "CS_PHONE_NO");
        JSONObject customer = customers.get(phone);
        if (customer != null && "Y".equals(customer.optString("CS_IS_ACTIVE", "Y"))) {
            JSONObject row = new JSONObject(customer.toString());
            row.put("TOKEN", "-1");
            return ok(new JSONArray().put(row));
        }
        JSONObject answer = refuse("OK");
        answer.getJSONObject("ReturnRow").put("TOKEN", otp());
        return answer;
    }

    JSONObject createCustomer(JSONObject request) throws JSONException {
        String phone = request.optString("CS_PHONE_NO");
        if (phone.isEmpty()) return refuse("CS_PHONE_NO is required");
        if (customers.containsKey(phone))
            return refuse("Violation of PRIMARY KEY constraint. Cannot insert duplicate key CS_PHONE_NO " + phone);
        JSONObject customer = new JSONObject(request.toString());
        customer.put("CS_SYS_ID", String.valueOf(nextSysId++));
        customer.put("CS_IS_ACTIVE", "Y");
        for (String key : new String[]{"CS_ADD1", "CS_ADD2", "CS_ADD3", "CS_RESIDENT_TYPE", "CS_DOB", "CS_PICK_LAT", "CS_PICK_LONG", "CS_REGISTER_DATE"})
            if (customer.isNull(key)) customer.put(key, key.startsWith("CS_PICK") || key.equals("CS_DOB") ? "null" : "");
        customers.put(phone, customer);
        return ok(customer);
    }

    JSONObject updateCustomer(JSONObject request) throws JSONException {
        String phone = request.optString("CS_PHONE_NO");
        JSONObject customer = customers.get(phone);
        if (customer == null) return refuse("Customer " + phone + " not found");
        for (Iterator<String> keys = request.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equals("CS_SYS_ID") || key.equals("CS_PHONE_NO") || request.isNull(key)) continue;
            customer.put(key, request.get(key));
        }
        return ok(customer);
    }

    /** Home sends the customer's OneSignal player id, app kind and version; they are kept on the customer. */
    JSONObject updatePlayer(JSONObject request) throws JSONException {
        String id = request.optString("CS_SYS_ID");
        JSONObject customer = customerById(id);
        if (customer == null) return refuse("Customer " + id + " not found");
        for (String key : new String[]{"CS_PLAYER_ID", "CS_APP_DET", "CS_APP_VERSION"})
            if (request.has(key)) customer.put(key, request.get(key));
        return ok(customer);
    }

    /** The customer with the given CS_SYS_ID, or null. */
    JSONObject customerById(String id) {
        for (JSONObject customer : customers.values())
            if (!id.isEmpty() && id.equals(customer.optString("CS_SYS_ID"))) return customer;
        return null;
    }

    JSONObject walletRead(JSONObject request) throws JSONException {
        String id = request.optString("CUSTOMER_ID");
        return ok(new JSONObject().put("CUSTOMER_ID", id).put("WALLET_AMOUNT", wallets.getOrDefault(id, 0.0)));
    }

    JSONObject forgotPassword(JSONObject request) throws JSONException {
        String phone = search(request, "CS_PHONE_NO");
        if (!customers.containsKey(phone)) return refuse("Mobile number " + phone + " is not registered");
        return ok(new JSONObject().put("TOKEN", Integer.parseInt(otp())));
    }
}
