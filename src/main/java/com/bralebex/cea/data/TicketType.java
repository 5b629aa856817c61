/*
 * Maps one row of the TicketType table to an object and back, using the SQLiteDatabase passed into
 * each call rather than holding a connection. load and save also carry the list of
 * TicketTypeRequirement children. load refills that list by this id. save, when the list is set,
 * deletes the stored children and writes each one stamped with this id before inserting the parent
 * row. getItems and getCommonItems build lightweight objects whose requirement list stays null, so
 * they only read and filter active types.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TicketType {
    private int id;
    private String nombre;
    private boolean estatus;
    private String imagen;
    private boolean frecuente;
    /**
     * Null until load runs. save treats null as "leave stored requirements alone", so saving an
     * object from getItems or getCommonItems never touches the requirement table.
     */
    private ArrayList<TicketTypeRequirement> requisitos;

    public TicketType() { }

    public TicketType(int id) {
        this.id = id;
    }

    public int getId() { return id; }
    public void setId(int value) { id = value; }

    public String getNombre() { return nombre; }
    public void setNombre(String value) { nombre = value; }

    public boolean isEstatus() { return estatus; }
    public void setEstatus(boolean value) { estatus = value; }

    public String getImagen() { return imagen; }
    public void setImagen(String value) { imagen = value; }

    public boolean isFrecuente() { return frecuente; }
    public void setFrecuente(boolean value) { frecuente = value; }

    public ArrayList<TicketTypeRequirement> getRequisitos() { return requisitos; }

    /**
     * Percent-encodes the image name for use as a file name, so "foto 1.png" becomes "foto+1.png".
     * A null imagen makes encode throw, and the catch turns that into an empty string.
     */
    public String getImageFileName() {
        try {
            return java.net.URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Fills this object from the row whose id matches the current id and returns whether that row
     * exists. On a miss the fields keep their previous values.
     */
    public boolean load(SQLiteDatabase connexion) {
        boolean result = false;

        Cursor cursor = connexion.query("TicketType",
                new String[] {"id", "nombre", "estatus", "imagen", "frecuente"},
                "id = ?", new String[] {"" + id}, null, null, null);

        // moveToFirst is false on an empty cursor, which doubles as the found flag.
        result = cursor.moveToFirst();

        if (result) {
            id = cursor.getInt(0);
            nombre = cursor.getString(1);
            estatus = (cursor.getInt(2) > 0);
            imagen = cursor.getString(3);
            frecuente = (cursor.getInt(4) > 0);
        }

        cursor.close();

        // Runs even when no row was found, so requisitos is always replaced by the requirements
        // stored under this id, possibly an empty list.
        requisitos = TicketTypeRequirement.getItems(connexion, this);

        return result;
    }

    /**
     * Inserts this type as a new row and returns true only if insert reported a row ID above zero.
     * insert returns -1 on error, and no existing row is updated.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("nombre", nombre);
        cv.put("estatus", (estatus ? 1 : 0));
        cv.put("imagen", imagen);
        cv.put("frecuente", frecuente);

        // Replaces the children wholesale: every stored requirement for this id is deleted, then
        // each listed one is given this id and saved. Each requirement's save in turn rewrites its
        // options when it is a single-choice list.
        if (requisitos != null) {
            TicketTypeRequirement.remove(connexion, this);

            for (TicketTypeRequirement o : requisitos) {
                o.setTicketTypeId(id);
                o.save(connexion);
            }
        }

        return connexion.insert("TicketType", null, cv) > 0;
    }

    public boolean remove(SQLiteDatabase connexion) {
        // Deletes only this row; requirement rows under the same id stay unless removed through
        // TicketTypeRequirement.remove.
        return connexion.delete("TicketType", "id = ?", new String[] { "" + id }) > 0;
    }

    /**
     * Returns active types (estatus above zero) whose name contains filter, ordered by name. For
     * filter "pago" the LIKE pattern is "%pago%", and SQLite's LIKE ignores ASCII case.
     */
    public static ArrayList<TicketType> getItems(SQLiteDatabase connexion, String filter) {
        ArrayList<TicketType> items = new ArrayList<TicketType>();

        Cursor cursor = connexion.query("TicketType",
                new String[] {"id", "nombre", "estatus", "imagen", "frecuente"},
                "estatus > 0 and nombre like ?",
                new String[] {"%" + filter + "%"}, null, null, "nombre");

        if (cursor.moveToFirst()) {
            do {
                TicketType item = new TicketType();

                // Fields are assigned directly by column index, which must match the order of the
                // projection above.
                item.id = cursor.getInt(0);
                item.nombre = cursor.getString(1);
                item.estatus = (cursor.getInt(2) > 0);
                item.imagen = cursor.getString(3);
                item.frecuente = (cursor.getInt(4) > 0);

                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Returns types that are both active and marked frecuente, ordered by name, with requisitos
     * left null as in getItems.
     */
    public static ArrayList<TicketType> getCommonItems(SQLiteDatabase connexion) {
        ArrayList<TicketType> items = new ArrayList<TicketType>();

        Cursor cursor = connexion.query("TicketType",
                new String[] {"id", "nombre", "estatus", "imagen", "frecuente"}, "estatus > 0 and frecuente > 0",
                null, null, null, "nombre");

        if (cursor.moveToFirst()) {
            do {
                TicketType item = new TicketType();

                item.id = cursor.getInt(0);
                item.nombre = cursor.getString(1);
                item.estatus = (cursor.getInt(2) > 0);
                item.imagen = cursor.getString(3);
                item.frecuente = (cursor.getInt(4) > 0);

                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Clears this table only; the requirement and option tables need their own removeAll.
     */
    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketType", null, null);
    }
}
