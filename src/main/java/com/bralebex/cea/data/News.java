/*
 * Maps one row of the SQLite News table to a Serializable bean and back, with the same load, save,
 * remove and whole-table getItems and removeAll shape as the other table classes. The destacada
 * flag is a boolean here and an integer column in the table, converted on every read and write.
 * getItems takes no filter and returns all stored news, ordered newest-first by the text column
 * fecha_mysql.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;

public class News implements Serializable {

    private int id;
    private String titulo;
    private String descripcion;
    private boolean destacada;
    private String lugar;
    private String imagen;
    private String fecha_mysql;

    public News() {}
    public News(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public boolean isDestacada() {
        return destacada;
    }

    public void setDestacada(boolean destacada) {
        this.destacada = destacada;
    }

    public String getLugar() {
        return lugar;
    }

    public void setLugar(String lugar) {
        this.lugar = lugar;
    }

    public String getImagen() {
        return imagen;
    }

    public void setImagen(String imagen) {
        this.imagen = imagen;
    }

    public String getFecha_mysql() {
        return fecha_mysql;
    }

    public void setFecha_mysql(String fecha_mysql) {
        this.fecha_mysql = fecha_mysql;
    }

    /**
     * Percent-encodes imagen into a file name; a null imagen makes encode throw, and the result is
     * "".
     */
    public String getImageFileName() {
        try {
            return URLEncoder.encode(imagen, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * On a match every field, id included, is replaced from the row; with no match, the method
     * returns false and changes nothing.
     */
    public boolean load(SQLiteDatabase db) {
        boolean found = false;

        Cursor cursor = db.query("News",
            new String[]{"id", "titulo", "descripcion", "destacada", "lugar", "imagen", "fecha_mysql"},
            "id = ?", new String[]{id + ""}, null, null, null);
        if (found = cursor.moveToFirst()) {
            id = cursor.getInt(0);
            titulo = cursor.getString(1);
            descripcion = cursor.getString(2);
            // Any stored value above 0 reads as true, so 1 and 2 both give true.
            destacada = cursor.getInt(3) > 0;
            lugar = cursor.getString(4);
            imagen = cursor.getString(5);
            fecha_mysql = cursor.getString(6);
        }
        cursor.close();

        return found;
    }

    public boolean save(SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("titulo", titulo);
        values.put("descripcion", descripcion);
        // Written as 1 or 0, which the > 0 test in load and getItems maps back.
        values.put("destacada", destacada ? 1 : 0);
        values.put("lugar", lugar);
        values.put("imagen", imagen);
        values.put("fecha_mysql", fecha_mysql);
        // unique(id) on conflict replace turns this into insert-or-replace, and insert's -1 error
        // result makes it return false.
        return db.insert("News", null, values) > 0;
    }

    public boolean remove(SQLiteDatabase db) {
        return db.delete("News", "id = ?", new String[]{id + ""}) > 0;
    }

    public static ArrayList<News> getItems(SQLiteDatabase db) {
        ArrayList<News> items = new ArrayList<>();
        News item;

        // Sorting compares the stored text, so it is newest-first only while every fecha_mysql
        // value uses a form whose text order matches time order, such as zero-padded year, month
        // and day.
        Cursor cursor = db.query("News",
            new String[]{"id", "titulo", "descripcion", "destacada", "lugar", "imagen", "fecha_mysql"},
            null, null, null, null, "fecha_mysql desc");
        if (cursor.moveToFirst()) {
            do {
                item = new News();
                item.id = cursor.getInt(0);
                item.titulo = cursor.getString(1);
                item.descripcion = cursor.getString(2);
                item.destacada = cursor.getInt(3) > 0;
                item.lugar = cursor.getString(4);
                item.imagen = cursor.getString(5);
                item.fecha_mysql = cursor.getString(6);
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return items;
    }

    /**
     * Clears the table; a null where clause deletes every row.
     */
    public static void removeAll(SQLiteDatabase db) {
        db.delete("News", null, null);
    }
}
