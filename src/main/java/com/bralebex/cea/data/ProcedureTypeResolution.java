/*
 * Stores the resolution criteria of a procedure type in the ProcedureTypeResolution table, one row
 * per pair of procedureTypeId and consecutivo. Instance methods read, insert or delete one row by
 * that pair. Static getItems and remove act on all rows of one ProcedureType, and
 * ProcedureType.load and save call them to fill and replace its criteria list; removeAll clears
 * the table.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ProcedureTypeResolution {

    /**
     * Together with consecutivo identifies the row for load and remove; ProcedureType.save sets it
     * to the parent id before saving.
     */
    private int procedureTypeId;
    private int consecutivo;
    private String descripcion;

    public ProcedureTypeResolution() {
    }

    public ProcedureTypeResolution(int procedureTypeId, int consecutivo) {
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
     * Needs both key fields set first, usually through the two-argument constructor; returns true
     * only when that exact row exists.
     */
    public boolean load(SQLiteDatabase db) {
        boolean done = false;
        //#sql
        Cursor c = db.query(
                "ProcedureTypeResolution",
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
        long row = db.insert("ProcedureTypeResolution", null, values);

        // A result of -1 from insert marks a failure, such as a duplicate key if the table
        // declares one.
        done = row > 0;

        return done;
    }

    /**
     * Removes at most the rows matching both keys and reports whether any row was deleted.
     */
    public boolean remove(SQLiteDatabase db) {
        boolean done = false;

        int rowsDeleted = db.delete(
                "ProcedureTypeResolution",
                "procedureTypeId = ? and consecutivo = ?",
                new String[]{"" + procedureTypeId, "" + consecutivo}
        );

        done = rowsDeleted > 0;
        return done;
    }

    /**
     * Criteria come back sorted by descripcion text, not by consecutivo, so the display order can
     * differ from the numbering.
     */
    public static ArrayList<ProcedureTypeResolution> getItems(SQLiteDatabase db, ProcedureType obj) {
        ArrayList<ProcedureTypeResolution> items = new ArrayList<ProcedureTypeResolution>();

        Cursor c = db.query(
                "ProcedureTypeResolution",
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
                ProcedureTypeResolution item = new ProcedureTypeResolution();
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
     * Clears all criteria for obj's id; this is the first half of ProcedureType.save's replace
     * step.
     */
    public static void remove(SQLiteDatabase db, ProcedureType obj) {
        //#sql
        int deletedRows = db.delete(
                "ProcedureTypeResolution",
                "procedureTypeId = ?",
                new String[]{"" + obj.getId()}
        );
    }

    public static void removeAll(SQLiteDatabase db) {
        //#sql
        int deletedRows = db.delete(
                "ProcedureTypeResolution",
                null,
                null
        );
    }
}
