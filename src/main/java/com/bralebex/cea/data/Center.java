/*
 * Maps one row of the SQLite Center table to a Serializable bean and back. load fills an instance
 * from the row matching its id, save writes all nine columns, and remove deletes by id. The static
 * getItems and removeAll work on the whole table. Column order in each query matches the cursor
 * indexes read after it, so adding a column means changing the column array and every index
 * together.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

public class Center implements Serializable {

    /**
     * Key used by load and remove; a Center made with the no-arg constructor has id 0.
     */
    private int id;
    private String nombre;
    private String descripcion;
    private String direccion;
    private String honorarios;
    private String tramites;

    private String imagen;
    private double latitud;
    private double longitud;

    public Center() {}
    public Center(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getDireccion() {
        return direccion;
    }

    public void setDireccion(String direccion) {
        this.direccion = direccion;
    }

    public String getHonorarios() {
        return honorarios;
    }

    public void setHonorarios(String honorarios) {
        this.honorarios = honorarios;
    }

    public String getTramites() {
        return tramites;
    }

    public void setTramites(String tramites) {
        this.tramites = tramites;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public double getLatitud() {
        return latitud;
    }

    public void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public double getLongitud() {
        return longitud;
    }

    public void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    /**
     * Percent-encodes the image value so it can serve as a file name, e.g. "a b/c.jpg" becomes
     * "a+b%2Fc.jpg". A null image makes encode throw, and the catch returns an empty string.
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns false and leaves every field unchanged when no row has this id; on a hit, all
     * fields, id included, are overwritten from the row.
     */
    public boolean load(SQLiteDatabase db) {
        boolean found = false;

        Cursor cursor = db.query("Center",
            new String[]{"id", "nombre", "descripcion", "direccion", "honorarios", "tramites", "imagen", "latitud", "longitud"},
            "id = ?", new String[]{id + ""}, null, null, null);
        // Assignment inside the condition: found takes moveToFirst's result, which is true only
        // when the cursor has a row.
        if (found = cursor.moveToFirst()) {
            id = cursor.getInt(0);
            nombre = cursor.getString(1);
            descripcion = cursor.getString(2);
            direccion = cursor.getString(3);
            honorarios = cursor.getString(4);
            tramites = cursor.getString(5);
            imagen = cursor.getString(6);
            latitud = cursor.getDouble(7);
            longitud = cursor.getDouble(8);
        }
        cursor.close();

        return found;
    }

    /**
     * The table declares unique(id) on conflict replace, so saving an id that already exists
     * replaces that row instead of failing. insert returns the new row id or -1 on error, hence
     * the > 0 test.
     */
    public boolean save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nombre", nombre);
        values.put("descripcion", descripcion);
        values.put("direccion", direccion);
        values.put("honorarios", honorarios);
        values.put("tramites", tramites);
        values.put("imagen", imagen);
        values.put("latitud", latitud);
        values.put("longitud", longitud);
        return db.insert("Center", null, values) > 0;
    }

    public boolean remove(SQLiteDatabase db) {
        return db.delete("Center", "id = ?", new String[]{id + ""}) > 0;
    }

    /**
     * Matches rows whose nombre or direccion contains search anywhere, sorted by nombre. For
     * example, search "centro" becomes "%centro%" for both columns. An empty search becomes "%%",
     * which matches every row where either column is non-null, and any % or _ typed in search act
     * as LIKE wildcards.
     */
    public static ArrayList<Center> getItems(SQLiteDatabase db, String search) {
        ArrayList<Center> items = new ArrayList<>();
        Center item;

        Cursor cursor = db.query("Center",
            new String[]{"id", "nombre", "descripcion", "direccion", "honorarios", "tramites", "imagen", "latitud", "longitud"},
            "nombre like ? or direccion like ?", new String[]{"%" + search + "%", "%" + search + "%"}, null, null, "nombre");
        if (cursor.moveToFirst()) {
            do {
                item = new Center();
                item.id = cursor.getInt(0);
                item.nombre = cursor.getString(1);
                item.descripcion = cursor.getString(2);
                item.direccion = cursor.getString(3);
                item.honorarios = cursor.getString(4);
                item.tramites = cursor.getString(5);
                item.imagen = cursor.getString(6);
                item.latitud = cursor.getDouble(7);
                item.longitud = cursor.getDouble(8);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    /**
     * A null where clause makes delete remove every row.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.delete("Center", null, null);
    }
}
