// Stand-in for the app's web service (the wsv2/... paths of Connector), for tests and runs on this
// machine: devices, users, SMS codes, sessions, tickets, contracts and catalogs, kept in memory from the seed.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Api {
    /** A request that breaks a rule: answered {"status":"error","error":message} with HTTP 200. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) { super(message); }
    }

    /** A device known by its token-app: the user on it (pending until the code is checked). */
    static final class Device {
        int userId;
        boolean valid;
        long seconds;
        String push = "";
        JsonObject info = new JsonObject();
    }

    private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] RECEIPT_STATUS = {"", "", "Pendiente", "Pagada", "Vencida"};
    private static final long CODE_SECONDS = 600;

    final JsonObject seed;
    StubServer server;
    final List<JsonObject> users = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final Map<Integer, Map<String, String>> links = new HashMap<>();
    final Map<String, JsonObject> payments = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Set<String> pngs = new HashSet<>();
    final Set<String> icons = new HashSet<>();
    private final SecureRandom random = new SecureRandom();
    private int nextTicketId = 1001;

    Api(JsonObject seed) {
        this.seed = seed;
        for (JsonElement u : seed.getAsJsonArray("usuarios")) users.add(u.getAsJsonObject().deepCopy());
        collectImages(seed);
        for (JsonElement c : seed.getAsJsonArray("clima")) {
            icons.add(str(c, "icono"));
            icons.add(str(c, "icono_noche"));
        }
        for (JsonElement e : seed.getAsJsonArray("tickets")) {
            JsonObject st = e.getAsJsonObject();
            JsonObject type = find(seed.getAsJsonArray("tipos_ticket"), "id", num(st, "tipo"));
            Map<Integer, String> values = new LinkedHashMap<>();
            for (JsonElement r : st.getAsJsonArray("requisitos")) values.put((int) num(r, "consecutivo"), str(r, "valor"));
            JsonObject t = newTicket(user((int) num(st, "usuario")), type, num(st, "latitud"), num(st, "longitud"), null, values, str(st, "fecha"), null);
            for (JsonElement s : st.getAsJsonArray("seguimiento"))
                addUpdate(t, (int) num(s, "estatus"), str(s, "comentarios"), str(s, "fecha"), 0, "Centro de Operaciones");
            tickets.add(t);
        }
    }

    private void collectImages(JsonElement e) {
        if (e.isJsonObject()) e.getAsJsonObject().entrySet().forEach(en -> collectImages(en.getValue()));
        else if (e.isJsonArray()) e.getAsJsonArray().forEach(this::collectImages);
        else if (e.isJsonPrimitive() && e.getAsString().startsWith("images/")) pngs.add(e.getAsString());
    }

    /** Answers one wsv2 route (without prefix and trailing slash), or null when there is none. */
    JsonObject call(String route, String token, JsonObject body) {
        if (token.isEmpty()) throw new Fail("Falta el identificador del dispositivo (token-app)");
        Device d = devices.computeIfAbsent(token, k -> new Device());
        JsonObject res = new JsonObject();
        res.addProperty("status", "ok");
        switch (route) {
            case "sesion/init": {
                d.info = body.deepCopy();
                JsonObject data = new JsonObject();
                data.add("usuario", d.userId > 0 ? user(d.userId).deepCopy() : emptyUser());
                JsonObject dev = new JsonObject();
                dev.addProperty("codigo_valido", d.userId > 0 && d.valid);
                dev.addProperty("segundos", d.seconds);
                data.add("dispositivo", dev);
                data.add("config", seed.getAsJsonObject("config").deepCopy());
                res.add("data", data);
                return res;
            }
            case "sesion/registro": {
                String tel = str(body, "telefono"), mail = str(body, "correo");
                if (str(body, "nombre").isEmpty() || str(body, "paterno").isEmpty() || str(body, "materno").isEmpty())
                    throw new Fail("Escribe tu nombre y tus dos apellidos");
                checkMail(mail, 0);
                if (!tel.matches("\\d{10}")) throw new Fail("El teléfono debe tener 10 dígitos");
                if (userByPhone(tel) != null) throw new Fail("El teléfono ya está registrado");
                JsonObject u = new JsonObject();
                u.addProperty("id", users.stream().mapToInt(x -> (int) num(x, "id")).max().orElse(0) + 1);
                u.addProperty("tipo", 4);
                for (String k : new String[] {"nombre", "paterno", "materno"}) u.addProperty(k, str(body, k));
                u.addProperty("correo", mail);
                u.addProperty("telefono", tel);
                u.addProperty("genero", body.has("genero") && body.get("genero").isJsonPrimitive() && body.get("genero").getAsBoolean());
                u.addProperty("colonia", str(body, "colonia").matches("\\d+") ? Integer.parseInt(str(body, "colonia")) : 0);
                u.addProperty("cp", str(body, "cp"));
                users.add(u);
                sendCode(d, u);
                res.addProperty("mensaje", "Te enviamos un código por SMS");
                return res;
            }
            case "sesion/initSessionSms": {
                JsonObject u = userByPhone(str(body, "telefono"));
                if (u == null) throw new Fail("El teléfono no está registrado");
                sendCode(d, u);
                res.addProperty("mensaje", "Te enviamos un código por SMS");
                return res;
            }
            case "sesion/enviaCodigo":
                if (d.userId == 0) throw new Fail("No hay un inicio de sesión pendiente en este dispositivo");
                sendCode(d, user(d.userId));
                return res;
            case "sesion/validaCodigo": {
                if (d.userId == 0) throw new Fail("No hay un inicio de sesión pendiente en este dispositivo");
                String[] code = codes.get(str(user(d.userId), "telefono"));
                if (code == null || !code[0].equals(str(body, "codigo"))) throw new Fail("El código no es correcto");
                if (now() - Long.parseLong(code[1]) > CODE_SECONDS) throw new Fail("El código ha expirado, solicita uno nuevo");
                d.valid = true;
                res.add("usuario", user(d.userId).deepCopy());
                return res;
            }
            case "sesion/endSession":
                d.userId = 0;
                d.valid = false;
                return res;
            case "sesion/password": {
                String mail = str(body, "correo");
                if (users.stream().noneMatch(u -> str(u, "correo").equalsIgnoreCase(mail)))
                    throw new Fail("El correo electrónico no está registrado");
                res.addProperty("mensaje", "Enviamos las instrucciones a " + mail);
                return res;
            }
            case "sesion/tokenPush":
                if (str(body, "token").isEmpty()) throw new Fail("El token de notificaciones está vacío");
                d.push = str(body, "token");
                server.log("PUSH " + (d.userId > 0 ? str(user(d.userId), "telefono") : "-") + " " + d.push);
                return res;
            case "usuarios/actualiza": {
                JsonObject u = sessionUser(d);
                if (str(body, "nombre").length() < 3) throw new Fail("El nombre debe tener al menos 3 letras");
                checkMail(str(body, "correo"), (int) num(u, "id"));
                for (String k : new String[] {"nombre", "paterno", "materno", "correo", "cp"})
                    if (body.has(k)) u.addProperty(k, str(body, k));
                if (body.has("genero")) u.addProperty("genero", body.get("genero").getAsBoolean());
                if (str(body, "colonia").matches("\\d+")) u.addProperty("colonia", Integer.parseInt(str(body, "colonia")));
                res.add("usuario", u.deepCopy());
                return res;
            }
            case "comunicacion/noticias":
                res.add("noticias", sorted(seed.getAsJsonArray("noticias"), null));
                return res;
            case "comunicacion/noticiasCategoria":
                for (String c : new String[] {"avisos", "noticias", "boletines"}) res.add(c, sorted(seed.getAsJsonArray("noticias"), c));
                return res;
            case "comunicacion/directorio":
                res.add("directorio", seed.getAsJsonArray("directorio"));
                return res;
            case "tickets/tipos": {
                JsonArray types = new JsonArray();
                for (JsonElement t : seed.getAsJsonArray("tipos_ticket")) types.add(ticketType(t.getAsJsonObject()));
                res.add("tipos", types);
                return res;
            }
            case "tramites/tipos": {
                JsonArray types = new JsonArray();
                for (JsonElement t : seed.getAsJsonArray("tramites"))
                    if (bool(t, "activo") && !bool(t, "eliminado")) types.add(t);
                res.add("tipos", types);
                return res;
            }
            case "tarifario/catalogos": {
                res.add("administraciones", seed.getAsJsonArray("administraciones"));
                JsonArray types = new JsonArray();
                for (JsonElement t : seed.getAsJsonArray("tipos_tarifa")) types.add(pick(t.getAsJsonObject(), "id", "nombre", "zona_metropolitana"));
                res.add("tipos", types);
                return res;
            }
            case "tarifario/calcula":
                res.add("informacion", estimate(body));
                return res;
            case "tickets/guarda": {
                JsonObject u = sessionUser(d);
                JsonObject type = find(seed.getAsJsonArray("tipos_ticket"), "id", num(body, "tipo"));
                if (type == null) throw new Fail("El tipo de reporte no existe");
                if (!bool(type, "estatus")) throw new Fail("El tipo de reporte no está disponible");
                double lat = num(body, "latitud"), lng = num(body, "longitud");
                if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180 || (lat == 0 && lng == 0))
                    throw new Fail("La ubicación del reporte no es válida");
                Map<Integer, String> values = new LinkedHashMap<>();
                if (body.has("requisitos") && body.get("requisitos").isJsonArray())
                    for (JsonElement r : body.getAsJsonArray("requisitos")) values.put((int) num(r, "consecutivo"), str(r, "valor").trim());
                JsonObject lugar = body.has("lugar") && body.get("lugar").isJsonObject() ? body.getAsJsonObject("lugar") : null;
                Map<String, byte[]> newFiles = new HashMap<>();
                JsonObject t = newTicket(u, type, lat, lng, lugar, values, LocalDateTime.now().format(TS), newFiles);
                files.putAll(newFiles);
                for (JsonElement r : t.getAsJsonArray("requisitos")) if (!str(r, "video_thumb").isEmpty()) pngs.add(str(r, "video_thumb"));
                tickets.add(t);
                res.addProperty("id", (int) num(t, "id"));
                res.add("ticket", t.deepCopy());
                return res;
            }
            case "tickets/listado": {
                int uid = (int) num(sessionUser(d), "id");
                JsonArray list = new JsonArray();
                tickets.stream().filter(t -> num(t, "creador_id") == uid).sorted(Comparator.comparingDouble(t -> -num(t, "id"))).forEach(list::add);
                res.add("tickets", list);
                return res;
            }
            case "otros/fugas":
                res.add("fugas", nearTickets(coordinate(body, "latitud"), coordinate(body, "longitud")));
                return res;
            case "otros/geocode":
                res.add("google_options", geocode(coordinate(body, "latitud"), coordinate(body, "longitud")));
                return res;
            case "contratos/deuda": {
                JsonObject u = sessionUser(d);
                JsonObject c = contract(str(body, "contrato"));
                if (c == null) throw new Fail("El contrato " + str(body, "contrato") + " no existe");
                if (!str(c, "palabra").equalsIgnoreCase(str(body, "palabra").trim())) throw new Fail("La palabra clave no corresponde al contrato");
                links.computeIfAbsent((int) num(u, "id"), k -> new LinkedHashMap<>()).putIfAbsent(str(c, "contrato"), LocalDateTime.now().format(TS));
                JsonObject info = pick(c, "contrato", "nombre", "direccion");
                double balance = balance(c);
                info.addProperty("total_deuda", balance);
                info.addProperty("total_deuda_ft", money(balance));
                res.add("informacion", info);
                return res;
            }
            case "contratos/contratos": {
                Map<String, String> linked = links.getOrDefault((int) num(sessionUser(d), "id"), Map.of());
                JsonArray list = new JsonArray();
                for (Map.Entry<String, String> l : linked.entrySet()) {
                    JsonObject c = pick(contract(l.getKey()), "contrato", "palabra", "nombre", "direccion");
                    c.addProperty("fecha", l.getValue());
                    c.addProperty("total_deuda", balance(contract(l.getKey())));
                    list.add(c);
                }
                res.add("contratos", list);
                return res;
            }
            case "contratos/elimina": {
                String number = str(linked(d, body), "contrato");
                links.get((int) num(sessionUser(d), "id")).remove(number);
                return res;
            }
            case "contratos/recibos":
                res.add("recibos", receipts(linked(d, body)));
                return res;
            case "contratos/pagos": {
                JsonArray list = new JsonArray();
                for (JsonElement r : receipts(linked(d, body)))
                    if (num(r, "estatus_id") == 3) list.add(pick(r.getAsJsonObject(), "id_factura", "periodo", "importe", "importe_formato"));
                res.add("pagos", list);
                return res;
            }
            case "contratos/pagar":
            case "contratos/codi": {
                JsonObject c = linked(d, body);
                double total = num(body, "total");
                if (!(total >= 20)) throw new Fail("El monto mínimo de pago es de $20.00");
                if (total > 100000) throw new Fail("El monto excede el máximo permitido");
                String ref = String.format("P%05d", payments.size() + 1);
                JsonObject p = pick(c, "contrato", "nombre");
                p.addProperty("metodo", route.endsWith("codi") ? "CoDi" : "Tarjeta");
                p.addProperty("monto", Math.round(total * 100) / 100.0);
                p.addProperty("fecha", LocalDateTime.now().format(TS));
                payments.put(ref, p);
                JsonObject info = new JsonObject();
                info.addProperty("link", "pago/?referencia=" + ref);
                info.addProperty("referencia", ref);
                info.addProperty("monto", num(p, "monto"));
                res.add("informacion", info);
                return res;
            }
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- users and codes

    private JsonObject emptyUser() {
        JsonObject u = new JsonObject();
        u.addProperty("id", 0);
        u.addProperty("tipo", 0);
        for (String k : new String[] {"nombre", "paterno", "materno", "correo", "telefono", "cp"}) u.addProperty(k, "");
        u.addProperty("genero", false);
        u.addProperty("colonia", 0);
        return u;
    }

    private JsonObject user(int id) {
        return users.stream().filter(u -> num(u, "id") == id).findFirst().orElse(null);
    }

    private JsonObject userByPhone(String tel) {
        return users.stream().filter(u -> str(u, "telefono").equals(tel.trim())).findFirst().orElse(null);
    }

    private void checkMail(String mail, int ownId) {
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("El correo electrónico no es válido");
        if (users.stream().anyMatch(u -> num(u, "id") != ownId && str(u, "correo").equalsIgnoreCase(mail)))
            throw new Fail("El correo electrónico ya está registrado");
    }

    private JsonObject sessionUser(Device d) {
        if (d.userId == 0 || !d.valid) throw new Fail("Inicia sesión para continuar");
        return user(d.userId);
    }

    /** Makes a new 4-digit code for the user, binds the user to the device and "sends" the SMS. */
    private void sendCode(Device d, JsonObject u) {
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(str(u, "telefono"), new String[] {code, "" + now()});
        d.userId = (int) num(u, "id");
        d.valid = false;
        d.seconds = now();
        server.sms(str(u, "telefono"), code);
    }

    // ---------------------------------------------------------------- catalogs

    private JsonArray sorted(JsonArray news, String category) {
        JsonArray out = new JsonArray();
        List<JsonElement> list = new ArrayList<>();
        news.forEach(list::add);
        list.sort(Comparator.comparing((JsonElement n) -> str(n, "fecha_mysql")).reversed());
        for (JsonElement n : list) if (category == null || category.equals(str(n, "categoria"))) out.add(n);
        return out;
    }

    private JsonObject ticketType(JsonObject t) {
        JsonObject out = t.deepCopy();
        int order = 0;
        for (JsonElement r : out.getAsJsonArray("requisitos")) {
            JsonObject ro = r.getAsJsonObject();
            ro.addProperty("ticketTypeId", (int) num(t, "id"));
            ro.addProperty("tipo_nombre", str(seed.getAsJsonObject("tipos_requisito"), str(ro, "tipo_id")));
            if (!ro.has("orden")) ro.addProperty("orden", ++order);
            if (!ro.has("opciones")) ro.add("opciones", new JsonArray());
            int o = 0;
            for (JsonElement op : ro.getAsJsonArray("opciones")) {
                op.getAsJsonObject().addProperty("ticketTypeId", (int) num(t, "id"));
                op.getAsJsonObject().addProperty("ticketTypeRequirementId", (int) num(ro, "consecutivo"));
                if (!op.getAsJsonObject().has("orden")) op.getAsJsonObject().addProperty("orden", ++o);
            }
        }
        return out;
    }

    /** Cost by tariff blocks: each block's metres at its price, then sanitation, sewerage and VAT. */
    private JsonObject estimate(JsonObject body) {
        JsonObject adm = find(seed.getAsJsonArray("administraciones"), "id", num(body, "administracion"));
        if (adm == null) throw new Fail("La administración no existe");
        JsonObject type = find(seed.getAsJsonArray("tipos_tarifa"), "id", num(body, "tipo"));
        if (type == null) throw new Fail("El tipo de tarifa no existe");
        if (bool(adm, "zona_metropolitana") != bool(type, "zona_metropolitana"))
            throw new Fail("El tipo de tarifa " + str(type, "nombre") + " no aplica en " + str(adm, "nombre"));
        double m = num(body, "metros");
        if (!(m > 0) || m > 100000) throw new Fail("Los metros cúbicos deben ser mayores a cero");
        double cost = 0, from = 0;
        for (JsonElement r : type.getAsJsonArray("rangos")) {
            double to = r.getAsJsonObject().get("hasta").isJsonNull() ? Double.MAX_VALUE : num(r, "hasta");
            if (m > from) cost += (Math.min(m, to) - from) * num(r, "precio");
            from = to;
        }
        cost = round(cost);
        double san = round(cost * num(type, "saneamiento")), alc = round(cost * num(type, "alcantarillado"));
        double iva = round((cost + san + alc) * num(type, "iva")), total = round(cost + san + alc + iva);
        JsonObject o = new JsonObject();
        o.addProperty("status", "ok");
        o.addProperty("costo", String.format(Locale.US, "%.2f", cost));
        o.addProperty("saneamiento", san);
        o.addProperty("alcantarillado", alc);
        o.addProperty("iva", iva);
        o.addProperty("total", total);
        o.addProperty("costo_ft", money(cost));
        o.addProperty("saneamiento_ft", money(san));
        o.addProperty("alcantarillado_ft", money(alc));
        o.addProperty("iva_ft", money(iva));
        o.addProperty("total_ft", money(total));
        o.addProperty("conceptos", (cost > 0 ? 1 : 0) + (san > 0 ? 1 : 0) + (alc > 0 ? 1 : 0) + (iva > 0 ? 1 : 0));
        return o;
    }

    // ---------------------------------------------------------------- tickets and places

    /**
     * Builds a ticket of the type with the given requirement values (consecutivo -> valor). Seed
     * tickets (files == null) keep their values as given; app tickets are checked and their image
     * and video files (Base64) are stored under archivos/.
     */
    private JsonObject newTicket(JsonObject u, JsonObject type, double lat, double lng, JsonObject lugar,
                                 Map<Integer, String> values, String date, Map<String, byte[]> files) {
        int id = nextTicketId;
        JsonObject place = lugar != null ? lugar : nearestPlace(lat, lng);
        JsonObject t = new JsonObject();
        t.addProperty("id", id);
        t.addProperty("comentarios", "");
        t.addProperty("referencia", place == null ? "" : str(place, "formattedAddress"));
        t.addProperty("tipo_id", (int) num(type, "id"));
        t.addProperty("tipo_nombre", str(type, "nombre"));
        t.addProperty("tipo_imagen", str(type, "imagen"));
        t.addProperty("estructura", "");
        t.addProperty("colonia_id", 0);
        t.addProperty("colonia", place == null ? "" : str(place, "neighborhood"));
        t.addProperty("cp", place == null ? "" : str(place, "zipCode"));
        t.addProperty("calle", place == null ? "" : str(place, "street"));
        t.addProperty("num_exterior", place == null ? "" : str(place, "number"));
        t.addProperty("num_interior", "");
        t.addProperty("latitud", lat);
        t.addProperty("longitud", lng);
        t.addProperty("creador_id", (int) num(u, "id"));
        for (String k : new String[] {"nombre", "paterno", "materno", "correo", "telefono"}) t.addProperty("creador_" + k, str(u, k));
        t.addProperty("fecha_creacion", date);
        t.add("seguimiento", new JsonArray());
        JsonArray reqs = new JsonArray();
        for (Integer co : values.keySet())
            if (find(type.getAsJsonArray("requisitos"), "consecutivo", co) == null) throw new Fail("El requisito " + co + " no pertenece a " + str(type, "nombre"));
        for (JsonElement re : type.getAsJsonArray("requisitos")) {
            JsonObject r = re.getAsJsonObject();
            int co = (int) num(r, "consecutivo"), kind = (int) num(r, "tipo_id");
            String v = values.getOrDefault(co, ""), name = str(r, "requisito"), thumb = "";
            if (kind == 3) continue;
            if (v.isEmpty()) {
                if (bool(r, "obligatorio")) throw new Fail("Falta el requisito obligatorio: " + name);
                continue;
            }
            JsonArray options = new JsonArray();
            if ((kind == 1 || kind == 6) && files != null) {
                byte[] data;
                try {
                    data = Base64.getMimeDecoder().decode(v.replaceFirst("^data:[^,]*,", ""));
                } catch (IllegalArgumentException ex) {
                    data = new byte[0];
                }
                if (data.length == 0) throw new Fail(name + ": el archivo no es válido");
                v = "archivos/ticket" + id + "_" + co + (kind == 6 ? ".mp4" : data[0] == (byte) 0x89 ? ".png" : ".jpg");
                files.put(v, data);
                if (kind == 6) thumb = "archivos/ticket" + id + "_" + co + "_thumb.png";
            } else if (kind == 4 && !v.matches("-?\\d+")) {
                throw new Fail(name + ": escribe un número entero");
            } else if (kind == 5 && !v.matches("-?\\d+(\\.\\d+)?")) {
                throw new Fail(name + ": escribe un número");
            } else if (kind == 7 && contract(v) == null) {
                throw new Fail(name + ": el contrato " + v + " no existe");
            } else if (kind == 8) {
                JsonObject op = v.matches("\\d+") ? find(r.getAsJsonArray("opciones"), "consecutivo", Integer.parseInt(v)) : null;
                if (op == null) throw new Fail(name + ": la opción elegida no existe");
                JsonObject o = pick(op, "consecutivo", "opcion", "imagen");
                o.addProperty("ticketRequirementId", co);
                o.addProperty("ticketId", id);
                o.addProperty("orden", 1);
                options.add(o);
                v = str(op, "opcion");
            }
            if (kind == 2 && str(t, "comentarios").isEmpty()) t.addProperty("comentarios", v);
            JsonObject tr = new JsonObject();
            tr.addProperty("consecutivo", co);
            tr.addProperty("ticket_id", id);
            tr.addProperty("tipo_id", kind);
            tr.addProperty("requisito", name);
            tr.addProperty("obligatorio", bool(r, "obligatorio"));
            tr.addProperty("valor", v);
            tr.addProperty("video_thumb", thumb);
            tr.addProperty("orden", r.has("orden") ? (int) num(r, "orden") : co);
            tr.add("opciones", options);
            reqs.add(tr);
        }
        t.add("requisitos", reqs);
        addUpdate(t, 1, "Reporte recibido", date, (int) num(u, "id"), (str(u, "nombre") + " " + str(u, "paterno")).trim());
        nextTicketId++;
        return t;
    }

    private void addUpdate(JsonObject t, int status, String comment, String date, int userId, String userName) {
        JsonObject s = find(seed.getAsJsonArray("estatus_ticket"), "id", status);
        JsonObject up = new JsonObject();
        up.addProperty("ticket_id", (int) num(t, "id"));
        up.addProperty("ticket_co", t.getAsJsonArray("seguimiento").size() + 1);
        up.addProperty("estatus_id", status);
        up.addProperty("estatus_nombre", str(s, "nombre"));
        up.addProperty("estatus_comentarios", comment);
        up.addProperty("estatus_fecha", date);
        up.addProperty("estatus_usuario_id", userId);
        up.addProperty("estatus_usuario_nombre", userName);
        t.getAsJsonArray("seguimiento").add(up);
        for (Map.Entry<String, JsonElement> e : up.entrySet()) if (e.getKey().startsWith("estatus_")) t.add(e.getKey(), e.getValue());
        t.addProperty("estatus_color", str(s, "color"));
    }

    private JsonArray nearTickets(double lat, double lng) {
        double radius = num(seed, "radio_fugas_m");
        JsonArray out = new JsonArray();
        tickets.stream().filter(t -> meters(lat, lng, num(t, "latitud"), num(t, "longitud")) <= radius)
                .sorted(Comparator.comparingDouble(t -> meters(lat, lng, num(t, "latitud"), num(t, "longitud"))))
                .forEach(t -> {
                    JsonObject n = pick(t, "id", "tipo_id", "tipo_imagen", "estatus_id", "estatus_color", "latitud", "longitud");
                    n.add("tipo", t.get("tipo_nombre"));
                    n.add("fecha", t.get("fecha_creacion"));
                    n.add("estatus", t.get("estatus_nombre"));
                    n.addProperty("distancia", Math.round(meters(lat, lng, num(t, "latitud"), num(t, "longitud"))));
                    out.add(n);
                });
        return out;
    }

    /** The nearest seed place within radio_geocode_m, in the shape of the app's Place, or null. */
    private JsonObject nearestPlace(double lat, double lng) {
        JsonObject best = null;
        double bestD = num(seed, "radio_geocode_m");
        for (JsonElement e : seed.getAsJsonArray("lugares")) {
            double dist = meters(lat, lng, num(e, "lat"), num(e, "lng"));
            if (dist <= bestD) {
                bestD = dist;
                best = e.getAsJsonObject();
            }
        }
        if (best == null) return null;
        JsonObject p = new JsonObject();
        p.addProperty("latitude", num(best, "lat"));
        p.addProperty("longitude", num(best, "lng"));
        p.addProperty("formattedAddress", str(best, "calle") + " " + str(best, "numero") + ", " + str(best, "colonia") + ", "
                + str(best, "cp") + " " + str(best, "ciudad") + ", Qro., México");
        p.addProperty("number", str(best, "numero"));
        p.addProperty("street", str(best, "calle"));
        p.addProperty("neighborhood", str(best, "colonia"));
        p.addProperty("city", str(best, "ciudad"));
        p.addProperty("state", "Querétaro");
        p.addProperty("country", "México");
        p.addProperty("zipCode", str(best, "cp"));
        return p;
    }

    private JsonObject geocode(double lat, double lng) {
        JsonObject p = nearestPlace(lat, lng);
        JsonArray results = new JsonArray();
        if (p != null) {
            JsonObject r = new JsonObject();
            r.add("formatted_address", p.get("formattedAddress"));
            JsonArray comps = new JsonArray();
            String[][] parts = {{"number", "street_number"}, {"street", "route"}, {"neighborhood", "sublocality,sublocality_level_1,political"},
                    {"city", "locality,political"}, {"state", "administrative_area_level_1,political"}, {"country", "country,political"}, {"zipCode", "postal_code"}};
            for (String[] part : parts) {
                JsonObject c = new JsonObject();
                c.add("long_name", p.get(part[0]));
                c.add("short_name", p.get(part[0]));
                JsonArray types = new JsonArray();
                for (String ty : part[1].split(",")) types.add(ty);
                c.add("types", types);
                comps.add(c);
            }
            r.add("address_components", comps);
            JsonObject loc = new JsonObject();
            loc.add("lat", p.get("latitude"));
            loc.add("lng", p.get("longitude"));
            JsonObject geometry = new JsonObject();
            geometry.add("location", loc);
            r.add("geometry", geometry);
            results.add(r);
        }
        JsonObject options = new JsonObject();
        options.add("results", results);
        JsonObject g = new JsonObject();
        g.addProperty("status", "ok");
        g.add("options", options);
        return g;
    }

    // ---------------------------------------------------------------- contracts and receipts

    private JsonObject contract(String number) {
        return find(seed.getAsJsonArray("contratos"), "contrato", number.trim());
    }

    private JsonObject linked(Device d, JsonObject body) {
        JsonObject u = sessionUser(d);
        String number = str(body, "contrato").trim();
        if (!links.getOrDefault((int) num(u, "id"), Map.of()).containsKey(number))
            throw new Fail("El contrato " + number + " no está vinculado a tu cuenta");
        return contract(number);
    }

    /** Receipts newest first; period and due date follow from "meses" before the current month. */
    private JsonArray receipts(JsonObject c) {
        JsonArray out = new JsonArray();
        List<JsonElement> list = new ArrayList<>();
        c.getAsJsonArray("recibos").forEach(list::add);
        list.sort(Comparator.comparingDouble(r -> num(r, "meses")));
        for (JsonElement e : list) {
            YearMonth period = YearMonth.now().minusMonths((long) num(e, "meses"));
            LocalDate due = period.plusMonths(1).atDay(20);
            int status = bool(e, "pagado") ? 3 : due.isBefore(LocalDate.now()) ? 4 : 2;
            String id = str(c, "contrato") + "-" + period.format(DateTimeFormatter.ofPattern("yyyyMM"));
            JsonObject r = new JsonObject();
            r.addProperty("contrato", str(c, "contrato"));
            r.addProperty("id_factura", id);
            r.addProperty("fecha_vence", due.toString());
            r.addProperty("periodo", period.format(DateTimeFormatter.ofPattern("MM-yyyy")));
            r.addProperty("importe", String.format(Locale.US, "%.2f", num(e, "importe")));
            r.addProperty("importe_formato", money(num(e, "importe")));
            r.addProperty("numeroFactura", "FAC-" + id);
            r.addProperty("puede_descargar", true);
            r.addProperty("estatus_id", status);
            r.addProperty("estatus_nombre", RECEIPT_STATUS[status]);
            r.addProperty("etiqueta_descargar", "Descargar recibo");
            r.addProperty("url_recibo", "recibos/" + str(c, "contrato") + "/" + id + ".pdf");
            out.add(r);
        }
        return out;
    }

    private double balance(JsonObject c) {
        double sum = 0;
        for (JsonElement r : receipts(c)) if (num(r, "estatus_id") != 3) sum += num(r, "importe");
        return round(sum);
    }

    /** The text of receipt recibos/<contrato>/<id_factura>.pdf, or null when there is none. */
    String receiptText(String path) {
        String[] p = path.split("/");
        JsonObject c = p.length == 3 ? contract(p[1]) : null;
        if (c == null) return null;
        for (JsonElement r : receipts(c))
            if ((str(r, "id_factura") + ".pdf").equals(p[2]))
                return "Recibo " + str(r, "numeroFactura") + "\nContrato: " + str(c, "contrato")
                        + "\nTitular: " + str(c, "nombre") + "\nDomicilio: " + str(c, "direccion") + "\nPeriodo: " + str(r, "periodo")
                        + "\nVence: " + str(r, "fecha_vence") + "\nImporte: " + str(r, "importe_formato") + "\nEstatus: " + str(r, "estatus_nombre");
        return null;
    }

    /** The payment page of a reference made by contratos/pagar or contratos/codi, or null. */
    String paymentPage(String ref) {
        JsonObject p = ref == null ? null : payments.get(ref);
        if (p == null) return null;
        return "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\"><title>Pago " + ref + "</title></head><body>"
                + "<h1>Pago con " + str(p, "metodo") + "</h1><p>Referencia: " + ref + "</p><p>Contrato: " + str(p, "contrato")
                + "</p><p>Titular: " + str(p, "nombre") + "</p><p>Monto: " + money(num(p, "monto"))
                + "</p><p>Página de prueba: no se procesa ningún pago.</p></body></html>";
    }

    // ---------------------------------------------------------------- helpers

    private static JsonObject find(JsonArray list, String key, Object value) {
        for (JsonElement e : list) {
            JsonElement v = e.getAsJsonObject().get(key);
            if (v != null && v.isJsonPrimitive() && (value instanceof Number ? v.getAsJsonPrimitive().isNumber() && v.getAsDouble() == ((Number) value).doubleValue()
                    : v.getAsString().equals(value.toString()))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject pick(JsonObject o, String... keys) {
        JsonObject out = new JsonObject();
        for (String k : keys) if (o.has(k)) out.add(k, o.get(k).deepCopy());
        return out;
    }

    static String str(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** A number (or numeric text) of the object, NaN when absent or not a number. */
    static double num(JsonElement o, String key) {
        try {
            return o.getAsJsonObject().get(key).getAsDouble();
        } catch (Exception ex) {
            return Double.NaN;
        }
    }

    private static double coordinate(JsonObject body, String key) {
        double v = num(body, key);
        if (Double.isNaN(v) || Math.abs(v) > 180) throw new Fail("Falta la coordenada " + key);
        return v;
    }

    private static boolean bool(JsonElement o, String key) {
        JsonElement v = o.getAsJsonObject().get(key);
        return v != null && v.isJsonPrimitive() && (v.getAsJsonPrimitive().isBoolean() ? v.getAsBoolean() : v.getAsString().equals("1"));
    }

    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    static String money(double v) { return String.format(Locale.US, "$%,.2f", v); }

    private static long now() { return System.currentTimeMillis() / 1000; }

    /** Haversine distance in metres. */
    static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
