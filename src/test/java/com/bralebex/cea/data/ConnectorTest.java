package com.bralebex.cea.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Base64;

import com.bralebex.cea.TestSupport;
import com.google.gson.Gson;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static com.bralebex.cea.TestSupport.signIn;
import static com.bralebex.cea.TestSupport.smsCode;
import static com.bralebex.cea.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Each Connector call against the stand-in server: what it parses and stores, and the errors the screens show. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    private static final String PHONE = "4421234567";
    private static final double LAT = 20.5885, LNG = -100.3879;
    private Context app;
    private Connector connector;
    private Configuration conf;
    private Object[] result;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        app = RuntimeEnvironment.getApplication();
        connector = new Connector(app);
        conf = new Configuration(app);
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    @Test
    public void sessionCallsInOrder() throws Exception {
        ok(() -> connector.init(this::done));
        assertNull(conf.getUser());
        assertFalse(conf.getDevice().isCodigo_valido());
        assertTrue(conf.getPaymentMessage().length() > 0);
        assertEquals(Connector.URL + "images/logo_cea.png", conf.getLogo());

        ok(() -> connector.login(PHONE, this::done));
        ok(() -> connector.resendCode(this::done));
        String code = smsCode(PHONE);
        ok(() -> connector.checkCode(code, this::done));
        assertTrue(conf.getDevice().isCodigo_valido());
        ok(() -> connector.init(this::done));
        assertEquals(PHONE, conf.getUser().getTelefono());
        assertTrue(conf.getDevice().isCodigo_valido());
        ok(() -> connector.setPushToken("push-token-1", this::done));

        User user = conf.getUser();
        user.setNombre("Mariana");
        ok(() -> connector.editUser(user, this::done));
        ok(() -> connector.init(this::done));
        assertEquals("Mariana", conf.getUser().getNombre());

        ok(() -> connector.getPassword("maria.lopez@example.com", this::done));
        assertTrue(fails(() -> connector.getPassword("nadie@example.com", this::done)).contains("no está registrado"));

        ok(() -> connector.logout(this::done));
        assertNull(conf.getUser());
        assertNull(conf.getDevice());
        ok(() -> connector.init(this::done));
        assertNull(conf.getUser());

        User created = user("ana.ruiz@example.com", "4425550000");
        ok(() -> connector.register(created, this::done));
        assertFalse(conf.getDevice().isCodigo_valido());
        String newCode = smsCode("4425550000");
        ok(() -> connector.checkCode(newCode, this::done));
        ok(() -> connector.init(this::done));
        assertEquals("4425550000", conf.getUser().getTelefono());
        assertEquals(4, conf.getUser().getTipo());
    }

    @Test
    public void catalogsAreParsedAndStored() {
        ArrayList<News> news = cast(ok(() -> connector.getNews(this::done))[2]);
        List<News> cached = News.getItems(db());
        assertEquals(6, news.size());
        assertEquals(6, cached.size());
        assertEquals("2025-06-02 09:00:00", cached.get(0).getFecha_mysql());
        assertEquals(3, cached.stream().filter(News::isDestacada).count());
        Object[] r = ok(() -> connector.getNewsByCategory(this::done));
        for (int i = 2; i < 5; i++) assertEquals(2, ((List<?>) r[i]).size());

        ok(() -> connector.getCenters(this::done));
        assertEquals(4, Center.getItems(db(), "").size());
        Center center = new Center(1);
        assertTrue(center.load(db()));
        assertEquals(20.5832, center.getLatitud(), 1e-6);
        assertEquals(Connector.URL + "images/centro_1.png", center.getImagen());

        ok(() -> connector.getTicketTypes(this::done));
        assertEquals(5, TicketType.getItems(db(), "").size());
        assertEquals(3, TicketType.getCommonItems(db()).size());
        Set<Integer> kinds = new HashSet<>();
        for (int id = 1; id <= 5; id++) {
            TicketType type = new TicketType(id);
            assertTrue(type.load(db()));
            for (TicketTypeRequirement req : type.getRequisitos()) kinds.add(req.getTipo_id());
        }
        assertEquals(8, kinds.size());
        TicketTypeRequirement where = new TicketTypeRequirement(1, 3);
        assertTrue(where.load(db()));
        assertEquals(4, where.getOpciones().size());
        assertEquals("En el medidor", where.getOpciones().get(2).getOpcion());

        ok(() -> connector.getProcedureTypes(this::done));
        assertEquals(3, ProcedureType.getItems(db(), "").size());
        ProcedureType procedure = new ProcedureType(1);
        assertTrue(procedure.load(db()));
        assertEquals(3, procedure.getDocumentos_requeridos().size());
        assertEquals(2, procedure.getCriterios_de_resolucion().size());

        r = ok(() -> connector.getCalculatorCatalogs(this::done));
        ArrayList<Administration> administrations = cast(r[2]);
        ArrayList<TariffType> tariffs = cast(r[3]);
        assertEquals(3, administrations.stream().filter(Administration::isZona_metropolitana).count());
        assertEquals(2, tariffs.stream().filter(t -> !t.isZona_metropolitana()).count());
        EstimatedCost cost = cast(ok(() -> connector.getEstimatedCost(administrations.get(0), tariffs.get(0), 25, this::done))[2]);
        assertEquals("$332.25", cost.getCosto_ft());
        assertEquals(332.25 * 1.22, cost.getTotal(), 0.011);

        ArrayList<WeatherDay> days = cast(ok(() -> connector.getWeatherForecast(this::done))[2]);
        WeatherDay today = WeatherDay.getTodayWeatherDay(days);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()), today.getDate());
        assertEquals(8, today.getTimeframes().size());
        assertTrue(WeatherDay.getNowTimeFrame(today).getWx_icon().endsWith(".png"));

        Place place = cast(ok(() -> connector.getPlace(LAT, LNG, this::done))[2]);
        assertTrue(place.getFormattedAddress().startsWith("Avenida Constituyentes 120"));
        String json = new Gson().toJson(place);
        assertTrue(json, json.contains("\"street\":\"Avenida Constituyentes\"") && json.contains("\"zipCode\":\"76000\""));
    }

    @Test
    public void ticketsAreSavedListedWithUpdatesAndFoundNearby() throws Exception {
        signIn(PHONE);
        ok(() -> connector.getTicketTypes(this::done));
        TicketType leak = new TicketType(1);
        leak.load(db());
        ArrayList<TicketTypeRequirement> reqs = leak.getRequisitos();
        reqs.get(0).setValor(Base64.encodeToString(new byte[] {(byte) 0xff, (byte) 0xd8, 1, 2}, Base64.NO_WRAP));
        reqs.get(2).setValor("3");
        reqs.get(3).setValor("Sale agua junto al medidor");
        Place place = cast(ok(() -> connector.getPlace(LAT, LNG, this::done))[2]);
        ok(() -> connector.setTicket(1, LAT, LNG, place, reqs, this::done));

        ArrayList<Ticket> tickets = cast(ok(() -> connector.getTickets(this::done))[2]);
        assertEquals(1, tickets.size());
        Ticket ticket = new Ticket(tickets.get(0).getId());
        assertTrue(ticket.load(db()));
        assertEquals("Fuga de agua", ticket.getTipo_nombre());
        assertEquals("Avenida Constituyentes", ticket.getCalle());
        assertEquals("Recibido", ticket.getEstatus_nombre());
        assertEquals(1, ticket.getSeguimiento().size());
        assertEquals(3, ticket.getRequisitos().size());
        assertTrue(ticket.getRequisitos().get(0).getValor().startsWith(Connector.URL + "archivos/"));
        TicketRequirement option = ticket.getRequisitos().get(1);
        option.load(db());
        assertEquals("En el medidor", option.getValor());
        assertEquals("En el medidor", option.getOpciones().get(0).getOpcion());

        Location here = new Location("gps");
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        ArrayList<NearTicket> near = cast(ok(() -> connector.getNearTickets(here, this::done))[2]);
        assertEquals(4, near.size());
        assertEquals(LAT, near.get(0).getLatitud(), 1e-6);
        assertEquals("Fuga de agua", near.get(0).getTipo());

        // Another user's list replaces the stored one; its repaired leak has three updates, newest first.
        signIn("4429876543");
        ok(() -> connector.getTickets(this::done));
        assertEquals(4, Ticket.getItems(db(), "").size());
        assertFalse(new Ticket(ticket.getId()).load(db()));
        Ticket repaired = new Ticket(1002);
        assertTrue(repaired.load(db()));
        assertEquals(3, repaired.getSeguimiento().size());
        assertEquals("Atendido", repaired.getSeguimiento().get(0).getEstatus_nombre());
    }

    @Test
    public void contractsLinkListReceiptsPayAndRemove() throws Exception {
        signIn(PHONE);
        Object[] r = ok(() -> connector.getContractBalance(contract("100234", "PRESA"), this::done));
        assertEquals(611.15, (double) r[2], 0.001);
        r = ok(() -> connector.getContractBalance(contract("200891", "CIMATARIO"), this::done));
        assertEquals(3738.65, (double) r[2], 0.001);
        ArrayList<Contract> contracts = cast(ok(() -> connector.getContracts(this::done))[2]);
        assertEquals(2, contracts.size());
        assertEquals(2, Contract.getItems(db(), "").size());
        Contract presa = new Contract("100234");
        assertTrue(presa.load(db()));
        assertEquals("MARÍA FERNANDA LÓPEZ HERNÁNDEZ", presa.getNombre());

        ok(() -> connector.getReceipts(presa, this::done));
        List<Receipt> receipts = Receipt.getItems(db(), presa);
        assertEquals(2, receipts.stream().filter(x -> x.getEstatus_id() == Receipt.STATUS_Pagada).count());
        assertTrue(receipts.get(0).getUrl_recibo().startsWith(Connector.URL + "recibos/100234/"));
        ok(() -> connector.getPayments(presa, this::done));

        String card = cast(ok(() -> connector.payContract(presa, 50, this::done))[2]);
        String codi = cast(ok(() -> connector.payContractWithCodi(presa, 75.5, this::done))[2]);
        assertTrue(card.startsWith(Connector.URL + "pago/") && codi.startsWith(Connector.URL + "pago/"));

        ok(() -> connector.removeContract(presa, this::done));
        assertFalse(new Contract("100234").load(db()));
        contracts = cast(ok(() -> connector.getContracts(this::done))[2]);
        assertEquals(1, contracts.size());
        assertEquals("200891", contracts.get(0).getContrato());
    }

    @Test
    public void errorPathsTheScreensShow() throws Exception {
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = (HttpURLConnection) new URL(Connector.URL + "wsv2/sesion/init/").openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("api-key", Connector.API_KEY);
        conn.setRequestProperty("token-app", conf.getDeviceId());
        conn.setRequestProperty("x-rym-content-time", "" + System.currentTimeMillis() / 1000);
        conn.setRequestProperty("x-rym-content-digest", java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body)));
        conn.setRequestProperty("x-rym-content-signature", "bm90IHRoZSBzaWduYXR1cmU=");
        conn.getOutputStream().write(body);
        assertEquals(401, conn.getResponseCode());
        assertEquals("error", new JSONObject(IOUtils.toString(conn.getErrorStream(), StandardCharsets.UTF_8)).getString("status"));

        assertTrue(fails(() -> connector.login("4420000000", this::done)).contains("no está registrado"));
        assertTrue(fails(() -> connector.register(user("otra@example.com", PHONE), this::done)).contains("ya está registrado"));

        ok(() -> connector.login(PHONE, this::done));
        String code = smsCode(PHONE);
        String wrong = code.equals("0000") ? "1111" : "0000";
        assertTrue(fails(() -> connector.checkCode(wrong, this::done)).contains("código"));
        assertFalse(conf.getDevice().isCodigo_valido());
        ok(() -> connector.checkCode(code, this::done));

        Object[] r = call(() -> connector.getContractBalance(contract("100234", "RIO"), this::done));
        assertEquals(Connector.STATUS_APP_ERROR, r[0]);
        assertEquals(0.0, (double) r[2], 0);
        assertTrue(((ArrayList<?>) ok(() -> connector.getContracts(this::done))[2]).isEmpty());

        ok(() -> connector.getTicketTypes(this::done));
        TicketType pressure = new TicketType(5);
        pressure.load(db());
        pressure.getRequisitos().get(1).setValor("Casi no sale agua");
        assertTrue(fails(() -> connector.setTicket(5, LAT, LNG, null, pressure.getRequisitos(), this::done)).contains("obligatorio"));
        assertTrue(((ArrayList<?>) ok(() -> connector.getTickets(this::done))[2]).isEmpty());
    }

    /** Starts a call whose callback is done, and runs the main looper until it answers. */
    private Object[] call(Runnable start) {
        result = null;
        start.run();
        waitFor(() -> result != null);
        return result;
    }

    private void done(Object... args) {
        result = args;
    }

    private Object[] ok(Runnable start) {
        Object[] r = call(start);
        assertEquals(r[1] + "", Connector.STATUS_OK, r[0]);
        return r;
    }

    /** The server's error text of a call that breaks a rule. */
    private String fails(Runnable start) {
        Object[] r = call(start);
        assertEquals(Connector.STATUS_APP_ERROR, r[0]);
        return (String) r[1];
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private SQLiteDatabase db() {
        return Database.getInstance(app).getReadableDatabase();
    }

    private static Contract contract(String number, String word) {
        Contract c = new Contract(number);
        c.setPalabra(word);
        return c;
    }

    private static User user(String mail, String phone) {
        User u = new User();
        u.setNombre("Ana");
        u.setPaterno("Ruiz");
        u.setMaterno("Soto");
        u.setCorreo(mail);
        u.setTelefono(phone);
        return u;
    }
}
