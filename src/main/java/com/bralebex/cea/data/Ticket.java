package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * One of the user's reports, cached in the local Ticket table and keyed by id. Gson fills it from
 * tickets/listado, seguimiento and requisitos included; stored, those two live in their own tables
 * and only load() reads them back.
 */
public class Ticket {
    /**
     * The table's columns, in the order that read() expects them.
     */
    private static final String[] COLUMNS = {"id", "comentarios", "referencia", "tipo_id", "tipo_nombre",
            "tipo_imagen", "estructura", "colonia_id", "colonia", "cp", "calle", "num_exterior", "num_interior",
            "estatus_id", "estatus_nombre", "estatus_color", "estatus_comentarios", "estatus_fecha",
            "estatus_usuario_id", "estatus_usuario_nombre", "latitud", "longitud", "creador_id", "creador_nombre",
            "creador_paterno", "creador_materno", "creador_correo", "creador_telefono", "fecha_creacion"};

    private int id;
    private String comentarios;
    private String referencia;
    private int tipo_id;
    private String tipo_nombre;
    private String tipo_imagen;
    private String estructura;
    private int colonia_id;
    private String colonia;
    private String cp;
    private String calle;
    private String num_exterior;
    private String num_interior;
    private int estatus_id;
    private String estatus_nombre;
    private String estatus_color;
    private String estatus_comentarios;
    private String estatus_fecha;
    private int estatus_usuario_id;
    private String estatus_usuario_nombre;
    private double latitud;
    private double longitud;
    private int creador_id;
    private String creador_nombre;
    private String creador_paterno;
    private String creador_materno;
    private String creador_correo;
    private String creador_telefono;
    private String fecha_creacion;
    private ArrayList<TicketUpdate> seguimiento;
    private ArrayList<TicketRequirement> requisitos;

    public Ticket() { }

    public Ticket(int id) {
        this.id = id;
    }

    public int getId() { return id; }

    public String getTipo_nombre() { return tipo_nombre; }

    public String getTipo_imagen() { return tipo_imagen; }

    public String getColonia() { return colonia; }

    public String getCp() { return cp; }

    public String getCalle() { return calle; }

    public String getNum_exterior() { return num_exterior; }

    public String getNum_interior() { return num_interior; }

    public String getEstatus_nombre() { return estatus_nombre; }

    /**
     * A colour for Color.parseColor, e.g. "#FF9900".
     */
    public String getEstatus_color() { return estatus_color; }

    /**
     * "yyyy-MM-dd HH:mm:ss", as are fecha_creacion and the updates' dates.
     */
    public String getEstatus_fecha() { return estatus_fecha; }

    public double getLatitud() { return latitud; }

    public double getLongitud() { return longitud; }

    public String getFecha_creacion() { return fecha_creacion; }

    public ArrayList<TicketUpdate> getSeguimiento() { return seguimiento; }

    public ArrayList<TicketRequirement> getRequisitos() { return requisitos; }

