/*
 * Maps a row of the SQLite Contract table, keyed by the text column contrato, to a bean and back.
 * load, save and remove act on the row whose contrato equals this instance's, while the static
 * getItems and removeAll act on the whole table. Cursor indexes follow the order of the column
 * arrays in each query.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Contract {

    private String contrato;
    private String palabra;
    private String nombre;
    private String direccion;
    private String fecha;

    public Contract() {}
    public Contract(String contrato) {
        this.contrato = contrato;
    }

    public String getContrato() {
        return contrato;
    }

    public void setContrato(String contrato) {
        this.contrato = contrato;
    }

    public String getPalabra() {
        return palabra;
    }

    public void setPalabra(String palabra) {
        this.palabra = palabra;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public boolean load(SQLiteDatabase db) {
        boolean found = false;

        // contrato + "" turns a null contrato into the text "null", so a Contract with no number
        // looks up a row with that literal key.
        Cursor cursor = db.query("Contract",
            new String[]{"contrato", "palabra", "nombre", "direccion", "fecha"},
            "contrato = ?", new String[]{contrato + ""}, null, null, null);
        // found is assigned from moveToFirst; with no matching row the fields keep their values.
        if (found = cursor.moveToFirst()) {
            contrato = cursor.getString(0);
            palabra = cursor.getString(1);
            nombre = cursor.getString(2);
            direccion = cursor.getString(3);
            fecha = cursor.getString(4);
        }
        cursor.close();

        return found;
    }

    /**
     * unique(contrato) on conflict replace makes this an insert-or-replace on the contract number,
     * and the > 0 test treats insert's -1 error result as false.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("contrato", contrato);
        values.put("palabra", palabra);
        values.put("nombre", nombre);
        values.put("direccion", direccion);
        values.put("fecha", fecha);
        return db.insert("Contract", null, values) > 0;
    }

    public boolean remove(SQLiteDatabase db) {
        return db.delete("Contract", "contrato = ?", new String[]{contrato + ""}) > 0;
    }

    /**
     * Search text is wrapped in % and matched against contrato, nombre and direccion. Results are
     * sorted by contrato as text, so "10" comes before "9".
     */
    public static ArrayList<Contract> getItems(SQLiteDatabase db, String search) {
        ArrayList<Contract> items = new ArrayList<>();
        Contract item;

        Cursor cursor = db.query("Contract",
            new String[]{"contrato", "palabra", "nombre", "direccion", "fecha"},
            "contrato like ? or nombre like ? or direccion like ?", new String[]{"%" + search + "%", "%" + search + "%", "%" + search + "%"}, null, null, "contrato");
        if (cursor.moveToFirst()) {
            do {
                item = new Contract();
                item.contrato = cursor.getString(0);
                item.palabra = cursor.getString(1);
                item.nombre = cursor.getString(2);
                item.direccion = cursor.getString(3);
                item.fecha = cursor.getString(4);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    /**
     * Deletes every row, since the where clause is null.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.delete("Contract", null, null);
    }
}
