package com.bralebex.cea.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bralebex.cea.TestSupport;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored state that the jobs rest on: Configuration and the Database round trips. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
        context = RuntimeEnvironment.getApplication();
        db = Database.getInstance(context).getWritableDatabase();
    }

    @After
    public void tearDown() {
        Database.getInstance(context).releaseWritableDatabase();
        TestSupport.stopServer();
    }

    @Test
    public void configurationKeepsUserDeviceAndTokenUntilCleared() {
        Configuration configuration = new Configuration(context);
        assertEquals(configuration.getDeviceId(), new Configuration(context).getDeviceId());
        configuration.setUser(new Gson().fromJson("{\"id\":7,\"tipo\":4,\"nombre\":\"Ana\",\"telefono\":\"4420000000\",\"genero\":true}", User.class));
        Device device = new Device();
        device.setCodigo_valido(true);
        device.setSegundos(12345);
        configuration.setDevice(device);
        configuration.setPushToken("token-1");

        Configuration again = new Configuration(context);
        assertEquals(7, again.getUser().getId());
        assertEquals("Ana", again.getUser().getNombre());
        assertTrue(again.getDevice().isCodigo_valido());
        assertEquals(12345, again.getDevice().getSegundos());
        assertEquals("token-1", again.getPushToken());

        again.setUser(null);
        again.setDevice(null);
        again.setPushToken(null);
        assertNull(configuration.getUser());
        assertNull(configuration.getDevice());
        assertEquals("", configuration.getPushToken());
    }

    @Test
    public void ticketWithUpdatesRequirementsAndOptionsRoundTripsAndFilters() {
        Ticket ticket = new Gson().fromJson("{\"id\":1005,\"tipo_nombre\":\"Fuga de agua\",\"calle\":\"Madero\","
            + "\"seguimiento\":[{\"ticket_co\":1,\"estatus_nombre\":\"Recibido\"},{\"ticket_co\":2,\"estatus_nombre\":\"En atención\"}],"
            + "\"requisitos\":[{\"consecutivo\":1,\"tipo_id\":2,\"requisito\":\"Comentarios\",\"valor\":\"Sale agua\"},"
            + "{\"consecutivo\":2,\"tipo_id\":8,\"requisito\":\"Tamaño\",\"valor\":\"Grande\",\"opciones\":"
            + "[{\"consecutivo\":1,\"opcion\":\"Chica\"},{\"consecutivo\":2,\"opcion\":\"Grande\"}]}]}", Ticket.class);
        ticket.save(db);
        new Gson().fromJson("{\"id\":1006,\"tipo_nombre\":\"Falta de agua\"}", Ticket.class).save(db);

        Ticket loaded = new Ticket(1005);
        assertTrue(loaded.load(db));
        assertEquals("Madero", loaded.getCalle());
        assertEquals(2, loaded.getSeguimiento().size());
        assertEquals(2, loaded.getRequisitos().size());
        TicketRequirement option = loaded.getRequisitos().get(1);
        assertEquals("Grande", option.getValor());
        option.load(db);
        assertEquals(2, option.getOpciones().size());
        assertEquals("Chica", option.getOpciones().get(0).getOpcion());

        assertEquals(1, Ticket.getItems(db, "Fuga").size());
        assertEquals(1006, Ticket.getItems(db, "").get(0).getId());
        Ticket.removeAll(db);
        assertFalse(new Ticket(1005).load(db));
        assertTrue(new Ticket(1005).getSeguimiento() == null && Ticket.getItems(db, "").isEmpty());
    }

    @Test
    public void receiptsAreKeptPerContract() {
        Contract first = new Contract();
        first.setContrato("100234");
        Contract second = new Contract();
        second.setContrato("200891");
        new Receipt("100234", "A1").save(db);
        new Receipt("100234", "A2").save(db);
        new Receipt("200891", "A1").save(db);

        assertEquals(2, Receipt.getItems(db, first).size());
        Receipt.remove(db, first);
        assertTrue(Receipt.getItems(db, first).isEmpty());
        assertEquals(1, Receipt.getItems(db, second).size());
    }

    @Test
    public void ticketTypeKeepsRequirementsWithOptions() {
        TicketType type = new Gson().fromJson("{\"id\":1,\"nombre\":\"Fuga de agua\",\"estatus\":true,\"frecuente\":true,"
            + "\"requisitos\":[{\"consecutivo\":1,\"tipo_id\":8,\"requisito\":\"Tamaño\",\"obligatorio\":true,"
            + "\"opciones\":[{\"consecutivo\":1,\"opcion\":\"Chica\"},{\"consecutivo\":2,\"opcion\":\"Grande\"}]}]}", TicketType.class);
        type.save(db);

        TicketType loaded = new TicketType(1);
        assertTrue(loaded.load(db));
        assertTrue(loaded.isFrecuente());
        TicketTypeRequirement requirement = loaded.getRequisitos().get(0);
        assertTrue(requirement.isObligatorio());
        requirement.load(db);
        assertEquals(8, requirement.getTipo_id());
        assertEquals(2, requirement.getOpciones().size());
        assertEquals(1, TicketType.getCommonItems(db).size());
    }

    @Test
    public void newsReadStateOutlivesANewsRefresh() {
        new Gson().fromJson("{\"id\":3,\"titulo\":\"Corte\",\"destacada\":true}", News.class).save(db);
        NewsRead read = new NewsRead(3);
        read.setTimestamp("2026-12-17T10:00:00Z");
        read.save(db);

        News.removeAll(db);
        new Gson().fromJson("{\"id\":3,\"titulo\":\"Corte programado\",\"destacada\":true}", News.class).save(db);

        assertTrue(new NewsRead(3).load(db));
        assertEquals(1, NewsRead.getItems(db).size());
    }
}
