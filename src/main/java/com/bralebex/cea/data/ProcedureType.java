/*
 * Persists a procedure type and its two child lists in SQLite. The ProcedureType row holds the
 * scalar fields, while ProcedureTypeDocument and ProcedureTypeResolution rows hold the required
 * documents and resolution criteria, linked by procedureTypeId. load reads the parent row by id
 * and then refills both child lists through their getItems. save replaces each non-null child list
 * in the database before inserting the parent row. getItems searches by name and leaves the child
 * lists unset, and booleans are stored as integer columns holding 1 or 0.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class ProcedureType {

    private int id;
    private String nombre;
    private String descripcion;
    private String sDatosContacto;
    private String sHorario;
    private String sFundamentoJuridico;
    private String sQuejas;
    private String sVigencia;
    private String sPlazoRespuesta;
    private String sDatosRequeridos;
    private String costo;
    private String mensaje_whatsapp;
    /**
     * Stored in the integer column activo as 1 for true and 0 for false; reads treat any value
     * above zero as true.
     */
    private boolean activo;
    private boolean eliminado;

    // Relaciones
    private ArrayList<ProcedureTypeDocument> documentos_requeridos;
    /**
     * For save, a null list leaves the stored child rows untouched, while an empty list deletes
     * all of them for this id.
     */
    private ArrayList<ProcedureTypeResolution> criterios_de_resolucion;

    public ProcedureType() {
    }

    public ProcedureType(int id) {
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

    public String getSDatosContacto() {
        return sDatosContacto;
    }

    public void setSDatosContacto(String sDatosContacto) {
        this.sDatosContacto = sDatosContacto;
    }

    public String getSHorario() {
        return sHorario;
    }

    public void setSHorario(String sHorario) {
        this.sHorario = sHorario;
    }

    public String getSFundamentoJuridico() {
        return sFundamentoJuridico;
    }

    public void setSFundamentoJuridico(String sFundamentoJuridico) {
        this.sFundamentoJuridico = sFundamentoJuridico;
    }

    public String getSQuejas() {
        return sQuejas;
    }

    public void setSQuejas(String sQuejas) {
        this.sQuejas = sQuejas;
    }

    public String getSVigencia() {
        return sVigencia;
    }

    public void setSVigencia(String sVigencia) {
        this.sVigencia = sVigencia;
    }

    public String getSPlazoRespuesta() {
        return sPlazoRespuesta;
    }

    public void setSPlazoRespuesta(String sPlazoRespuesta) {
        this.sPlazoRespuesta = sPlazoRespuesta;
    }

    public String getSDatosRequeridos() {
        return sDatosRequeridos;
    }

    public void setSDatosRequeridos(String sDatosRequeridos) {
        this.sDatosRequeridos = sDatosRequeridos;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public String getMensaje_whatsapp() {
        return mensaje_whatsapp;
    }

    public void setMensaje_whatsapp(String mensaje_whatsapp) {
        this.mensaje_whatsapp = mensaje_whatsapp;
    }

    public boolean isActivo() {
        return activo;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public boolean isEliminado() {
        return eliminado;
    }

    public void setEliminado(boolean eliminado) {
        this.eliminado = eliminado;
    }


    public ArrayList<ProcedureTypeDocument> getDocumentos_requeridos() {
        return documentos_requeridos;
    }

    public void setDocumentos_requeridos(ArrayList<ProcedureTypeDocument> documentos_requeridos) {
        this.documentos_requeridos = documentos_requeridos;
    }

    public ArrayList<ProcedureTypeResolution> getCriterios_de_resolucion() {
        return criterios_de_resolucion;
    }

    public void setCriterios_de_resolucion(ArrayList<ProcedureTypeResolution> criterios_de_resolucion) {
        this.criterios_de_resolucion = criterios_de_resolucion;
    }

    /**
     * Looks up the row whose id equals the current id and returns true only when found. Both child
     * lists are queried afterwards with the same id whether or not the row exists, so they are
     * replaced with fresh, possibly empty lists even when this returns false.
     */
    public boolean load(SQLiteDatabase db) {
        boolean done = false;
        //#sql
        Cursor c = db.query(
                "ProcedureType",
                //columnas: all fields
                new String[]{"id", "nombre", "descripcion", "sDatosContacto", "sHorario", "sFundamentoJuridico", "sQuejas", "sVigencia", "sPlazoRespuesta", "sDatosRequeridos", "costo", "mensaje_whatsapp", "activo", "eliminado"},
                //where
                "id = ?",
                //values of where
                new String[]{"" + id},
                //group by
                null,
                //having
                null,
                //order
                null
        );

        // Indexes 0 to 13 follow the column array of the query above; reordering that array
        // requires changing these reads to match.
        if (c.moveToFirst()) {
            done = true;
            id = c.getInt(0);
            nombre = c.getString(1);
            descripcion = c.getString(2);
            sDatosContacto = c.getString(3);
            sHorario = c.getString(4);
            sFundamentoJuridico = c.getString(5);
            sQuejas = c.getString(6);
            sVigencia = c.getString(7);
            sPlazoRespuesta = c.getString(8);
            sDatosRequeridos = c.getString(9);
            costo = c.getString(10);
            mensaje_whatsapp = c.getString(11);
            activo = c.getInt(12) > 0;
            eliminado = c.getInt(13) > 0;
        }

        c.close();

        // Runs after the cursor is closed and uses getId, so each child query sees the id just
        // read or, when no row matched, the id the caller set.
        documentos_requeridos = ProcedureTypeDocument.getItems(db, this);
        criterios_de_resolucion = ProcedureTypeResolution.getItems(db, this);

        return done;
    }

    /**
     * Writes with insert only, so saving an id that already exists succeeds or fails according to
     * the table's constraints. The return value reflects only the parent insert, not the child
     * saves.
     */
    public boolean save(SQLiteDatabase db) {
        boolean done = false;

        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("nombre", nombre);
        values.put("descripcion", descripcion);
        values.put("sDatosContacto", sDatosContacto);
        values.put("sHorario", sHorario);
        values.put("sFundamentoJuridico", sFundamentoJuridico);
        values.put("sQuejas", sQuejas);
        values.put("sVigencia", sVigencia);
        values.put("sPlazoRespuesta", sPlazoRespuesta);
        values.put("sDatosRequeridos", sDatosRequeridos);
        values.put("costo", costo);
        values.put("mensaje_whatsapp", mensaje_whatsapp);
        values.put("activo", activo ? 1 : 0);
        values.put("eliminado", eliminado ? 1 : 0);

        // Sub-items

        if (documentos_requeridos != null) {
            // Deleting every stored child for this id before reinserting makes the table match the
            // list exactly; for example, a list of two documents replaces three stored rows with
            // those two.
            ProcedureTypeDocument.remove(db, this);

            for (ProcedureTypeDocument rel : documentos_requeridos) {
                // Each child is stamped with this.id so its link matches the parent, even when it
                // was built or loaded under another id.
                rel.setProcedureTypeId(this.id);
                rel.save(db);
            }
        }

        if (criterios_de_resolucion != null) {
            ProcedureTypeResolution.remove(db, this);

            for (ProcedureTypeResolution rel : criterios_de_resolucion) {
                rel.setProcedureTypeId(this.id);
                rel.save(db);
            }
        }

        //#sql
        long row = db.insert("ProcedureType", null, values);

        // insert returns -1 on failure, so a positive row id means the parent row was written.
        done = row > 0;

        return done;
    }

    /**
     * Deletes only the ProcedureType row; rows in the two child tables stay unless removed through
     * their static remove methods.
     */
    public boolean remove(SQLiteDatabase db) {
        boolean done = false;

        int rowsDeleted = db.delete(
                "ProcedureType",
                "id = ?",
                new String[]{"" + id}
        );

        done = rowsDeleted > 0;
        return done;
    }

    /**
     * Matches names containing filtro anywhere, through LIKE with a percent sign on both sides,
     * sorted by nombre. For example, filtro "agua" matches "Alta de agua", and SQLite's LIKE
     * ignores ASCII letter case by default. Any percent sign or underscore inside filtro also acts
     * as a wildcard. Child lists are not loaded and stay null, so save on a listed item leaves its
     * stored children alone.
     */
    public static ArrayList<ProcedureType> getItems(SQLiteDatabase db, String filtro) {
        ArrayList<ProcedureType> items = new ArrayList<ProcedureType>();

        //#sql
        Cursor c = db.query(
                "ProcedureType",
                //columnas: all fields
                new String[]{"id", "nombre", "descripcion", "sDatosContacto", "sHorario", "sFundamentoJuridico", "sQuejas", "sVigencia", "sPlazoRespuesta", "sDatosRequeridos", "costo", "mensaje_whatsapp", "activo", "eliminado"},
                //where
                "nombre like ?",
                //values of where
                new String[]{"%" + filtro + "%"},
                //group by
                null,
                //having
                null,
                //order
                "nombre");

        //Cargar resultados
        if (c.moveToFirst()) {
            do {
                ProcedureType item = new ProcedureType();
                item.id = c.getInt(0);
                item.nombre = c.getString(1);
                item.descripcion = c.getString(2);
                item.sDatosContacto = c.getString(3);
                item.sHorario = c.getString(4);
                item.sFundamentoJuridico = c.getString(5);
                item.sQuejas = c.getString(6);
                item.sVigencia = c.getString(7);
                item.sPlazoRespuesta = c.getString(8);
                item.sDatosRequeridos = c.getString(9);
                item.costo = c.getString(10);
                item.mensaje_whatsapp = c.getString(11);
                // Same integer-to-boolean rule as load: any value above zero is true.
                item.activo = c.getInt(12) > 0;
                item.eliminado = c.getInt(13) > 0;

                items.add(item);

            } while (c.moveToNext());
        }

        c.close();

        return items;
    }

    public static void removeAll(SQLiteDatabase db) {
        //#sql
        int deletedRows = db.delete(
                "ProcedureType",
                null,
                null
        );
    }
}
