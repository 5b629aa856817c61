/*
 * Maps one row of TicketTypeRequirement, keyed by ticketTypeId plus consecutivo, to an object
 * describing one field of a ticket type: its kind in tipo_id, label, description, required flag
 * and display order. Rows come in through load, or through getItems, which TicketType.load calls
 * with itself as parent. Saving writes the row and, for single-choice lists only, replaces the
 * stored TicketTypeRequirementOption rows with the current opciones. valor lives only in memory:
 * no query reads or writes it, so it starts empty on every loaded object.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class TicketTypeRequirement {
    private int ticketTypeId;
    /**
     * Second half of the key; options store this value as their ticketTypeRequirementId.
     */
    private int consecutivo;
    private int tipo_id;
    private String tipo_nombre;
    private String requisito;
    private String descripcion;
    private boolean obligatorio;
    private int orden;
    /**
     * Not a table column; callers fill and read it through setValor and getValor.
     */
    private String valor;
    /**
     * Filled only by load, and only when tipo_id is TYPE_SINGLE_CHOICE_LIST; getItems leaves it
     * null.
     */
    private ArrayList<TicketTypeRequirementOption> opciones;

    /**
     * Values compared against tipo_id. In this class only TYPE_SINGLE_CHOICE_LIST changes
     * behaviour, by enabling option loading and saving.
     */
    public final static int TYPE_IMAGE = 1;
    public final static int TYPE_TEXT = 2;
    public final static int TYPE_INFO = 3;
    public final static int TYPE_INTEGER = 4;
    public final static int TYPE_DECIMAL = 5;
    public final static int TYPE_VIDEO = 6;
    public final static int TYPE_CONTRACT = 7;
    public final static int TYPE_SINGLE_CHOICE_LIST = 8;

    public TicketTypeRequirement() { }

    public TicketTypeRequirement(int ticketTypeId, int consecutivo) {
        this.ticketTypeId = ticketTypeId;
        this.consecutivo = consecutivo;
    }

    public int getTicketTypeId() { return ticketTypeId; }
    public void setTicketTypeId(int value) { ticketTypeId = value; }

    public int getConsecutivo() { return consecutivo; }
    public void setConsecutivo(int value) { consecutivo = value; }

    public int getTipo_id() { return tipo_id; }
    public void setTipo_id(int value) { tipo_id = value; }

    public String getTipo_nombre() { return tipo_nombre; }
    public void setTipo_nombre(String value) { tipo_nombre= value; }

    public String getRequisito() {
        return requisito;
    }
    public void setRequisito(String arg) { requisito = arg; }

    public String getDescripcion() { return descripcion; }
    public void setDescripcion(String value) { descripcion = value; }

    public boolean isObligatorio() { return obligatorio; }
    public void setObligatorio(boolean value) { obligatorio = value; }

    public int getOrden() { return orden; }
    public void setOrden(int value) { orden = value; }

    /**
     * Never returns null: a missing value is replaced by an empty string and kept, so later calls
     * return that same empty string.
     */
    public String getValor() {
        if (valor == null) {
            valor = "";
        }

        return valor;
    }

    public void setValor(String value) { valor = value; }

    public ArrayList<TicketTypeRequirementOption> getOpciones() { return opciones; }
    public void setOpciones(ArrayList<TicketTypeRequirementOption> arg) { opciones = arg; }

    /**
     * Reads the row matching both key fields and reports whether it exists; a miss leaves the
     * other fields unchanged.
     */
    public boolean load(SQLiteDatabase connexion) {
        boolean result = false;

        Cursor cursor = connexion.query("TicketTypeRequirement",
                new String[] {"ticketTypeId", "consecutivo", "tipo_id", "tipo_nombre", "requisito", "descripcion", "obligatorio", "orden"},
                "ticketTypeId = ? and consecutivo = ?",
                new String[] {"" + ticketTypeId, "" + consecutivo}, null, null, null);

        result = cursor.moveToFirst();

        if (result) {
            ticketTypeId = cursor.getInt(0);
            consecutivo = cursor.getInt(1);
            tipo_id = cursor.getInt(2);
            tipo_nombre = cursor.getString(3);
            requisito = cursor.getString(4);
            descripcion = cursor.getString(5);
            obligatorio = (cursor.getInt(6) > 0);
            orden = cursor.getInt(7);
        }

        cursor.close();

        // The test runs after the cursor is closed, so on a miss it uses whatever tipo_id the
        // object already had.
        if (tipo_id == TYPE_SINGLE_CHOICE_LIST) {
            opciones = TicketTypeRequirementOption.getItems(connexion, this);
        }

        return result;
    }

    /**
     * Inserts this requirement as a new row and returns true when insert gives a row ID above
     * zero. insert returns -1 on error, and no existing row is updated.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("ticketTypeId", ticketTypeId);
        cv.put("consecutivo", consecutivo);
        cv.put("tipo_id", tipo_id);
        cv.put("tipo_nombre", tipo_nombre);
        cv.put("requisito", requisito);
        cv.put("descripcion", descripcion);
        cv.put("obligatorio", (obligatorio ? 1 : 0));
        cv.put("orden", orden);

        // Options are rewritten only for single-choice lists with a non-null list. The stored
        // options for this key are deleted, then each option is stamped with ticketTypeId and
        // consecutivo before its own insert. A requirement of another type keeps any option rows
        // already stored.
        if (tipo_id == TYPE_SINGLE_CHOICE_LIST && opciones != null) {
            TicketTypeRequirementOption.remove(connexion, this);

            for (TicketTypeRequirementOption o : opciones) {
                o.setTicketTypeId(ticketTypeId);
                o.setTicketTypeRequirementId(consecutivo);
                o.save(connexion);
            }
        }

        return connexion.insert("TicketTypeRequirement", null, cv) > 0;
    }

    /**
     * Deletes just this requirement row; its options remain in their own table.
     */
    public boolean remove(SQLiteDatabase connexion) {
        return connexion.delete("TicketTypeRequirement", "ticketTypeId = ? and consecutivo = ?",
                new String[] {"" + ticketTypeId, "" + consecutivo}) > 0;
    }

    /**
     * Lists every requirement stored under padre's id, ordered by orden, without loading options.
     * It does not check estatus or any other flag of the parent.
     */
    public static ArrayList<TicketTypeRequirement> getItems(SQLiteDatabase connexion, TicketType padre) {
        ArrayList<TicketTypeRequirement> items = new ArrayList<TicketTypeRequirement>();

        Cursor cursor = connexion.query("TicketTypeRequirement",
                new String[] {"ticketTypeId", "consecutivo", "tipo_id", "tipo_nombre", "requisito", "descripcion", "obligatorio", "orden"},
                "ticketTypeId = ?",
                new String[] {"" + padre.getId()}, null, null, "orden");

        if (cursor.moveToFirst()) {
            do {
                TicketTypeRequirement item = new TicketTypeRequirement();

                // Column indexes follow the projection order above.
                item.ticketTypeId = cursor.getInt(0);
                item.consecutivo = cursor.getInt(1);
                item.tipo_id = cursor.getInt(2);
                item.tipo_nombre = cursor.getString(3);
                item.requisito = cursor.getString(4);
                item.descripcion = cursor.getString(5);
                item.obligatorio = (cursor.getInt(6) > 0);
                item.orden = cursor.getInt(7);

                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Deletes every requirement belonging to padre but leaves their option rows in place.
     * TicketType.save calls it before reinserting its list.
     */
    public static void remove(SQLiteDatabase connexion, TicketType padre) {
        connexion.delete("TicketTypeRequirement", "ticketTypeId = ?", new String[] {"" + padre.getId()});
    }

    /**
     * Empties only this table, leaving the option rows in place.
     */
    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("TicketTypeRequirement", null, null);
    }
}