    /**
     * URL-encodes tipo_imagen for use as a file name, as TicketType.getImageFileName does for the
     * same image. A null tipo_imagen gives "".
     */
    public String getTypeImageFileName() {
        try {
            return java.net.URLEncoder.encode(tipo_imagen, "UTF-8");
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Fills this object from the row whose id matches; returns false and leaves the columns'
     * fields unchanged when there is none. seguimiento and requisitos are replaced either way
     * (empty lists when none are stored).
     */
    public boolean load(SQLiteDatabase connexion) {
        Cursor cursor = connexion.query("Ticket", COLUMNS, "id = ?", new String[] {"" + id}, null, null, null);

        boolean result = cursor.moveToFirst();

        if (result) {
            read(cursor);
        }

        cursor.close();

        seguimiento = TicketUpdate.getItems(connexion, this);
        requisitos = TicketRequirement.getItems(connexion, this);

        return result;
    }

    /**
     * A non-null seguimiento or requisitos replaces this id's stored updates or requirements, each
     * rewritten under this id; a null list leaves them untouched. The ticket row is an upsert.
     */
    public boolean save(SQLiteDatabase connexion) {
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("comentarios", comentarios);
        cv.put("referencia", referencia);
        cv.put("tipo_id", tipo_id);
        cv.put("tipo_nombre", tipo_nombre);
        cv.put("tipo_imagen", tipo_imagen);
        cv.put("estructura", estructura);
        cv.put("colonia_id", colonia_id);
        cv.put("colonia", colonia);
        cv.put("cp", cp);
        cv.put("calle", calle);
        cv.put("num_exterior", num_exterior);
        cv.put("num_interior", num_interior);
        cv.put("estatus_id", estatus_id);
        cv.put("estatus_nombre", estatus_nombre);
        cv.put("estatus_color", estatus_color);
        cv.put("estatus_comentarios", estatus_comentarios);
        cv.put("estatus_fecha", estatus_fecha);
        cv.put("estatus_usuario_id", estatus_usuario_id);
        cv.put("estatus_usuario_nombre", estatus_usuario_nombre);
        cv.put("latitud", latitud);
        cv.put("longitud", longitud);
        cv.put("creador_id", creador_id);
        cv.put("creador_nombre", creador_nombre);
        cv.put("creador_paterno", creador_paterno);
        cv.put("creador_materno", creador_materno);
        cv.put("creador_correo", creador_correo);
        cv.put("creador_telefono", creador_telefono);
        cv.put("fecha_creacion", fecha_creacion);

        if (seguimiento != null) {
            TicketUpdate.remove(connexion, this);

            for (TicketUpdate o : seguimiento) {
                o.setTicket_id(id);
                o.save(connexion);
            }
        }

        if (requisitos != null) {
            TicketRequirement.remove(connexion, this);

            for (TicketRequirement o : requisitos) {
                o.setTicket_id(id);
                o.save(connexion);
            }
        }

        return connexion.insert("Ticket", null, cv) > 0;
    }

    /**
     * Tickets whose tipo_nombre contains filter, or whose id does, newest (highest id) first. An
     * empty filter matches them all. seguimiento and requisitos stay null on these items.
     */
    public static ArrayList<Ticket> getItems(SQLiteDatabase connexion, String filter) {
        ArrayList<Ticket> items = new ArrayList<Ticket>();

        Cursor cursor = connexion.query("Ticket", COLUMNS, "ifnull(tipo_nombre, '') like ? or id like ?",
                new String[] {"%" + filter + "%", "%" + filter + "%"}, null, null, "id desc");

        if (cursor.moveToFirst()) {
            do {
                Ticket item = new Ticket();
                item.read(cursor);
                items.add(item);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return items;
    }

    /**
     * Empties the Ticket table with every ticket's updates, requirements and options, as
     * Connector.getTickets does before saving the server's list.
     */
    public static void removeAll(SQLiteDatabase connexion) {
        connexion.delete("Ticket", null, null);
        TicketUpdate.removeAll(connexion);
        TicketRequirement.removeAll(connexion);
        TicketRequirementOption.removeAll(connexion);
    }

    /**
     * Copies the current row, queried with COLUMNS, into the fields.
     */
    private void read(Cursor cursor) {
        id = cursor.getInt(0);
        comentarios = cursor.getString(1);
        referencia = cursor.getString(2);
        tipo_id = cursor.getInt(3);
        tipo_nombre = cursor.getString(4);
        tipo_imagen = cursor.getString(5);
        estructura = cursor.getString(6);
        colonia_id = cursor.getInt(7);
        colonia = cursor.getString(8);
        cp = cursor.getString(9);
        calle = cursor.getString(10);
        num_exterior = cursor.getString(11);
        num_interior = cursor.getString(12);
        estatus_id = cursor.getInt(13);
        estatus_nombre = cursor.getString(14);
        estatus_color = cursor.getString(15);
        estatus_comentarios = cursor.getString(16);
        estatus_fecha = cursor.getString(17);
        estatus_usuario_id = cursor.getInt(18);
        estatus_usuario_nombre = cursor.getString(19);
        latitud = cursor.getDouble(20);
        longitud = cursor.getDouble(21);
        creador_id = cursor.getInt(22);
        creador_nombre = cursor.getString(23);
        creador_paterno = cursor.getString(24);
        creador_materno = cursor.getString(25);
        creador_correo = cursor.getString(26);
        creador_telefono = cursor.getString(27);
        fecha_creacion = cursor.getString(28);
    }
}
