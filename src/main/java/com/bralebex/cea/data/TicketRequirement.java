package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * One requirement answered on a ticket, keyed by (consecutivo, ticket_id). tipo_id takes the
 * values of TicketTypeRequirement.TYPE_*; valor is the answer (an image or video URL for types 1
 * and 6).
 */
public class TicketRequirement {
    private int consecutivo;
    private int ticket_id;
    private int tipo_id;
    private String requisito;
    private boolean obligatorio;
    private String valor;
    private String video_thumb;
    private int orden;
    private ArrayList<TicketRequirementOption> opciones;

    public TicketRequirement() { }

    public int getConsecutivo() { return consecutivo; }

    public int getTicket_id() { return ticket_id; }
    public void setTicket_id(int value) { ticket_id = value; }

    public int getTipo_id() { return tipo_id; }

    public String getRequisito() { return requisito; }

    public String getValor() { return valor; }

    public ArrayList<TicketRequirementOption> getOpciones() { return opciones; }

    /**
     * URL-encodes valor (the image URL of an image requirement) for use as a file name. A null
     * valor gives "".
     */
    public String getImageFileName() {
        try {
            return java.net.URLEncoder.encode(valor, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Reads the row matching consecutivo and ticket_id, and returns false with fields unchanged if
     * there is none. Options are fetched only for a single-choice list; otherwise opciones keeps
     * its earlier value.
     */
    public boolean load(SQLiteDatabase connexion) {
        Cursor cursor = connexion.query("TicketRequirement",
                new String[] {"consecutivo", "ticket_id", "tipo_id", "requisito", "obligatorio", "valor", "video_thumb", "orden"},
                "consecutivo = ? and ticket_id = ?",
                new String[] {"" + consecutivo, "" + ticket_id}, null, null, null);

        boolean result = cursor.moveToFirst();

        if (result) {
            read(cursor);
        }

        cursor.close();

        if (tipo_id == TicketTypeRequirement.TYPE_SINGLE_CHOICE_LIST) {
            opciones = TicketRequirementOption.getItems(connexion, this);
        }

        return result;
    }

    /**
     * For a single-choice list with non-null opciones, this requirement's stored options are
     * replaced, each rewritten under its ticket_id and consecutivo. Then the row is upserted.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("consecutivo", consecutivo);
        cv.put("ticket_id", ticket_id);
        cv.put("tipo_id", tipo_id);
        cv.put("requisito", requisito);
        cv.put("obligatorio", (obligatorio ? 1 : 0));
        cv.put("valor", valor);
        cv.put("video_thumb", video_thumb);
        cv.put("orden", orden);

        if (tipo_id == TicketTypeRequirement.TYPE_SINGLE_CHOICE_LIST && opciones != null) {
            TicketRequirementOption.remove(connexion, this);

            for (TicketRequirementOption o : opciones) {
                o.setTicketId(ticket_id);
                o.setTicketRequirementId(consecutivo);
                o.save(connexion);
            }
        }

        return connexion.insert("TicketRequirement", null, cv) > 0;
    }

    /**
     * All requirements of the ticket, ordered by orden. opciones stays null here; load() fills it.
     */
    public static ArrayList<TicketRequirement> getItems(SQLiteDatabase connexion, Ticket padre) {
        ArrayList<TicketRequirement> items = new ArrayList<TicketRequirement>();

        Cursor cursor = connexion.query("TicketRequirement",
                new String[] {"consecutivo", "ticket_id", "tipo_id", "requisito", "obligatorio", "valor", "video_thumb", "orden"},
                "ticket_id = ?", new String[] {"" + padre.getId()}, null, null, "orden");

        if (cursor.moveToFirst()) {
            do {
                TicketRequirement item = new TicketRequirement();
                item.read(cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Deletes every requirement of the ticket, but not their option rows.
     */
    public static void remove(SQLiteDatabase connexion, Ticket padre) {
        connexion.delete("TicketRequirement", "ticket_id = ?", new String[] {"" + padre.getId()});
    }

    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketRequirement", null, null);
    }

    private void read(Cursor cursor) {
        consecutivo = cursor.getInt(0);
        ticket_id = cursor.getInt(1);
        tipo_id = cursor.getInt(2);
        requisito = cursor.getString(3);
        obligatorio = (cursor.getInt(4) > 0);
        valor = cursor.getString(5);
        video_thumb = cursor.getString(6);
        orden = cursor.getInt(7);
    }
}
