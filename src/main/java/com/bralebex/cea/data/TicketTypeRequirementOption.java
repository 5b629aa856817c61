/*
 * Maps rows of TicketTypeRequirementOption, the choices of a single-choice requirement, keyed by
 * ticketTypeId, ticketTypeRequirementId and consecutivo. The middle key holds the parent
 * requirement's consecutivo, so getItems and the static remove select options through the parent's
 * two key fields. TicketTypeRequirement.load and save drive this class for TYPE_SINGLE_CHOICE_LIST
 * requirements. Instances hold no child data of their own.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TicketTypeRequirementOption {
    private int ticketTypeId;
    /**
     * Holds the owning requirement's consecutivo, not a separate id.
     */
    private int ticketTypeRequirementId;
    /**
     * Numbers the option within its requirement; only the full three-part key identifies one row.
     */
    private int consecutivo;
    private String opcion;
    private String imagen;
    private int orden;

    public TicketTypeRequirementOption() { }

    public TicketTypeRequirementOption(int ticketTypeId, int ticketTypeRequirementId, int consecutivo) {
        this.ticketTypeId = ticketTypeId;
        this.ticketTypeRequirementId = ticketTypeRequirementId;
        this.consecutivo = consecutivo;
    }

    public int getTicketTypeId() { return ticketTypeId; }
    public void setTicketTypeId(int value) { ticketTypeId = value; }

    public int getTicketTypeRequirementId() { return ticketTypeRequirementId; }
    public void setTicketTypeRequirementId(int value) { ticketTypeRequirementId = value; }

    public int getConsecutivo() { return consecutivo; }
    public void setConsecutivo(int value) { consecutivo = value; }

    public String getOpcion() { return opcion; }
    public void setOpcion(String value) { opcion = value; }

    public String getImagen() { return imagen; }
    public void setImagen(String value) { imagen = value; }

    public int getOrden() { return orden; }
    public void setOrden(int value) { orden = value; }

    /**
     * Same encoding as TicketType.getImageFileName: "icono 2.png" gives "icono+2.png". A null
     * imagen yields an empty string through the caught exception.
     */
    public String getImageFileName() {
        try {
            return java.net.URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Looks up the row matching all three key fields and returns whether it was found; on a miss
     * the fields keep their prior values.
     */
    public boolean load(SQLiteDatabase connexion) {
        boolean result = false;

        Cursor cursor = connexion.query("TicketTypeRequirementOption",
                new String[] {"ticketTypeId", "ticketTypeRequirementId", "consecutivo", "opcion", "imagen", "orden"},
                "ticketTypeId = ? and ticketTypeRequirementId = ? and consecutivo = ?",
                new String[] {"" + ticketTypeId, "" + ticketTypeRequirementId, "" + consecutivo}, null, null, null);

        result = cursor.moveToFirst();

        if (result) {
            ticketTypeId = cursor.getInt(0);
            ticketTypeRequirementId = cursor.getInt(1);
            consecutivo = cursor.getInt(2);
            opcion = cursor.getString(3);
            imagen = cursor.getString(4);
            orden = cursor.getInt(5);
        }

        cursor.close();

        return result;
    }

    /**
     * Inserts a new row and returns true when insert gives a row ID above zero. insert returns -1
     * on error, and nothing is updated.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("ticketTypeId", ticketTypeId);
        cv.put("ticketTypeRequirementId", ticketTypeRequirementId);
        cv.put("consecutivo", consecutivo);
        cv.put("opcion", opcion);
        cv.put("imagen", imagen);
        cv.put("orden", orden);

        return connexion.insert("TicketTypeRequirementOption", null, cv) > 0;
    }

    /**
     * Deletes the single option matching all three key fields and reports whether any row was
     * removed.
     */
    public boolean remove(SQLiteDatabase connexion) {
        return connexion.delete("TicketTypeRequirementOption", "ticketTypeId = ? and ticketTypeRequirementId = ? and consecutivo = ?",
                new String[] {"" + ticketTypeId, "" + ticketTypeRequirementId, "" + consecutivo}) > 0;
    }

    /**
     * Returns padre's options, selected by padre's ticketTypeId and consecutivo and ordered by
     * orden. An empty list means none are stored.
     */
    public static ArrayList<TicketTypeRequirementOption> getItems(SQLiteDatabase connexion, TicketTypeRequirement padre) {
        ArrayList<TicketTypeRequirementOption> items = new ArrayList<TicketTypeRequirementOption>();

        Cursor cursor = connexion.query("TicketTypeRequirementOption",
                new String[] {"ticketTypeId", "ticketTypeRequirementId", "consecutivo", "opcion", "imagen", "orden"},
                "ticketTypeId = ? and ticketTypeRequirementId = ?",
                new String[] {"" + padre.getTicketTypeId(), "" + padre.getConsecutivo()}, null, null, "orden");

        if (cursor.moveToFirst()) {
            do {
                TicketTypeRequirementOption item = new TicketTypeRequirementOption();

                // Column indexes follow the projection order above.
                item.ticketTypeId = cursor.getInt(0);
                item.ticketTypeRequirementId = cursor.getInt(1);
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
     * Deletes every option under padre's two key fields. TicketTypeRequirement.save calls it just
     * before reinserting the current list.
     */
    public static void remove(SQLiteDatabase connexion, TicketTypeRequirement padre) {
        connexion.delete("TicketTypeRequirementOption", "ticketTypeId = ? and ticketTypeRequirementId = ?",
                new String[] {"" + padre.getTicketTypeId(), "" + padre.getConsecutivo()});
    }

    /**
     * Empties only this table.
     */
    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketTypeRequirementOption", null, null);
    }
}
