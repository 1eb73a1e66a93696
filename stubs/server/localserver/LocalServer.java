/*
 * Runs one HTTPS server per JVM whose handler routes by path: /img/ gets a generated solid PNG,
 * /fotos/ gets an uploaded photo, a few fixed paths get HTML pages, and any other path goes to a
 * JSON service chosen by its last segment. Each page and service runs under one lock over
 * in-memory lists that reset reloads from the seed JSON file, while new ids come from a counter
 * that reset leaves running. Tests read back what was sent through received and photo, and use
 * busy to tell when requests have ended. setAvailable(false) makes each request get 503, a service
 * that throws gets 500 with an ERROR object, and an unknown service gets 404.
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not product code: a small local replacement for the app's servers, which can't be had
 * here. One HTTPS server on 127.0.0.1:443 answers for all of the app's host names
 * (rewards-api.example, club-backend.example, notifs-app.example, contest-server.example,
 * progress-api.example); the build points those names at this machine with a JVM hosts file and
 * makes a certificate for them (stubs/server/setup.sh). It does the real work over the seed data
 * in stubs/server/seed.json: registration and login, invoices that feed progress and ranking,
 * notifications, points of sale and their promotions, reports and photos, places and check-ins.
 * Everything sent is kept in memory for the life of the JVM. Images are plain placeholder PNGs.
 */
public class LocalServer {

    private static LocalServer instance;

    private final Object lock = new Object();
    private JSONObject seed;
    private List<JSONObject> companies, users, contests, invoices, notifications, rfPdvs, rtPdvs,
            places, checkIns, promoReports, reports, noImplementadas, errors;
    private JSONObject rfPromos;
    private JSONArray rtPromos;
    private JSONObject listas;
    private final Map<String, byte[]> photos = new HashMap<>();
    private int nextId = 1000;
    private volatile boolean available = true;
    private final AtomicInteger busy = new AtomicInteger();

    /** Starts the server once per JVM (or class loader) and returns it. */
    public static synchronized LocalServer start() {
        if (instance == null) {
            instance = new LocalServer();
            instance.reset();
            try {
                instance.listen();
            } catch (BindException e) {
                // Another copy of this class (another Robolectric sandbox) already serves the port.
            } catch (Exception e) {
                throw new IllegalStateException("Local server could not start", e);
            }
        }
        return instance;
    }

    /** Forgets everything sent so far and goes back to the seed data. */
    public void reset() {
        available = true;
        synchronized (lock) {
            try {
                String path = System.getProperty("localserver.seed", "stubs/server/seed.json");
                seed = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
                companies = list(seed.getJSONArray("companies"));
                users = list(seed.getJSONArray("users"));
                contests = list(seed.getJSONArray("contests"));
                invoices = list(seed.getJSONArray("invoices"));
                notifications = list(seed.getJSONArray("notifications"));
                rfPromos = seed.getJSONObject("rf").getJSONObject("promos");
                rfPdvs = list(seed.getJSONObject("rf").getJSONArray("pdvs"));
                rtPromos = seed.getJSONObject("rt").getJSONArray("promos");
                listas = seed.getJSONObject("rt").getJSONObject("listas");
                rtPdvs = list(seed.getJSONObject("rt").getJSONArray("pdvs"));
                places = list(seed.getJSONArray("places"));
                for (int i = 0; i < notifications.size(); i++) notifications.get(i).put("ID", String.valueOf(i + 1));
                checkIns = new ArrayList<>();
                promoReports = new ArrayList<>();
                reports = new ArrayList<>();
                noImplementadas = new ArrayList<>();
                errors = new ArrayList<>();
                photos.clear();
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Seed data unreadable", e);
            }
        }
    }

    /** How many requests are being answered now. */
    public int busy() {
        return busy.get();
    }

