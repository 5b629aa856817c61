/*
 * Maps rows of TicketUpdate, keyed by ticket_id plus ticket_co, to objects holding a status id and
 * name, comments, a fecha string, and the id and name of a user. load, save and remove work on
 * single rows by that key. getItems and the static remove act on all rows whose ticket_id equals
 * padre.getId(). Unlike the ticket type classes it owns no child rows, so save inserts just this
 * one row.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TicketUpdate {
    private int ticket_id;
    /**
     * Second half of the key, telling apart rows that share the same ticket_id.
     */
    private int ticket_co;
    private int estatus_id;
    private String estatus_nombre;
    private String estatus_comentarios;
    /**
     * Kept and sorted as text; no parsing happens here.
     */
    private String estatus_fecha;
    private int estatus_usuario_id;
    private String estatus_usuario_nombre;

    public TicketUpdate() { }

    public TicketUpdate(int ticketId, int ticketCo) {
        this.ticket_id = ticketId;
        this.ticket_co = ticketCo;
    }

    public int getTicket_id() { return ticket_id; }
    public void setTicket_id(int value) { ticket_id = value; }

    public int getTicket_co() { return ticket_co; }
    public void setTicket_co(int value) { ticket_co = value; }

    public int getEstatus_id() { return estatus_id; }
    public void setEstatus_id(int value) { estatus_id = value; }

    public String getEstatus_nombre() { return estatus_nombre; }
    public void setEstatus_nombre(String value) { estatus_nombre = value; }

    public String getEstatus_comentarios() { return estatus_comentarios; }
    public void setEstatus_comentarios(String value) { estatus_comentarios = value; }

    public String getEstatus_fecha() { return estatus_fecha; }
    public void setEstatus_fecha(String value) { estatus_fecha = value; }

    public int getEstatus_usuario_id() { return estatus_usuario_id; }
    public void setEstatus_usuario_id(int value) { estatus_usuario_id = value; }

    public String getEstatus_usuario_nombre() { return estatus_usuario_nombre; }
    public void setEstatus_usuario_nombre(String value) { estatus_usuario_nombre = value; }

    /**
     * Reads the row matching ticket_id and ticket_co and returns whether it exists. On a miss the
     * other fields stay as they were.
     */
    public boolean load(SQLiteDatabase connexion) {
        boolean result = false;

        Cursor cursor = connexion.query("TicketUpdate",
                new String[] {"ticket_id", "ticket_co", "estatus_id", "estatus_nombre", "estatus_comentarios",
                        "estatus_fecha", "estatus_usuario_id", "estatus_usuario_nombre"},
                "ticket_id = ? and ticket_co = ?", new String[] { "" + ticket_id, "" + ticket_co}, null, null, null);

        // An empty result makes moveToFirst return false, and that value is what load returns.
        result = cursor.moveToFirst();

        if (result) {
            ticket_id = cursor.getInt(0);
            ticket_co = cursor.getInt(1);
            estatus_id = cursor.getInt(2);
            estatus_nombre = cursor.getString(3);
            estatus_comentarios = cursor.getString(4);
            estatus_fecha = cursor.getString(5);
            estatus_usuario_id = cursor.getInt(6);
            estatus_usuario_nombre = cursor.getString(7);
        }

        cursor.close();

        return result;
    }

    /**
     * Inserts a new row and returns true when insert yields a row ID above zero. insert gives -1
     * on error, and no existing row is updated.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("ticket_id", ticket_id);
        cv.put("ticket_co", ticket_co);
        cv.put("estatus_id", estatus_id);
        cv.put("estatus_nombre", estatus_nombre);
        cv.put("estatus_comentarios", estatus_comentarios);
        cv.put("estatus_fecha", estatus_fecha);
        cv.put("estatus_usuario_id", estatus_usuario_id);
        cv.put("estatus_usuario_nombre", estatus_usuario_nombre);

        return connexion.insert("TicketUpdate", null, cv) > 0;
    }

    /**
     * Removes the single row with this key and reports whether one was deleted.
     */
    public boolean remove(SQLiteDatabase connexion) {
        return connexion.delete("TicketUpdate", "ticket_id = ? and ticket_co = ?",
                new String[] { "" + ticket_id, "" + ticket_co }) > 0;
    }

    /**
     * Returns every row for padre's id, sorted by estatus_fecha descending. Because the column is
     * text, the order comes from string comparison, so it follows time only when the stored format
     * sorts that way.
     */
    public static ArrayList<TicketUpdate> getItems(SQLiteDatabase connexion, Ticket padre) {
        ArrayList<TicketUpdate> items = new ArrayList<TicketUpdate>();

        Cursor cursor = connexion.query("TicketUpdate",
                new String[] {"ticket_id", "ticket_co", "estatus_id", "estatus_nombre", "estatus_comentarios",
                        "estatus_fecha", "estatus_usuario_id", "estatus_usuario_nombre"},
                "ticket_id = ?", new String[] {"" + padre.getId()}, null, null, "estatus_fecha desc");

        if (cursor.moveToFirst()) {
            do {
                TicketUpdate item = new TicketUpdate();

                // Column indexes follow the projection order above.
                item.ticket_id = cursor.getInt(0);
                item.ticket_co = cursor.getInt(1);
                item.estatus_id = cursor.getInt(2);
                item.estatus_nombre = cursor.getString(3);
                item.estatus_comentarios = cursor.getString(4);
                item.estatus_fecha = cursor.getString(5);
                item.estatus_usuario_id = cursor.getInt(6);
                item.estatus_usuario_nombre = cursor.getString(7);

                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Deletes all rows for padre's id in one statement.
     */
    public static void remove(SQLiteDatabase connexion, Ticket padre) {
        connexion.delete("TicketUpdate", "ticket_id = ?", new String[] {"" + padre.getId()});
    }

    /**
     * Empties the whole table regardless of ticket.
     */
    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketUpdate", null, null);
    }
}
