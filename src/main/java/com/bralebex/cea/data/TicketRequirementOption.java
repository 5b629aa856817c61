package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * One option of a ticket's single-choice requirement, keyed by (ticketRequirementId, ticketId,
 * consecutivo). ticketRequirementId holds the parent requirement's consecutivo and ticketId its
 * ticket_id; TicketRequirement.save sets both.
 */
public class TicketRequirementOption {
    private int ticketRequirementId;
    private int ticketId;
    private int consecutivo;
    private String opcion;
    private String imagen;
    private int orden;

    public TicketRequirementOption() { }

    public void setTicketRequirementId(int value) { ticketRequirementId = value; }

    public void setTicketId(int value) { ticketId = value; }

    public String getOpcion() { return opcion; }

    public String getImagen() { return imagen; }

    /**
     * URL-encodes imagen for use as a file name. A null imagen gives "".
     */
    public String getImageFileName() {
        try {
            return java.net.URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Plain insert; the table's unique key makes it an upsert.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("ticketRequirementId", ticketRequirementId);
        cv.put("ticketId", ticketId);
        cv.put("consecutivo", consecutivo);
        cv.put("opcion", opcion);
        cv.put("imagen", imagen);
        cv.put("orden", orden);

        return connexion.insert("TicketRequirementOption", null, cv) > 0;
    }

    /**
     * Options of one requirement, matched on its consecutivo and ticket_id and ordered by orden.
     */
    public static ArrayList<TicketRequirementOption> getItems(SQLiteDatabase connexion, TicketRequirement padre) {
        ArrayList<TicketRequirementOption> items = new ArrayList<TicketRequirementOption>();

        Cursor cursor = connexion.query("TicketRequirementOption",
                new String[] {"ticketRequirementId", "ticketId", "consecutivo", "opcion", "imagen", "orden"},
                "ticketRequirementId = ? and ticketId = ?",
                new String[] {"" + padre.getConsecutivo(), "" + padre.getTicket_id()}, null, null, "orden");

        if (cursor.moveToFirst()) {
            do {
                TicketRequirementOption item = new TicketRequirementOption();

                item.ticketRequirementId = cursor.getInt(0);
                item.ticketId = cursor.getInt(1);
                item.consecutivo = cursor.getInt(2);
                item.opcion = cursor.getString(3);
                item.imagen = cursor.getString(4);
                item.orden = cursor.getInt(5);

                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Deletes every option of the requirement, so that TicketRequirement.save replaces the list.
     */
    public static void remove(SQLiteDatabase connexion, TicketRequirement padre) {
        connexion.delete("TicketRequirementOption", "ticketRequirementId = ? and ticketId = ?",
                new String[] {"" + padre.getConsecutivo(), "" + padre.getTicket_id()});
    }

    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketRequirementOption", null, null);
    }
}
