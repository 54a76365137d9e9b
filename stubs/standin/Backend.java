/*
 * Stands in for the app's servers, which cannot be had here: the API (api.example,
 * api.service.example), the information pages (admin.example, admin.vendor.example), the version
 * monitor (monitor.vendor.example) and the payment pages (pay.backend-host.example). One HTTPS
 * server on port 443 of the address that the hosts file stubs/hosts gives these names (127.0.0.1)
 * answers from its own state, built from seed.json. Mails and SMS codes it sends go to outbox and System.out.
 * Payment is a billing service: it answers unpaid unless paymentAccepted() is overridden.
 */
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String PAY = "https://pay.backend-host.example";
    static final String API_HOST = "https://api.example";
    static final String NO_GUID = "00000000-0000-0000-0000-000000000000";
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).disableHtmlEscaping().create();

    private static HttpsServer server;
    private static volatile Backend current;

    /** Version check answer: 1 OK, 2 message with continue, 3 message with block. */
    public int versionMode = Integer.getInteger("standin.versionMode", 1);
    /** Mails and SMS codes sent, oldest first. */
    public final List<String> outbox = Collections.synchronizedList(new ArrayList<>());

    private final Seed seed;
    private final Map<String, String> tokens = new HashMap<>();          // token -> CustomerGuid
    private final Map<String, String> emailLinks = new HashMap<>();      // link code -> CustomerGuid
    private final Map<String, Integer> redeemed = new HashMap<>();       // CustomerGuid/ContentId -> count
    private final Map<String, Integer> views = new HashMap<>();          // ContentId/ActorGuid -> count
    private final Map<String, Order> orders = new HashMap<>();
    private final Random random = new Random();

    /** Fresh state from seed.json. */
    public Backend() {
        try (InputStream in = Backend.class.getResourceAsStream("seed.json")) {
            seed = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        } catch (IOException e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
    }

    /** Decides a payment: a billing service, so the stand-in declines. Only a test subclass pays. */
    protected boolean paymentAccepted() {
        return false;
    }

    /** Runs before each request is answered, on the stand-in's thread: a test holds an answer back here, or fails it by throwing (500). */
    protected void beforeAnswer(String method, String path) {
    }

    /** Starts the server the first time; every later call swaps in the given state. */
    public static synchronized void serve(Backend state) {
        current = state;
        if (server != null) {
            return;
        }
        try {
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = Security.getProvider("Conscrypt") != null
                    ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", ex -> current.handle(ex));
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "standin");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in cannot start on port 443 of api.example's address (stubs/hosts)", e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        serve(new Backend());
        System.out.println("standin: https://127.0.0.1:443 for api.example, api.service.example, admin.example, "
                + "admin.vendor.example, monitor.vendor.example, pay.backend-host.example (seed: standin/seed.json)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- transport

    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        String location;

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    static final class Halt extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final Res res;

        Halt(Res res) {
            super(null, null, false, false);
            this.res = res;
        }
    }

    static final class Req {
        String method, path, host, token, body;
        Map<String, String> query = new HashMap<>();
        List<String> params = new ArrayList<>();

        JsonObject json() {
            try {
                return JsonParser.parseString(body).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        String str(JsonObject o, String key) {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req();
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            req.host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            req.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            req.body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            parseForm(ex.getRequestURI().getRawQuery(), req.query);
            beforeAnswer(req.method, req.path);
            synchronized (this) {
                res = route(req);
            }
        } catch (Halt h) {
            res = h.res;
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = json(500, map("Message", "An error has occurred."));
        }
        System.out.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host")
                + ex.getRequestURI() + " -> " + res.code);
        if (res.location != null) {
            ex.getResponseHeaders().set("Location", res.location);
        }
        if (res.type != null) {
            ex.getResponseHeaders().set("Content-Type", res.type);
        }
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
        }
        return m;
    }

    static Res json(int code, Object body) {
        return new Res(code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Res json(Object body) {
        return json(200, body);
    }

    static Res html(int code, String title, String bodyHtml, Charset cs) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"" + cs.name() + "\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title></head><body style=\"font-family:sans-serif\">" + bodyHtml + "</body></html>";
        return new Res(code, "text/html; charset=" + cs.name(), page.getBytes(cs));
    }

    static Res html(int code, String title, String bodyHtml) {
        return html(code, title, bodyHtml, StandardCharsets.UTF_8);
    }

    static Res redirect(String url) {
        Res r = new Res(303, "text/plain", new byte[0]);
        r.location = url;
        return r;
    }

    static Halt halt(Res res) {
        return new Halt(res);
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        return f.format(new Date());
    }

    // ---------------------------------------------------------------- routing

    private Res route(Req req) {
        String p = req.path;
        String m = req.method;
        if (p.equals("/token") && m.equals("POST")) {
            return token(req);
        }
        if (p.equals("/api/v2/Users/RegisterCustomer") && m.equals("POST")) {
            return register(req);
        }
        if (p.startsWith("/api/v1/IR/") || p.startsWith("/api/v1/User/")) {
            List<String> seg = new ArrayList<>(Arrays.asList(p.substring(p.startsWith("/api/v1/IR/") ? 11 : 13).split("/", -1)));
            String name = seg.remove(0);
            int device = seg.indexOf("ANDROID");
            req.params = new ArrayList<>(device < 0 ? seg : seg.subList(0, device));
            if (req.params.size() >= 2 && req.params.get(0).equals("YOUR_COMPANY_SECRET")) {
                req.params = new ArrayList<>(req.params.subList(2, req.params.size()));
            }
            Res r = p.startsWith("/api/v1/IR/") ? catalogue(m + " " + name, req) : user(m + " " + name, req);
            if (r != null) {
                return r;
            }
        }
        if (p.equals("/api/apps/Version") && m.equals("GET")) {
            return version();
        }
        if (p.startsWith("/IRInfo/") && m.equals("GET") && seed.pages.containsKey(p.substring(8))) {
            String page = seed.pages.get(p.substring(8));
            return new Res(200, "text/html; charset=ISO-8859-1", page.getBytes(StandardCharsets.ISO_8859_1));
        }
        if (p.startsWith("/dibs/")) {
            Res r = dibs(m + " " + p.substring(6), req);
            if (r != null) {
                return r;
            }
        }
        if (p.startsWith("/img/") && p.endsWith(".png") && m.equals("GET")) {
            return png(p);
        }
        return json(404, map("Message", "No HTTP resource was found that matches the request URI."));
    }

    private String param(Req req, int i) {
        if (req.params.size() <= i) {
            throw halt(json(400, map("Message", "The request is invalid.")));
        }
        return req.params.get(i);
    }

    /** The customer the bearer token names, or null for a guest or an unknown token. */
    private Customer optionalCustomer(Req req) {
        String guid = tokens.get(req.token);
        return guid == null ? null : customerByGuid(guid);
    }

    private Customer customer(Req req) {
        Customer c = optionalCustomer(req);
        if (c == null) {
            throw halt(json(401, map("Message", "Authorization has been denied for this request.")));
        }
        return c;
    }

    // ---------------------------------------------------------------- account

    private Res token(Req req) {
        Map<String, String> form = new HashMap<>();
        parseForm(req.body, form);
        if (!"password".equals(form.get("grant_type"))) {
            return json(400, map("error", "unsupported_grant_type"));
        }
        Customer c = customerByEmail(form.getOrDefault("username", ""));
        if (c == null || !c.password.equals(form.getOrDefault("password", ""))) {
            return json(400, map("error", "invalid_grant", "error_description", "Användarnamnet eller lösenordet är felaktigt."));
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, c.customerGuid);
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        long issued = System.currentTimeMillis();
        Map<String, Object> body = map("access_token", token, "token_type", "bearer", "expires_in", 1209599,
                "userName", c.email, "CustomerGuid", c.customerGuid,
                "IsEmailVerified", String.valueOf(c.isEmailVerified),
                // A customer with no mobile number on file has nothing to verify.
                "IsMobileVerified", String.valueOf(c.isMobileVerified || c.mobile.isEmpty()));
        body.putAll(seed.texts);
        body.put(".issued", f.format(new Date(issued)));
        body.put(".expires", f.format(new Date(issued + 1209599000L)));
        return json(body);
    }

    private Res register(Req req) {
        JsonObject o = req.json();
        String email = req.str(o, "email").trim().toLowerCase(Locale.ROOT);
        String password = req.str(o, "password");
        if (email.isEmpty() || password.isEmpty()) {
            return json(List.of(map("Status", 1, "StatusText", "Email and password are required")));
        }
        if (customerByEmail(email) != null) {
            return json(List.of(map("Status", 1, "StatusText", "Email already registered")));
        }
        Customer c = new Customer();
        c.customerGuid = UUID.randomUUID().toString();
        c.email = email;
        c.password = password;
        c.mobile = req.str(o, "phoneno").trim();
        c.hasPushNotifications = true;
        seed.customers.add(c);
        sendVerificationMail(c);
        return json(List.of(map("Status", 0, "StatusText", "Registered successfully")));
    }

    private Res user(String call, Req req) {
        switch (call) {
            case "GET LoadUserSetting":
                return json(List.of(userSettings(customer(req))));
            case "GET UpdateUserSetting": {
                Customer c = customer(req);
                c.hasPushNotifications = Boolean.parseBoolean(param(req, 0));
                c.hasPlatformServices = Boolean.parseBoolean(param(req, 1));
                return json(List.of(userSettings(c)));
            }
            case "POST EmailToVerify": {
                Customer c = customerByEmail(param(req, 0));
                if (c == null) {
                    c = optionalCustomer(req);
                }
                return json(List.of(map("IsEmailVerified", c != null && c.isEmailVerified)));
            }
            case "POST SendEmailAgain": {
                Customer c = optionalCustomer(req);
                if (c == null) {
                    c = customerByEmail(param(req, 0));
                }
                if (c == null) {
                    return json(List.of(map("Status", 1, "StatusText", "Unknown email")));
                }
                sendVerificationMail(c);
                return json(List.of(map("Status", 0, "StatusText", "Email sent")));
            }
            case "GET ConfirmEmail": {
                Customer c = customerByGuid(emailLinks.getOrDefault(req.query.getOrDefault("code", ""), ""));
                if (c == null) {
                    return html(404, "E-post", "<p>Länken är ogiltig.</p>");
                }
                c.isEmailVerified = true;
                return html(200, "E-post", "<p>Din e-post " + esc(c.email) + " har verifierats.</p>");
            }
            case "POST ForgotPassword": {
                Customer c = customerByEmail(param(req, 0));
                if (c == null) {
                    return json(List.of(map("Status", 1, "StatusText", "Unknown email")));
                }
                c.password = UUID.randomUUID().toString().substring(0, 8);
                send("MAIL to:" + c.email + " subject:Nytt lösenord body:Ditt nya lösenord är " + c.password);
                return json(List.of(map("Status", 0, "StatusText", "New password sent")));
            }
            case "POST UpdateMobileNo": {
                Customer c = customer(req);
                c.mobile = param(req, 0);
                c.isMobileVerified = false;
                sendSmsCode(c);
                return json(List.of(map("Status", 0, "StatusText", "SMS sent")));
            }
            case "POST VerifyMobileCode": {
                Customer c = customer(req);
                if (c.smsCode == null || !c.smsCode.equals(param(req, 0))) {
                    return json(List.of(map("Status", 1, "StatusText", "Invalid code")));
                }
                c.smsCode = null;
                c.isMobileVerified = true;
                return json(List.of(map("Status", 0, "StatusText", "Mobile verified")));
            }
            case "POST SendSMSAgain": {
                Customer c = customer(req);
                if (c.mobile.isEmpty()) {
                    return json(List.of(map("Status", 1, "StatusText", "No mobile number")));
                }
                sendSmsCode(c);
                return json(List.of(map("Status", 0, "StatusText", "SMS sent")));
            }
            case "POST UpdatePassword2": {
                Customer c = customer(req);
                JsonObject o = req.json();
                String newPassword = req.str(o, "newPassword");
                if (!c.password.equals(req.str(o, "oldPassword")) || newPassword.isEmpty()) {
                    return json(List.of(map("Status", 1, "StatusText", "Wrong password")));
                }
                c.password = newPassword;
                return json(List.of(map("Status", 0, "StatusText", "Password updated Successfully")));
            }
            case "POST UpdateEmail2": {
                Customer c = customer(req);
                JsonObject o = req.json();
                String email = req.str(o, "email").trim().toLowerCase(Locale.ROOT);
                if (!c.password.equals(req.str(o, "password"))) {
                    return json(List.of(map("Status", 1, "StatusText", "Wrong password")));
                }
                Customer other = customerByEmail(email);
                if (email.isEmpty() || (other != null && other != c)) {
                    return json(List.of(map("Status", 2, "StatusText", "Email already exists")));
                }
                c.email = email;
                c.isEmailVerified = false;
                sendVerificationMail(c);
                return json(List.of(map("Status", 0, "StatusText", "Email updated Successfully")));
            }
            default:
                return null;
        }
    }

    private Map<String, Object> userSettings(Customer c) {
        return map("CustomerGuid", c.customerGuid, "Name", c.email, "HasPushNotifications", c.hasPushNotifications,
                "HasPlatformServices", c.hasPlatformServices, "PrivacyPolicyURL", seed.settings.get("WebLink"),
                "TermsOfUse", seed.settings.get("WebLink"), "FacebookURL", seed.settings.get("FacebookLink"),
                "CompanyURL", seed.settings.get("WebLink"));
    }

    private void sendVerificationMail(Customer c) {
        String code = UUID.randomUUID().toString();
        emailLinks.put(code, c.customerGuid);
        send("MAIL to:" + c.email + " subject:Aktivera ditt konto body:Klicka på länken för att verifiera din e-post: "
                + API_HOST + "/api/v1/User/ConfirmEmail?code=" + code);
    }

    private void sendSmsCode(Customer c) {
        c.smsCode = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        send("SMS to:" + c.mobile + " code:" + c.smsCode);
    }

    private void send(String message) {
        outbox.add(message);
        System.out.println("standin outbox: " + message);
    }

    private Res version() {
        switch (versionMode) {
            case 2:
                return json(map("Mode", 2, "Header", "NY VERSION", "Message", "En ny version av appen finns. Uppdatera gärna.",
                        "Button1", "Fortsätt", "Button1Action", "CloseDialog", "Button1Link", "",
                        "Button2", "Uppdatera", "Button2Action", "Link", "Button2Link", seed.settings.get("WebLink")));
            case 3:
                return json(map("Mode", 3, "Header", "UPPDATERING KRÄVS", "Message", "Den här versionen stöds inte längre. Uppdatera appen.",
                        "Button1", "Stäng", "Button1Action", "CloseDialog", "Button1Link", "",
                        "Button2", "", "Button2Action", "", "Button2Link", ""));
            default:
                return json(map("Mode", 1, "Header", "", "Message", "", "Button1", "", "Button1Action", "", "Button1Link", "",
                        "Button2", "", "Button2Action", "", "Button2Link", ""));
        }
    }

    // ---------------------------------------------------------------- catalogue and booklets

    private Res catalogue(String call, Req req) {
        switch (call) {
            case "GET LoadCities": {
                List<Object> out = new ArrayList<>();
                for (City city : seed.cities) {
                    out.add(map("CityGuid", city.cityGuid, "Name", city.name));
                }
                return json(out);
            }
            case "GET LoadAreas": {
                City city = cityOf(param(req, 0));
                return json(map("Areas", city == null ? List.of() : city.areas));
            }
            case "GET LoadCategories": {
                City city = cityOf(param(req, 0));
                return json(map("Categories", city == null ? List.of() : city.categories));
            }
            case "GET GetSettings":
                return json(List.of(map("Key", 1, "Value", seed.settings.get("Timer")),
                        map("Key", 201, "Value", seed.settings.get("FacebookLink")),
                        map("Key", 202, "Value", seed.settings.get("WebLink"))));
            case "GET GetAllActors":
                return json(map("Actors", actors(req, param(req, 1), param(req, 2), a -> true, s -> true, null)));
            case "GET GetActorsByCategoryId": {
                String category = param(req, 0);
                return json(map("Actors", actors(req, param(req, 2), param(req, 3), a -> a.categoryGuid.equals(category), s -> true, null)));
            }
            case "GET GetActorsByArea": {
                String area = param(req, 0);
                City city = seed.cities.stream().filter(c -> c.areas.stream().anyMatch(a -> a.areaGuid.equals(area))).findFirst().orElse(null);
                return json(map("Actors", actors(req, param(req, 1), city == null ? "" : city.cityGuid, a -> true, s -> s.areaGuid.equals(area), null)));
            }
            case "GET GetNearByActors": {
                double[] here = {Double.parseDouble(param(req, 3)), Double.parseDouble(param(req, 4))};
                List<Map<String, Object>> found = actors(req, param(req, 1), param(req, 2), a -> true, s -> true, here);
                found.sort(Comparator.comparingDouble(a -> distance(here, (double) a.get("Latitude"), (double) a.get("Longitude"))));
                return json(map("Actors", found.subList(0, Math.min(10, found.size()))));
            }
            case "POST SearchActorsPost": {
                String q = req.str(req.json(), "identifier").trim().toLowerCase(Locale.ROOT);
                return json(map("Actors", actors(req, param(req, 1), param(req, 2),
                        a -> !q.isEmpty() && (a.name.toLowerCase(Locale.ROOT).contains(q)
                                || a.stores.stream().anyMatch(s -> s.name.toLowerCase(Locale.ROOT).contains(q))), s -> true, null)));
            }
            case "GET AddOfferToViewed": {
                views.merge(param(req, 0) + "/" + param(req, 1), 1, Integer::sum);
                return json(List.of(map("Status", 0, "StatusText", "Success")));
            }
            case "GET GetCustomerBooklet": {
                Customer c = optionalCustomer(req);
                List<Object> out = new ArrayList<>();
                for (City city : seed.cities) {
                    List<Map<String, Object>> booklets = new ArrayList<>();
                    for (Booklet b : seed.booklets) {
                        if (b.cityGuid.equals(city.cityGuid)) {
                            booklets.add(bookletJson(b, c));
                        }
                    }
                    // The customer's own booklets first: the city picker takes a city's first one.
                    booklets.sort(Comparator.comparingInt(b -> -(int) b.get("Count")));
                    out.add(map("CityGuid", city.cityGuid, "Name", city.name, "Address", "", "Latitude", city.latitude,
                            "Longitude", city.longitude, "Booklets", booklets));
                }
                return json(map("CustomerBooklets", out));
            }
            case "GET GetAllBookletWithCity": {
                Customer c = optionalCustomer(req);
                List<Object> out = new ArrayList<>();
                for (Booklet b : seed.booklets) {
                    if (b.cityGuid.equals(param(req, 0))) {
                        out.add(bookletJson(b, c));
                    }
                }
                return json(map("Data", out));
            }
            case "GET GetAssociations": {
                ValueCode code = valueCode(param(req, 0));
                return json(map("Data", code == null ? List.of() : organizations(booklet(code.bookletGuid))));
            }
            case "GET AddCustomerBooklet": {
                Customer c = customer(req);
                ValueCode code = valueCode(param(req, 0));
                if (code == null) {
                    return json(map("StatusText", "Invalid code", "Booklets", List.of()));
                }
                if (code.used) {
                    return json(map("StatusText", "Code already used", "Booklets", List.of()));
                }
                code.used = true;
                Booklet b = booklet(code.bookletGuid);
                addBooklet(c, b, "VC-" + code.code, 0, false);
                return json(map("StatusText", "Booklet added", "Booklets", List.of(bookletJson(b, c))));
            }
            case "GET GetRedeemHistory":
                return json(map("Purchases", customer(req).purchases));
            case "GET CustomerContentRedeem": {
                Customer c = customer(req);
                Offer offer = null;
                for (Actor a : seed.actors) {
                    for (Offer o : a.contents) {
                        if (o.contentId.equals(param(req, 0))) {
                            offer = o;
                        }
                    }
                }
                if (offer == null) {
                    return json(map("StatusText", "Offer not found", "Data", ""));
                }
                if (c.booklets.getOrDefault(offer.bookletGuid, 0) <= 0) {
                    return json(map("StatusText", "Du har inte häftet för detta erbjudande", "Data", ""));
                }
                if (remaining(c, offer) <= 0) {
                    return json(map("StatusText", "Erbjudandet är redan inlöst", "Data", ""));
                }
                redeemed.merge(c.customerGuid + "/" + offer.contentId, 1, Integer::sum);
                return json(map("StatusText", "Success", "Data", now(), "ValueCodeStringText", offer.valueCodeStringText,
                        "MaxNoOfRedeems", remaining(c, offer)));
            }
            default:
                return null;
        }
    }

    /**
     * Actors with an offer in the booklet (or, when the booklet is unknown or of another city, in any
     * booklet of the city), each with its matching stores and offers.
     */
    private List<Map<String, Object>> actors(Req req, String bookletGuid, String cityGuid, Predicate<Actor> actorOk,
                                             Predicate<Store> storeOk, double[] here) {
        Customer c = optionalCustomer(req);
        Booklet given = booklet(bookletGuid);
        City city = cityOf(cityGuid);
        List<Map<String, Object>> out = new ArrayList<>();
        if (city == null) {
            return out;
        }
        String cityGuidFinal = city.cityGuid;
        Predicate<Offer> offerOk = given != null && given.cityGuid.equals(cityGuidFinal)
                ? o -> o.bookletGuid.equals(given.bookletGuid)
                : o -> booklet(o.bookletGuid) != null && booklet(o.bookletGuid).cityGuid.equals(cityGuidFinal);
        for (Actor a : seed.actors) {
            List<Object> contents = new ArrayList<>();
            for (Offer o : a.contents) {
                if (offerOk.test(o)) {
                    contents.add(offerJson(o, a, c));
                }
            }
            List<Store> stores = new ArrayList<>();
            for (Store s : a.stores) {
                if (city.areas.stream().anyMatch(ar -> ar.areaGuid.equals(s.areaGuid)) && storeOk.test(s)) {
                    stores.add(s);
                }
            }
            if (contents.isEmpty() || stores.isEmpty() || !actorOk.test(a)) {
                continue;
            }
            if (here != null) {
                stores.sort(Comparator.comparingDouble(s -> distance(here, s.latitude, s.longitude)));
            }
            String icon = API_HOST + "/img/" + a.actorGuid + ".png";
            List<Object> storeJson = new ArrayList<>();
            for (Store s : stores) {
                // The link comes as the CMS's HTML, "<div>host</div>", which the app's HelperClass.urlFixer turns into a link.
                storeJson.add(map("Name", s.name, "Address", s.address, "Phone", s.phone, "CityName", city.name,
                        "LinkUrl", s.linkUrl.isEmpty() ? "" : "<div>" + s.linkUrl.replaceFirst("^https?://", "") + "</div>", "Latitude", s.latitude, "Longitude", s.longitude,
                        "Actors", List.of(map("ActorGuid", a.actorGuid, "Name", a.name, "Icon", icon)), "Contents", contents));
            }
            out.add(map("ActorGuid", a.actorGuid, "Name", a.name, "Icon", icon, "Latitude", stores.get(0).latitude,
                    "Longitude", stores.get(0).longitude, "Stores", storeJson));
        }
        return out;
    }

    private Map<String, Object> offerJson(Offer o, Actor a, Customer c) {
        Category cat = null;
        for (City city : seed.cities) {
            for (Category k : city.categories) {
                if (k.contentCategoryGuid.equals(a.categoryGuid)) {
                    cat = k;
                }
            }
        }
        return map("ContentId", o.contentId, "Name", o.name, "Text", o.text, "Description", o.description,
                "MaxNoOfRedeems", c == null ? o.maxNoOfRedeems : remaining(c, o), "Bild", "",
                "ValueCodeStringText", o.valueCodeStringText, "ValueCodeStaticStringText", o.valueCodeStaticStringText,
                "ContentCategory", cat == null ? List.of() : List.of(map("ContentCategoryGuid", cat.contentCategoryGuid, "Name", cat.name)));
    }

    private int remaining(Customer c, Offer o) {
        return Math.max(0, o.maxNoOfRedeems - redeemed.getOrDefault(c.customerGuid + "/" + o.contentId, 0));
    }

    private Map<String, Object> bookletJson(Booklet b, Customer c) {
        return map("BookletGuid", b.bookletGuid, "Name", b.name, "ExpirationDateTime", b.expirationDateTime,
                "CityGuid", b.cityGuid, "CityName", cityOf(b.cityGuid).name, "Price", b.price,
                "Count", c == null ? 0 : c.booklets.getOrDefault(b.bookletGuid, 0), "Organization", organizations(b));
    }

    private List<Object> organizations(Booklet b) {
        List<Object> out = new ArrayList<>();
        for (Org o : b.organization) {
            out.add(map("OrganizationGuid", o.organizationGuid, "Name", o.name, "BookletGuid", b.bookletGuid));
        }
        return out;
    }

    /** Gives the customer one more of the booklet and a receipt for it. */
    private void addBooklet(Customer c, Booklet b, String transactionId, double fee, boolean hasFee) {
        c.booklets.merge(b.bookletGuid, 1, Integer::sum);
        c.purchases.add(map("CustomerName", c.email, "BookletName", b.name, "Price", b.price, "TransactionId", transactionId,
                "Validity", b.expirationDateTime, "CityName", cityOf(b.cityGuid).name, "OrigionNo", seed.seller.get("OrigionNo"),
                "MomsRegNo", seed.seller.get("MomsRegNo"), "Serviceavgift", String.valueOf((int) fee),
                "HasServiceavgift", hasFee, "AcceptedBooklets", "1"));
    }

    static double distance(double[] here, double lat, double lng) {
        double dLat = Math.toRadians(lat - here[0]);
        double dLng = Math.toRadians(lng - here[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(here[0])) * Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(h));
    }

    private Res png(String path) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Res(200, "image/png", out.toByteArray());
    }

    // ---------------------------------------------------------------- payment pages

    static final class Order {
        String orderId, bookletGuid, customerGuid, associationId;
        boolean paid;
    }

    private Res dibs(String call, Req req) {
        switch (call) {
            case "GET initialize": {
                Booklet b = booklet(req.query.getOrDefault("bookletId", ""));
                Customer c = customerByGuid(req.query.getOrDefault("customerId", ""));
                if (b == null || c == null) {
                    return html(404, "Betalning", "<p>Okänt häfte eller kund.</p><p><a href=\"" + PAY + "/dibs/Cancel\">Avbryt</a></p>");
                }
                Order o = new Order();
                o.orderId = UUID.randomUUID().toString();
                o.bookletGuid = b.bookletGuid;
                o.customerGuid = c.customerGuid;
                o.associationId = req.query.getOrDefault("associationId", NO_GUID);
                orders.put(o.orderId, o);
                return html(200, "Betalning", "<h2>" + esc(b.name) + "</h2>" + orderLines(o)
                        + "<form method=\"post\" action=\"" + PAY + "/dibs/pay\"><input type=\"hidden\" name=\"orderId\" value=\""
                        + o.orderId + "\"><button type=\"submit\">Betala</button></form>"
                        + "<p><a href=\"" + PAY + "/dibs/Cancel\">Avbryt</a></p>");
            }
            case "POST pay": {
                Map<String, String> form = new HashMap<>();
                parseForm(req.body, form);
                Order o = orders.get(form.getOrDefault("orderId", ""));
                if (o == null) {
                    return html(404, "Betalning", "<p>Okänd order.</p><p><a href=\"" + PAY + "/dibs/Cancel\">Avbryt</a></p>");
                }
                if (!paymentAccepted()) {
                    return redirect(PAY + "/dibs/declined?orderId=" + o.orderId);
                }
                if (!o.paid) {
                    o.paid = true;
                    addBooklet(customerByGuid(o.customerGuid), booklet(o.bookletGuid), o.orderId,
                            Double.parseDouble(seed.seller.get("Serviceavgift")), true);
                }
                return redirect(PAY + "/dibs/receipt?orderId=" + o.orderId);
            }
            case "GET declined": {
                Order o = orders.get(req.query.getOrDefault("orderId", ""));
                String retry = o == null ? "" : "<p><a href=\"" + PAY + "/dibs/initialize?bookletId=" + o.bookletGuid + "&customerId="
                        + o.customerGuid + "&associationId=" + o.associationId + "\">Försök igen</a></p>";
                return html(200, "Betalning", "<h2>Betalningen godkändes inte</h2><p>Ingen betalning har gjorts.</p>" + retry
                        + "<p><a href=\"" + PAY + "/dibs/Cancel\">Avbryt</a></p>");
            }
            case "GET receipt":
            case "GET VerifyOrder": {
                Order o = paidOrder(req);
                String next = call.equals("GET receipt")
                        ? "<p><a href=\"" + PAY + "/dibs/VerifyOrder?orderId=" + o.orderId + "\">Fortsätt</a></p>" : "";
                return html(200, "Kvitto", "<h2>Tack för ditt köp!</h2>" + orderLines(o)
                        + "<p><a href=\"" + PAY + "/dibs/Pdf?orderId=" + o.orderId + "\">Ladda ner kvitto (PDF)</a></p>" + next);
            }
            case "GET Pdf":
                return pdf(paidOrder(req));
            case "GET Cancel":
                return html(200, "Betalning", "<p>Köpet avbröts.</p>");
            default:
                return null;
        }
    }

    private Order paidOrder(Req req) {
        Order o = orders.get(req.query.getOrDefault("orderId", ""));
        if (o == null || !o.paid) {
            throw halt(html(404, "Kvitto", "<p>Ingen betald order.</p>"));
        }
        return o;
    }

    private String orderLines(Order o) {
        StringBuilder sb = new StringBuilder();
        for (String line : receiptLines(o)) {
            sb.append("<p>").append(esc(line)).append("</p>");
        }
        return sb.toString();
    }

    private List<String> receiptLines(Order o) {
        Booklet b = booklet(o.bookletGuid);
        String org = "-";
        for (Org g : b.organization) {
            if (g.organizationGuid.equals(o.associationId) && !g.organizationGuid.equals(NO_GUID)) {
                org = g.name;
            }
        }
        return List.of("Häfte: " + b.name, "Stad: " + cityOf(b.cityGuid).name, "Förening: " + org,
                "Pris: " + (int) b.price + " kr", "Serviceavgift: " + seed.seller.get("Serviceavgift") + " kr",
                "Giltig t.o.m. " + b.expirationDateTime.substring(0, 10), "Order: " + o.orderId,
                "Kund: " + customerByGuid(o.customerGuid).email);
    }

    /** A one-page PDF receipt (PDF 1.4, Helvetica, WinAnsi text). */
    private Res pdf(Order o) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 16 TL 50 790 Td (Kvitto) Tj T*");
        for (String line : receiptLines(o)) {
            text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        }
        text.append(" ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", off));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // ISO-8859-1 keeps one byte per char, so the offsets above are byte offsets.
        return new Res(200, "application/pdf", pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---------------------------------------------------------------- seed look-ups

    private Customer customerByEmail(String email) {
        for (Customer c : seed.customers) {
            if (c.email.equalsIgnoreCase(email.trim())) {
                return c;
            }
        }
        return null;
    }

    private Customer customerByGuid(String guid) {
        for (Customer c : seed.customers) {
            if (c.customerGuid.equals(guid)) {
                return c;
            }
        }
        return null;
    }

    private Booklet booklet(String guid) {
        for (Booklet b : seed.booklets) {
            if (b.bookletGuid.equals(guid)) {
                return b;
            }
        }
        return null;
    }

    /** The city named by a city GUID. */
    private City cityOf(String guid) {
        for (City c : seed.cities) {
            if (c.cityGuid.equals(guid)) {
                return c;
            }
        }
        return null;
    }

    private ValueCode valueCode(String code) {
        for (ValueCode v : seed.valueCodes) {
            if (v.code.equalsIgnoreCase(code.trim())) {
                return v;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- seed model (PascalCase keys)

    static final class Seed {
        Map<String, String> settings, seller, texts, pages;
        List<City> cities;
        List<Booklet> booklets;
        List<Actor> actors;
        List<ValueCode> valueCodes;
        List<Customer> customers;
    }

    static final class City {
        String cityGuid, name;
        double latitude, longitude;
        List<Area> areas;
        List<Category> categories;
    }

    static final class Area {
        String areaGuid, name;
    }

    static final class Category {
        String contentCategoryGuid, name, identifier, description, bild;
        int sortOrder;
        boolean orderable;
    }

    static final class Org {
        String organizationGuid, name;
    }

    static final class Booklet {
        String bookletGuid, name, cityGuid, expirationDateTime;
        double price;
        List<Org> organization;
    }

    static final class Actor {
        String actorGuid, name, categoryGuid;
        List<Store> stores;
        List<Offer> contents;
    }

    static final class Store {
        String name, address, phone, linkUrl, areaGuid;
        double latitude, longitude;
    }

    static final class Offer {
        String contentId, bookletGuid, name, text, description, valueCodeStringText, valueCodeStaticStringText;
        int maxNoOfRedeems;
    }

    static final class ValueCode {
        String code, bookletGuid;
        boolean used;
    }

    static final class Customer {
        String customerGuid, email, password, mobile = "", smsCode;
        boolean isEmailVerified, isMobileVerified, hasPushNotifications, hasPlatformServices;
        Map<String, Integer> booklets = new LinkedHashMap<>();
        List<Map<String, Object>> purchases = new ArrayList<>();
    }
}
