/*
 * Stores the required documents of a procedure type in the ProcedureTypeDocument table, one row
 * per pair of procedureTypeId and consecutivo. Instance methods load, insert or delete a single
 * row by that pair. Static methods list or delete all rows of one ProcedureType, which is how
 * ProcedureType.load and save read and replace its document list, and removeAll clears the table.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ProcedureTypeDocument {

    /**
     * Forms the row key together with consecutivo; ProcedureType.save overwrites it with the
     * parent id before each save.
     */
    private int procedureTypeId;
    private int consecutivo;
    private String descripcion;

    public ProcedureTypeDocument() {
    }

    public ProcedureTypeDocument(int procedureTypeId, int consecutivo) {
        this.procedureTypeId = procedureTypeId;
        this.consecutivo = consecutivo;
    }

    public int getProcedureTypeId() {
        return procedureTypeId;
    }

    public void setProcedureTypeId(int procedureTypeId) {
        this.procedureTypeId = procedureTypeId;
    }

    public int getConsecutivo() {
        return consecutivo;
    }

    public void setConsecutivo(int consecutivo) {
        this.consecutivo = consecutivo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    /**
     * Returns true only when a row matches both key values; otherwise descripcion and the keys
     * keep their previous values.
     */
    public boolean load(SQLiteDatabase db) {
        boolean done = false;
        //#sql
        Cursor c = db.query(
                "ProcedureTypeDocument",
                //columnas: all fields
                new String[]{"procedureTypeId", "consecutivo", "descripcion"},
                //where
                "procedureTypeId = ? and consecutivo = ?",
                //values of where
                new String[]{"" + procedureTypeId, "" + consecutivo},
                //group by
                null,
                //having
                null,
                //order
                null
        );

        if (c.moveToFirst()) {
            done = true;
            procedureTypeId = c.getInt(0);
            consecutivo = c.getInt(1);
            descripcion = c.getString(2);
        }

        c.close();

        return done;
    }

    public boolean save(SQLiteDatabase db) {
        boolean done = false;

        ContentValues values = new ContentValues();
        values.put("procedureTypeId", procedureTypeId);
        values.put("consecutivo", consecutivo);
        values.put("descripcion", descripcion);

        //#sql
        long row = db.insert("ProcedureTypeDocument", null, values);

        // insert returns -1 on failure, so only a positive row id counts as saved.
        done = row > 0;

        return done;
    }

    public boolean remove(SQLiteDatabase db) {
        boolean done = false;

        int rowsDeleted = db.delete(
                "ProcedureTypeDocument",
                "procedureTypeId = ? and consecutivo = ?",
                new String[]{"" + procedureTypeId, "" + consecutivo}
        );

        done = rowsDeleted > 0;
        return done;
    }

    /**
     * Lists the rows of obj's id sorted alphabetically by descripcion rather than by consecutivo;
     * returns an empty list when there are none.
     */
    public static ArrayList<ProcedureTypeDocument> getItems(SQLiteDatabase db, ProcedureType obj) {
        ArrayList<ProcedureTypeDocument> items = new ArrayList<ProcedureTypeDocument>();

        Cursor c = db.query(
                "ProcedureTypeDocument",
                //columnas: all fields
                new String[]{"procedureTypeId", "consecutivo", "descripcion"},
                //where
                "procedureTypeId = ?",
                //values of where
                new String[]{"" + obj.getId()},
                //group by
                null,
                //having
                null,
                //order
                "descripcion");

        //Cargar resultados
        if (c.moveToFirst()) {
            do {
                ProcedureTypeDocument item = new ProcedureTypeDocument();
                item.procedureTypeId = c.getInt(0);
                item.consecutivo = c.getInt(1);
                item.descripcion = c.getString(2);

                items.add(item);

            } while (c.moveToNext());
        }

        c.close();

        return items;
    }

    /**
     * Deletes every document row for obj's id; ProcedureType.save calls it right before
     * reinserting its in-memory list.
     */
    public static void remove(SQLiteDatabase db, ProcedureType obj) {
        //#sql
        int deletedRows = db.delete(
                "ProcedureTypeDocument",
                "procedureTypeId = ?",
                new String[]{"" + obj.getId()}
        );
    }

    public static void removeAll(SQLiteDatabase db) {
        //#sql
        int deletedRows = db.delete(
                "ProcedureTypeDocument",
                null,
                null
        );
    }
}