    /** While unavailable, every request gets 503, as when the servers can't be reached. */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    private void listen() throws Exception {
        System.setProperty("java.awt.headless", "true");
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = Integer.getInteger("localserver.port", 443);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            busy.incrementAndGet();
            try {
                handle(exchange);
            } finally {
                busy.decrementAndGet();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int status = 200;
        try {
            if (!available) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/img/")) {
                body = placeholder(path.substring(5));
                type = "image/png";
            } else if (path.startsWith("/fotos/")) {
                synchronized (lock) {
                    body = photos.get(path.substring(7));
                }
                type = "image/jpeg";
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else if (isPage(path)) {
                synchronized (lock) {
                    body = page(path, params).getBytes(StandardCharsets.UTF_8);
                }
                type = "text/html; charset=utf-8";
            } else {
                Object reply;
                synchronized (lock) {
                    reply = answer(path.substring(path.lastIndexOf('/') + 1), params);
                }
                if (reply == null) {
                    status = 404;
                    reply = error("No existe el servicio " + path);
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = error(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    // ---- JSON services ----

    private Object answer(String service, Map<String, String> p) throws JSONException {
        switch (service) {
            case "login": return register(p);
            case "recoverUser": return recoverUser(p);
            case "recoverPassw": return recoverPin(p);
            case "saveToken": return saveToken(p);
            case "saveError": errors.add(new JSONObject().put("error", p.get("error"))); return ok();
            case "getFifcoCompany": return p.containsKey("contest") ? contestData(p.get("contest")) : companyData(p.get("user"));
            case "facturar": return facturar(p);
            case "getProgress": return progress(p.get("contest"), p.get("userId"));
            case "getRanking": return ranking(p.get("contest"), p.get("user"), p.get("search"));
            case "getNotifsHistory": return notifsHistory(p.get("company"));
            case "sendNotif2": return sendNotif(p);
            case "getRFPdvData": return rfPdvData(p);
            case "getRTPdvData": return rtPdvData(p);
            case "rtGetListasDesplegables":
            case "rtGetTiposNegocio": return new JSONObject().put("RESULT", listas);
            case "rtCreateNewPdv": return saveRtPdv(new JSONObject(p.get("InfoPDV")), p.get("UserId"), true);
            case "rtUpdatePdv": return saveRtPdv(new JSONObject(p.get("InfoPDV")), p.get("UserId"), false);
            case "rfUploadPhotos": return uploadReportPhoto("RF", p.get("idReporte"), p.get("foto"), p.get("thumbnail"), null);
            case "rtUploadFotos": return uploadReportPhoto("RT", p.get("idReporte"), p.get("photo"), p.get("thumbnail"), p.get("context"));
            case "saveRepoFotoPromo": return savePromoReport("RF", p);
            case "saveRepoPromoRT": return savePromoReport("RT", p);
            case "saveReporteFotografico": return saveReport(p);
            case "setPromoNoImplementada": return noImplementada(p);
            case "uploadPhoto": return uploadPhoto(p);
            case "savePlace": return savePlace(p);
            case "updatePlace": return updatePlace(p);
            case "getPlaces": return placesNear(p.get("company"), p.get("lat"), p.get("lon"));
            case "saveCheckIn": return saveCheckIn(p);
            case "getCheckIns": return checkInsOf(p.get("user"));
            default: return null;
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String email = trim(p.get("email"));
        if (trim(p.get("nombre")).isEmpty() || email.isEmpty() || trim(p.get("pin")).isEmpty()) {
            return error("Faltan datos para el registro.");
        }
        if (userByEmail(email) != null) return error("El correo " + email + " ya está registrado.");
        JSONObject company = null;
        for (JSONObject c : companies) {
            if (c.getString("NOMBRE").equalsIgnoreCase(trim(p.get("company")))) company = c;
        }
        if (company == null) return error("La compañía " + trim(p.get("company")) + " no participa en Fifco Club.");
        JSONObject user = new JSONObject().put("ID", newId()).put("NOMBRE", trim(p.get("nombre")))
                .put("CEDULA", trim(p.get("cedula"))).put("EMAIL", email).put("PIN", p.get("pin"))
                .put("COMPANY_ID", company.getString("ID")).put("FIFCO2", 0).put("RUTA", "")
                .put("ADMIN", false).put("TOKEN", p.get("tokenAndroid"));
        users.add(user);
        return new JSONObject().put("USER_ID", user.getString("ID")).put("COMPANY_ID", company.getString("ID"));
    }

    private JSONObject recoverUser(Map<String, String> p) throws JSONException {
        JSONObject user = userByEmail(trim(p.get("email")));
        if (user == null) return error("El correo " + trim(p.get("email")) + " no está registrado.");
        if (!user.getString("PIN").equals(p.get("pin"))) return error("El PIN es incorrecto.");
        return new JSONObject().put("USER_ID", user.getString("ID")).put("NOMBRE", user.getString("NOMBRE"))
                .put("EMAIL", user.getString("EMAIL")).put("CEDULA", user.optString("CEDULA"))
                .put("COMPANY", company(user.getString("COMPANY_ID")).getString("NOMBRE"))
                .put("COMPANY_ID", user.getString("COMPANY_ID")).put("FIFCO2", user.getInt("FIFCO2"))
                .put("RUTA", user.getString("RUTA"));
    }

    private JSONObject recoverPin(Map<String, String> p) throws JSONException {
        JSONObject user = userByEmail(trim(p.get("email")));
        if (user == null) return error("El correo " + trim(p.get("email")) + " no está registrado.");
        user.put("PIN_SENT", now());
        return new JSONObject().put("RESULT", "Le enviamos su PIN al correo " + user.getString("EMAIL") + ".");
    }

    private JSONObject saveToken(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("user"));
        if (user == null) return error("Usuario desconocido.");
        user.put("TOKEN", p.get("deviceId"));
        return ok();
    }

    // Company data for the home screens; a user the server doesn't know is sent out.
    private JSONObject companyData(String userId) throws JSONException {
        JSONObject user = user(userId);
        if (user == null) {
            return new JSONObject().put("ID", "").put("RUTA", "").put("PERMISOGALERIA", "NO")
                    .put("MENU_PRINCIPAL", new JSONArray()).put("USER_TYPE", "OUT");
        }
        JSONObject company = company(user.getString("COMPANY_ID"));
        JSONObject data = new JSONObject(company.toString());
        data.put("RUTA", user.getString("RUTA"));
        data.put("USER_TYPE", user.getBoolean("ADMIN") ? "ADMIN" : "USER");
        JSONArray menu = data.getJSONArray("MENU_PRINCIPAL");
        for (int i = 0; i < menu.length(); i++) {
            JSONArray secundario = menu.getJSONObject(i).optJSONArray("SECUNDARIO");
            for (int j = 0; secundario != null && j < secundario.length(); j++) {
                JSONObject entry = secundario.getJSONObject(j);
                if (entry.has("ELEMENTOS")) expand(entry.getJSONArray("ELEMENTOS"), menu);
                else secundario.put(j, expandOne(entry, menu));
            }
        }
        expand(data.getJSONArray("HOME"), menu);
        JSONArray summary = new JSONArray();
        for (JSONObject c : contests) {
            if (c.getString("COMPANY_ID").equals(company.getString("ID"))) {
                summary.put(new JSONObject().put("ID", c.getString("ID")).put("NOMBRE", c.getString("NOMBRE")));
            }
        }
        data.put("CONTESTS", summary);
        return data;
    }

    private void expand(JSONArray entries, JSONArray menu) throws JSONException {
        for (int i = 0; i < entries.length(); i++) entries.put(i, expandOne(entries.getJSONObject(i), menu));
    }

    // {"CONTEST": n} stands for contest n's data; {"MENU": tipo} for that main-menu entry, and a
    // link row that names a MENU also gets that entry's fields (a report opened from it reads them).
    private JSONObject expandOne(JSONObject entry, JSONArray menu) throws JSONException {
        if (entry.optInt("CONTEST", 0) != 0) {
            JSONObject contest = new JSONObject(contest(entry.getString("CONTEST")).toString());
            return contest.put("CONTEST", entry.getInt("CONTEST"));
        }
        if (entry.has("MENU")) {
            for (int i = 0; i < menu.length(); i++) {
                JSONObject item = menu.getJSONObject(i);
                if (!item.getString("TIPO").equals(entry.getString("MENU"))) continue;
                if (!entry.has("CONTEST")) return item;
                for (java.util.Iterator<String> keys = item.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!entry.has(key)) entry.put(key, item.get(key));
                }
            }
        }
        return entry;
    }

    private JSONObject contestData(String id) throws JSONException {
        JSONObject contest = contest(id);
        return contest == null ? error("El concurso " + id + " no existe.") : contest;
    }

    private JSONObject facturar(Map<String, String> p) throws JSONException {
        JSONObject contest = contest(p.get("contest"));
        JSONObject user = user(p.get("user"));
        String factura = trim(p.get("factura"));
        if (contest == null || user == null) return error("Concurso o usuario desconocido.");
        if (factura.isEmpty()) return error("Falta el número de factura.");
        long monto;
        try {
            monto = Math.round(Double.parseDouble(trim(p.get("monto")).replaceAll("[^0-9.]", "")));
        } catch (NumberFormatException e) {
            return error("El monto " + p.get("monto") + " no es válido.");
        }
        if (monto <= 0) return error("El monto debe ser mayor que cero.");
        for (JSONObject invoice : invoices) {
            if (invoice.getString("CONTEST").equals(contest.getString("ID")) && invoice.getString("FACTURA").equalsIgnoreCase(factura)) {
                return error("La factura " + factura + " ya fue registrada.");
            }
        }
        invoices.add(new JSONObject().put("CONTEST", contest.getString("ID")).put("USER", user.getString("ID"))
                .put("FACTURA", factura).put("MONTO", monto).put("FECHA", today()));
        return new JSONObject().put("RESULT", "OK").put("TOTAL", totalOf(contest.getString("ID"), user.getString("ID"), null, null));
    }

    private long totalOf(String contest, String user, String from, String to) throws JSONException {
        long total = 0;
        for (JSONObject invoice : invoices) {
            String date = invoice.getString("FECHA");
            if (invoice.getString("CONTEST").equals(contest) && invoice.getString("USER").equals(user)
                    && (from == null || date.compareTo(from) >= 0) && (to == null || date.compareTo(to) <= 0)) {
                total += invoice.getLong("MONTO");
            }
        }
        return total;
    }

    // Each goal's progress: the user's invoices within the goal's dates, in points when it has a divisor.
    private JSONObject progress(String contestId, String userId) throws JSONException {
        JSONObject contest = contest(contestId);
        if (contest == null) return error("El concurso " + contestId + " no existe.");
        JSONArray goals = new JSONArray();
        JSONArray defined = contest.getJSONArray("GOALS");
        for (int i = 0; i < defined.length(); i++) {
            JSONObject goal = defined.getJSONObject(i);
            long total = totalOf(contestId, userId, goal.getString("INICIO"), goal.getString("FINAL"));
            goals.put(new JSONObject().put("GOAL", goal.getString("ID")).put("TOTAL", total / goal.optLong("DIVISOR", 1)));
        }
        return new JSONObject().put("GOALS", goals);
    }

    private JSONObject ranking(String contestId, String userId, String search) throws JSONException {
        JSONObject contest = contest(contestId);
        if (contest == null) return error("El concurso " + contestId + " no existe.");
        Map<String, Long> totals = new LinkedHashMap<>();
        for (JSONObject invoice : invoices) {
            if (invoice.getString("CONTEST").equals(contestId)) {
                totals.merge(invoice.getString("USER"), invoice.getLong("MONTO"), Long::sum);
            }
        }
        List<Map.Entry<String, Long>> ordered = new ArrayList<>(totals.entrySet());
        ordered.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        DecimalFormat money = new DecimalFormat("₡#,##0", DecimalFormatSymbols.getInstance(Locale.US));
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ordered.size(); i++) {
            JSONObject user = user(ordered.get(i).getKey());
            if (search != null && !plain(user.getString("NOMBRE")).contains(plain(search))) continue;
            rows.put(new JSONObject().put("POSICION", i + 1).put("ID", user.getString("ID"))
                    .put("NOMBRE", user.getString("NOMBRE")).put("MONTO", money.format(ordered.get(i).getValue())));
        }
        return new JSONObject().put("RANKING", rows);
    }

    private JSONObject notifsHistory(String company) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = notifications.size() - 1; i >= 0; i--) {
            JSONObject n = notifications.get(i);
            if (n.getString("COMPANY").equals(company)) results.put(n);
        }
        return new JSONObject().put("RESULTS", results);
    }

    private JSONObject sendNotif(Map<String, String> p) throws JSONException {
        JSONObject user = user(p.get("user"));
        if (user == null || !user.getBoolean("ADMIN") || !user.getString("COMPANY_ID").equals(p.get("company"))) {
            return error("Solo un administrador de la compañía puede enviar notificaciones.");
        }
        if (trim(p.get("msg")).isEmpty()) return error("El mensaje está vacío.");
        String contest = p.get("contest");
        if (contest != null && (contest(contest) == null || !contest(contest).getString("COMPANY_ID").equals(p.get("company")))) {
            return error("El concurso " + contest + " no es de la compañía.");
        }
        JSONObject notif = new JSONObject().put("ID", String.valueOf(notifications.size() + 1)).put("COMPANY", p.get("company"))
                .put("FECHA", now()).put("TIPO", "TEXTO").put("CONTENIDO", p.get("msg"));
        if (contest != null) notif.put("CONTEST", contest);
        notifications.add(notif);
        int reached = 0;
        for (JSONObject u : users) if (u.getString("COMPANY_ID").equals(p.get("company"))) reached++;
        return new JSONObject().put("RESULT", "OK").put("ENVIADAS", reached);
    }

    // ---- Photo report (RF) ----

    private JSONObject rfPdvData(Map<String, String> p) throws JSONException {
        String tipo = String.valueOf(p.get("tipo"));
        switch (tipo) {
            case "GETPROMOS2":
                return rfPromos;
            case "FINDPDV": {
                JSONArray result = new JSONArray();
                for (JSONObject pdv : rfPdvs) if (matches(pdv.getString("ID"), pdv.getString("PDV"), p.get("search"))) result.put(rfPdv(pdv));
                return new JSONObject().put("RESULT", result);
            }
            case "GETPROMOS_PDV": {
                JSONObject pdv = find(rfPdvs, "ID", p.get("codigoPdv"));
                JSONObject user = user(p.get("user"));
                if (pdv == null || user == null) return error("PDV o usuario desconocido.");
                JSONObject reply = new JSONObject();
                for (String unit : new String[]{"CCR", "RYL", "ALIMENTOS", "VINOS"}) {
                    reply.put("RUTA_" + unit, pdv.getJSONObject("RUTAS").getJSONObject(unit));
                }
                return reply.put("PERMISOGALERIA", company(user.getString("COMPANY_ID")).getString("PERMISOGALERIA"));
            }
            case "OFFLINE_DATA": {
                JSONObject user = user(p.get("user"));
                if (user == null) return error("Usuario desconocido.");
                JSONArray result = new JSONArray();
                for (JSONObject pdv : rfPdvs) {
                    if (pdv.getJSONObject("RUTAS").toString().contains("\"" + user.getString("RUTA") + "\"")) result.put(rfPdv(pdv));
                }
                return new JSONObject().put("PDVS", result).put("FECHA", now());
            }
            default:
                return error("Tipo desconocido: " + tipo);
        }
    }

    // A point of sale as the RF screens read it; its promotions say whether they were reported.
    private JSONObject rfPdv(JSONObject pdv) throws JSONException {
        JSONObject promociones = new JSONObject();
        for (String unit : new String[]{"CCR", "RYL", "ALIMENTOS", "VINOS"}) {
            JSONArray ids = pdv.getJSONObject("PROMOS").getJSONArray(unit);
            JSONArray promos = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                promos.put(promoState(find(list(rfPromos.getJSONArray(unit)), "ID", ids.getString(i)), "RF", pdv.getString("ID")));
            }
            promociones.put(unit, promos);
        }
        return new JSONObject().put("ID", pdv.getInt("ID")).put("PDV", pdv.getString("PDV"))
                .put("ZONA", pdv.getString("ZONA")).put("CANAL", pdv.getString("CANAL")).put("PROMOCIONES", promociones);
    }

    private JSONObject promoState(JSONObject promo, String tipo, String pdv) throws JSONException {
        JSONObject state = new JSONObject(promo.toString());
        for (JSONObject r : promoReports) {
            if (r.getString("TIPO").equals(tipo) && r.getString("PDV").equals(pdv) && r.getString("PROMO").equals(promo.getString("ID"))) {
                state.put("IMPLEMENTADA", "1");
            }
        }
        for (JSONObject n : noImplementadas) {
            if (n.getString("PDV").equals(pdv) && n.getString("PROMO").equals(promo.getString("ID"))) state.put("NO_IMPLEMENTADA", "1");
        }
        return state;
    }

    private JSONObject savePromoReport(String tipo, Map<String, String> p) throws JSONException {
        if (user(p.get("idUser")) == null) return error("Usuario desconocido.");
        if (trim(p.get("idPromo")).isEmpty() || trim(p.get("idPdv")).isEmpty()) return error("Falta la promoción o el PDV.");
        JSONArray fotos = new JSONArray();
        String sent = trim(p.get("fotos"));
        if (!sent.isEmpty()) {
            JSONObject named = new JSONObject(sent);
            for (java.util.Iterator<String> keys = named.keys(); keys.hasNext(); ) fotos.put(named.getString(keys.next()));
        }
        if (p.containsKey("foto")) fotos.put(p.get("foto")).put(p.get("thumbnail"));
        JSONObject report = new JSONObject().put("ID", newId()).put("TIPO", tipo).put("USER", p.get("idUser"))
                .put("REPORTE", p.get("idReporte")).put("PROMO", p.get("idPromo")).put("PDV", p.get("idPdv"))
                .put("MANUAL", "1".equals(p.get("manual"))).put("FOTOS", fotos).put("FECHA", now());
        promoReports.add(report);
        return new JSONObject().put("ID", report.getString("ID"));
    }

    // A photo of a promotion report, of a cold equipment (RT "EQUIPO_FRIO") or on its own.
    private JSONObject uploadReportPhoto(String tipo, String idReporte, String photo, String thumbnail, String context) throws JSONException {
        if (trim(photo).isEmpty()) return error("No se recibió la foto.");
        String foto = storePhoto(photo), thumb = thumbnail == null ? foto : storePhoto(thumbnail);
        if ("EQUIPO_FRIO".equals(context)) {
            JSONObject pdv = rtPdvByCode(idReporte);
            if (pdv == null) return new JSONObject().put("RESULT", "ERROR").put("MESSAGE", "PDV desconocido.");
            JSONArray fotos = pdv.getJSONObject("INFO").getJSONArray("FotosEF");
            fotos.put(new JSONObject().put("Thumbnail", thumb).put("Foto", foto).put("Id", Integer.parseInt(newId())));
        } else {
            for (JSONObject r : promoReports) {
                if (r.getString("TIPO").equals(tipo) && r.getString("ID").equals(idReporte)) r.getJSONArray("FOTOS").put(foto).put(thumb);
            }
        }
        return new JSONObject().put("RESULT", "OK").put("FOTO", foto).put("THUMB", thumb);
    }

    private JSONObject saveReport(Map<String, String> p) throws JSONException {
        if (user(p.get("idUser")) == null) return error("Usuario desconocido.");
        if (trim(p.get("idPdv")).isEmpty()) return error("Falta el PDV del reporte.");
        int promos = 0;
        for (JSONObject r : promoReports) if (r.getString("REPORTE").equals(p.get("idReporte"))) promos++;
        reports.add(new JSONObject().put("REPORTE", p.get("idReporte")).put("USER", p.get("idUser"))
                .put("PDV", p.get("idPdv")).put("EXTRAS", new JSONObject(p.get("extras"))).put("FECHA", now()));
        return new JSONObject().put("RESULT", "Reporte guardado con " + promos + " promociones reportadas.");
    }

    private JSONObject noImplementada(Map<String, String> p) throws JSONException {
        if (user(p.get("userId")) == null) return error("Usuario desconocido.");
        noImplementadas.add(new JSONObject().put("PROMO", p.get("promoId")).put("PDV", p.get("pdvId"))
                .put("REPORTE", p.get("reporteId")).put("INCIDENCIA", p.get("incidenciaId"))
                .put("RAZON", p.get("razon")).put("MANUAL", "1".equals(p.get("manual"))));
        return new JSONObject().put("RESULT", "OK");
    }

    // ---- Third-party report (RT) ----

    private JSONObject rtPdvData(Map<String, String> p) throws JSONException {
        String tipo = String.valueOf(p.get("tipo"));
        switch (tipo) {
            case "GETPROMOS":
                return new JSONObject().put("RESULT", rtPromos);
            case "FINDPDV": {
                int dist = p.get("distribuidor") == null ? 0 : Integer.parseInt(p.get("distribuidor"));
                JSONArray result = new JSONArray();
                for (JSONObject pdv : rtPdvs) {
                    JSONObject info = pdv.getJSONObject("INFO");
                    if ((dist == 0 || info.getInt("Distribuidor") == dist) && matches(pdv.getString("ID"), info.getString("Nombre"), p.get("search"))) {
                        result.put(rtPdv(pdv));
                    }
                }
                return new JSONObject().put("RESULT", result);
            }
            case "GET_INFO_PDV": {
                JSONObject pdv = find(rtPdvs, "ID", p.get("codigoPdv"));
                return new JSONObject().put("RESULT", pdv == null ? new JSONObject() : pdv.getJSONObject("INFO"));
            }
            case "OFFLINE_DATA": {
                JSONObject user = user(p.get("user"));
                if (user == null) return error("Usuario desconocido.");
                JSONArray result = new JSONArray();
                for (JSONObject pdv : rtPdvs) {
                    if (pdv.getJSONObject("INFO").getInt("Distribuidor") == user.optInt("DISTRIBUIDOR")) result.put(rtPdv(pdv));
                }
                return new JSONObject().put("PDVS", result).put("FECHA", now());
            }
            default:
                return error("Tipo desconocido: " + tipo);
        }
    }

    private JSONObject rtPdv(JSONObject pdv) throws JSONException {
        JSONObject info = pdv.getJSONObject("INFO");
        JSONObject dist = find(list(listas.getJSONArray("DISTRIBUIDORES")), "Id", info.getString("Distribuidor"));
        JSONArray promos = new JSONArray();
        JSONArray ids = pdv.getJSONArray("PROMOS");
        for (int i = 0; i < ids.length(); i++) {
            Object item = ids.get(i);
            promos.put(item instanceof JSONObject ? item : promoState(find(list(rtPromos), "ID", String.valueOf(item)), "RT", pdv.getString("ID")));
        }
        return new JSONObject().put("ID", pdv.getInt("ID")).put("PDV", info.getString("Nombre"))
                .put("DISTRIBUIDOR", dist.getString("Distribuidor")).put("EJECUTIVO", dist.getString("NombreEjecutivo"))
                .put("RUTA", pdv.getString("RUTA")).put("PROMOCIONES", promos);
    }

    // A new point of sale, or changes to one, from the RT form.
    private JSONObject saveRtPdv(JSONObject form, String userId, boolean create) throws JSONException {
        JSONObject user = user(userId);
        String code = form.optString("CodigoPdv").trim();
        if (user == null) return rtResult("ERROR", "Usuario desconocido.");
        if (form.optString("NombrePDV").trim().isEmpty() || code.isEmpty()) return rtResult("ERROR", "Faltan el nombre o el código del PDV.");
        JSONObject pdv = rtPdvByCode(code);
        if (create && pdv != null) return rtResult("ERROR", "Ya existe un PDV con el código " + code + ".");
        if (!create && pdv == null) return rtResult("ERROR", "No existe un PDV con el código " + code + ".");
        if (create) {
            pdv = new JSONObject().put("ID", Integer.parseInt(newId())).put("RUTA", user.getString("RUTA")).put("PROMOS", new JSONArray())
                    .put("INFO", new JSONObject().put("Codigo", code).put("Placas", new JSONArray()).put("FotosEF", new JSONArray())
                            .put("Ruta", user.getString("RUTA")));
            rtPdvs.add(pdv);
        }
        JSONObject info = pdv.getJSONObject("INFO");
        info.put("Nombre", form.getString("NombrePDV"));
        if (form.optInt("Distribuidor") != 0) info.put("Distribuidor", form.getInt("Distribuidor"));
        if (form.optInt("TipoNegocio") != 0) {
            JSONObject canales = listas.getJSONObject("CANALES");
            for (java.util.Iterator<String> it = canales.keys(); it.hasNext(); ) {
                String canal = it.next();
                JSONObject tipo = find(list(canales.getJSONArray(canal)), "Id", form.getString("TipoNegocio"));
                if (tipo != null) info.put("NombreCanal", canal).put("NombreTipoNegocio", tipo.getString("Tipo_Negocio"));
            }
        }
        for (String key : new String[]{"Provincia", "Canton", "Distrito", "Direccion", "PortafolioCerveza",
                "PortafolioAlimento", "PortafolioVino", "PortafolioDestilado", "PortafolioRefresco"}) {
            if (form.has(key)) info.put(key, form.get(key));
        }
        for (java.util.Iterator<String> it = form.keys(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith("MontoSemanalCompra") || key.startsWith("Puertas") || key.startsWith("Exhibiciones")) info.put(key, form.get(key));
        }
        info.put("Patentado", form.optInt("Patentado") == 1).put("Latitud", form.optDouble("Lat")).put("Longitud", form.optDouble("Lon"));
        JSONArray placas = info.getJSONArray("Placas");
        JSONArray eliminar = form.optJSONArray("PlacasEliminar");
        for (int i = 0; eliminar != null && i < eliminar.length(); i++) {
            for (int j = placas.length() - 1; j >= 0; j--) {
                if (placas.getJSONObject(j).optString("Placa").equals(eliminar.getJSONObject(i).optString("Placa"))) placas.remove(j);
            }
        }
        JSONArray nuevas = form.optJSONArray("Placas");
        for (int i = 0; nuevas != null && i < nuevas.length(); i++) {
            JSONObject placa = nuevas.getJSONObject(i);
            placas.put(new JSONObject().put("Placa", placa.optString("Placa")).put("Serie", placa.optString("Serie")));
        }
        JSONArray fotosEliminar = form.optJSONArray("FotosEliminar");
        JSONArray fotos = info.getJSONArray("FotosEF");
        for (int i = 0; fotosEliminar != null && i < fotosEliminar.length(); i++) {
            Object item = fotosEliminar.get(i);
            int id = item instanceof JSONObject ? ((JSONObject) item).getInt("Id") : fotosEliminar.getInt(i);
            for (int j = fotos.length() - 1; j >= 0; j--) if (fotos.getJSONObject(j).getInt("Id") == id) fotos.remove(j);
        }
        if (!form.optString("FachadaPDVBase64").isEmpty()) info.put("FachadaPDVURL", storePhoto(form.getString("FachadaPDVBase64")));
        if (!form.optString("FotoInternaPDVBase64").isEmpty()) info.put("FotoInternaPDVURL", storePhoto(form.getString("FotoInternaPDVBase64")));
        return rtResult("OK", create ? "El PDV " + info.getString("Nombre") + " fue creado." : "El PDV " + info.getString("Nombre") + " fue actualizado.");
    }

    private static JSONObject rtResult(String result, String message) throws JSONException {
        return new JSONObject().put("RESULT", result).put("MESSAGE", message);
    }

    private JSONObject rtPdvByCode(String code) throws JSONException {
        for (JSONObject pdv : rtPdvs) if (pdv.getJSONObject("INFO").getString("Codigo").equals(code)) return pdv;
        return null;
    }

    // ---- Places and check-ins ----

    private JSONObject uploadPhoto(Map<String, String> p) throws JSONException {
        if (trim(p.get("attachment")).isEmpty()) return error("No se recibió la foto.");
        String url = storePhoto(p.get("attachment"));
        String name = url.substring(url.lastIndexOf('/') + 1);
        return new JSONObject().put("NAME", name).put("ID", name.substring(0, name.indexOf('.'))).put("URL", url);
    }

    private JSONObject savePlace(Map<String, String> p) throws JSONException {
        if (trim(p.get("nombre")).isEmpty()) return error("Falta el nombre del lugar.");
        if (company(p.get("company")) == null) return error("Compañía desconocida.");
        String googleId = p.get("id");
        for (JSONObject place : places) {
            if (googleId != null && place.has("ID") && googleId.equals(place.optString("GOOGLE_ID")) && p.get("company").equals(place.getString("COMPANY"))) {
                return error("El lugar ya está registrado.");
            }
        }
        JSONObject place = new JSONObject().put("ID", newId()).put("COMPANY", p.get("company")).put("NOMBRE", trim(p.get("nombre")))
                .put("CONTACTO", trim(p.get("contacto"))).put("LAT", p.get("lat")).put("LON", p.get("lon"));
        if (googleId != null) place.put("GOOGLE_ID", googleId);
        places.add(place);
        return new JSONObject().put("RESULT", "OK").put("ID", place.getString("ID"));
    }

    private JSONObject updatePlace(Map<String, String> p) throws JSONException {
        JSONObject place = find(places, "ID", p.get("id"));
        if (place == null) return error("El lugar no existe.");
        if (trim(p.get("nombre")).isEmpty()) return error("Falta el nombre del lugar.");
        place.put("NOMBRE", trim(p.get("nombre"))).put("CONTACTO", trim(p.get("contacto")));
        return new JSONObject().put("RESULT", "OK");
    }

    // The company's registered places and the unregistered ones nearby, nearest first.
    private JSONObject placesNear(String company, String lat, String lon) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : places) {
            if (place.has("ID")) {
                if (place.getString("COMPANY").equals(company)) found.add(place);
            } else {
                boolean registered = false;
                for (JSONObject other : places) {
                    if (other.has("ID") && other.getString("COMPANY").equals(company) && place.getString("GOOGLE_ID").equals(other.optString("GOOGLE_ID"))) registered = true;
                }
                if (!registered) found.add(place);
            }
        }
        if (lat != null && lon != null) {
            double la = Double.parseDouble(lat), lo = Double.parseDouble(lon);
            found.sort((a, b) -> Double.compare(distance(a, la, lo), distance(b, la, lo)));
        }
        JSONArray results = new JSONArray();
        for (JSONObject place : found) {
            JSONObject row = new JSONObject().put("NOMBRE", place.getString("NOMBRE")).put("LAT", place.getString("LAT")).put("LON", place.getString("LON"));
            if (place.has("ID")) row.put("ID", place.getString("ID")).put("CONTACTO", place.getString("CONTACTO"));
            else row.put("GOOGLE_ID", place.getString("GOOGLE_ID"));
            results.put(row);
        }
        return new JSONObject().put("RESULTS", results);
    }

    private static double distance(JSONObject place, double lat, double lon) {
        double dLat = Double.parseDouble(place.optString("LAT", "0")) - lat, dLon = Double.parseDouble(place.optString("LON", "0")) - lon;
        return dLat * dLat + dLon * dLon;
    }

    private JSONObject saveCheckIn(Map<String, String> p) throws JSONException {
        JSONObject place = find(places, "ID", p.get("place"));
        if (user(p.get("user")) == null || place == null) return error("Usuario o lugar desconocido.");
        JSONArray attachments = new JSONArray();
        for (int i = 1; p.containsKey("IMG" + i); i++) {
            String name = p.get("IMG" + i);
            if (!photos.containsKey(name)) return error("La foto " + name + " no se recibió.");
            attachments.put(new JSONObject().put("NAME", name).put("URL", "https://rewards-api.example/fotos/" + name));
        }
        JSONObject checkIn = new JSONObject().put("ID", newId()).put("USER", p.get("user")).put("PLACE", place.getString("ID"))
                .put("TIPO", trim(p.get("tipo"))).put("COMENTARIO", trim(p.get("comment"))).put("FECHA", now()).put("ATTACHMENTS", attachments);
        checkIns.add(checkIn);
        return new JSONObject().put("RESULT", "OK").put("ID", checkIn.getString("ID"));
    }

    private JSONObject checkInsOf(String userId) throws JSONException {
        JSONArray results = new JSONArray();
        for (int i = checkIns.size() - 1; i >= 0; i--) {
            JSONObject c = checkIns.get(i);
            if (!c.getString("USER").equals(userId)) continue;
            JSONObject place = find(places, "ID", c.getString("PLACE"));
            results.put(new JSONObject().put("NOMBRE", place.getString("NOMBRE")).put("CONTACTO", place.getString("CONTACTO"))
                    .put("TIPO", c.getString("TIPO")).put("FECHA", c.getString("FECHA"))
                    .put("COMENTARIO", c.getString("COMENTARIO")).put("ATTACHMENTS", c.getJSONArray("ATTACHMENTS")));
        }
        return new JSONObject().put("RESULTS", results);
    }

    // ---- Pages ----

    private static boolean isPage(String path) {
        return path.equals("/terminos") || path.equals("/privacidad") || path.equals("/detalles") || path.startsWith("/page/");
    }

    private String page(String path, Map<String, String> p) throws JSONException {
        StringBuilder html = new StringBuilder("<html><head><meta charset='utf-8'></head><body>");
        if (path.equals("/terminos")) {
            html.append("<h1>Términos y condiciones</h1><p>Fifco Club es un programa de lealtad. Los premios se entregan a quien cumpla las metas de cada concurso.</p>");
        } else if (path.equals("/privacidad")) {
            html.append("<h1>Política de privacidad</h1><p>Sus datos se usan solo para administrar su participación en Fifco Club.</p>");
        } else if (path.equals("/detalles")) {
            JSONObject user = user(p.get("user"));
            html.append("<h1>Facturas de ").append(user == null ? "?" : user.getString("NOMBRE")).append("</h1><ul>");
            for (JSONObject invoice : invoices) {
                if (invoice.getString("CONTEST").equals(p.get("contest")) && invoice.getString("USER").equals(p.get("user"))) {
                    html.append("<li>").append(invoice.getString("FECHA")).append(" ").append(invoice.getString("FACTURA"))
                            .append(": ₡").append(invoice.getLong("MONTO")).append("</li>");
                }
            }
            html.append("</ul>");
        } else {
            JSONObject user = user(p.get("user"));
            html.append("<h1>").append(path.substring(6)).append("</h1><p>Hola ").append(user == null ? "" : user.getString("NOMBRE")).append("</p>");
            if (p.containsKey("lat")) html.append("<p>Su ubicación: ").append(p.get("lat")).append(", ").append(p.get("lon")).append("</p>");
            JSONArray menu = user == null ? new JSONArray() : company(user.getString("COMPANY_ID")).getJSONArray("MENU_PRINCIPAL");
            for (int i = 0; i < menu.length(); i++) {
                String target = menu.getJSONObject(i).getString("TIPO");
                html.append("<p><a id='").append(target).append("' href='https://club-backend.example/page/ir?goto=").append(target)
                        .append("'>").append(target).append("</a></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    // ---- Images ----

    private String storePhoto(String base64) {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        String name = newId() + ".jpg";
        photos.put(name, bytes);
        return "https://rewards-api.example/fotos/" + name;
    }

    /** A plain solid image whose colour comes from its name, so that images tell apart. */
    private static byte[] placeholder(String name) throws IOException {
        BufferedImage image = new BufferedImage(240, 120, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.55f, 0.75f);
        for (int x = 0; x < 240; x++) for (int y = 0; y < 120; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- Helpers ----

    public byte[] photo(String url) {
        synchronized (lock) {
            return photos.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    /** What the app sent, by kind: "promoReports", "reports", "noImplementadas", "checkIns", "errors". */
    public List<JSONObject> received(String kind) {
        synchronized (lock) {
            switch (kind) {
                case "promoReports": return new ArrayList<>(promoReports);
                case "reports": return new ArrayList<>(reports);
                case "noImplementadas": return new ArrayList<>(noImplementadas);
                case "checkIns": return new ArrayList<>(checkIns);
                case "notifications": return new ArrayList<>(notifications);
                case "invoices": return new ArrayList<>(invoices);
                case "rtPdvs": return new ArrayList<>(rtPdvs);
                case "users": return new ArrayList<>(users);
                default: return new ArrayList<>(errors);
            }
        }
    }

    private static boolean matches(String id, String name, String search) {
        String wanted = plain(search).trim();
        return !wanted.isEmpty() && (id.equals(wanted) || plain(name).contains(wanted));
    }

    private static String plain(String text) {
        return text == null ? "" : Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private static JSONObject find(List<JSONObject> items, String key, String value) {
        for (JSONObject item : items) if (item.has(key) && item.optString(key).equals(value)) return item;
        return null;
    }

    private JSONObject user(String id) {
        return find(users, "ID", id);
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject u : users) if (u.getString("EMAIL").equalsIgnoreCase(email)) return u;
        return null;
    }

    private JSONObject company(String id) {
        return find(companies, "ID", id);
    }

    private JSONObject contest(String id) {
        return find(contests, "ID", id);
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private static String trim(String text) {
        return text == null ? "" : text.trim();
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("RESULT", "OK");
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("ERROR", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
