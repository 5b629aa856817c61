/*
 * Stores a contract's receipts in the Receipt table, one row per pair of contrato and id_factura.
 * load, save and remove work on one row by that pair. getItems lists all receipts of a Contract,
 * remove(db, Contract) deletes them by its getContrato value, and removeAll empties the table. The
 * STATUS_ constants are the numeric codes held in estatus_id, kept alongside the text
 * estatus_nombre, and amounts are kept as strings, both raw importe and formatted importe_formato.
 */
package com.bralebex.cea.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Receipt {

    /**
     * Numeric codes for estatus_id, running from 2 to 10; no constant is declared for 0, the value
     * estatus_id holds on a new object.
     */
    public static final int STATUS_Pendiente = 2;
    public static final int STATUS_Pagada = 3;
    public static final int STATUS_Vencida = 4;
    public static final int STATUS_Con_pago_a_cuenta = 5;
    public static final int STATUS_Abonada = 6;
    public static final int STATUS_Amortizada = 7;
    public static final int STATUS_Descargada = 8;
    public static final int STATUS_Abono = 9;
    public static final int STATUS_A_remesar = 10;

    private String contrato;
    private String id_factura;
    private String fecha_vence;
    private String periodo;
    private String importe_formato;
    private String importe;
    private String numeroFactura;
    /**
     * Stored as an integer column, 1 for true and 0 for false.
     */
    private boolean puede_descargar;
    private int estatus_id;
    private String estatus_nombre;
    private String etiqueta_descargar;
    private String url_recibo;

    public Receipt() {
    }

    public Receipt(String contrato, String id_factura) {
        this.contrato = contrato;
        this.id_factura = id_factura;
    }

    public String getContrato() {
        return contrato;
    }

    public void setContrato(String contrato) {
        this.contrato = contrato;
    }

    public String getId_factura() {
        return id_factura;
    }

    public void setId_factura(String id_factura) {
        this.id_factura = id_factura;
    }

    public String getFecha_vence() {
        return fecha_vence;
    }

    public void setFecha_vence(String fecha_vence) {
        this.fecha_vence = fecha_vence;
    }

    public String getPeriodo() {
        return periodo;
    }

    public void setPeriodo(String periodo) {
        this.periodo = periodo;
    }

    public String getImporte_formato() {
        return importe_formato;
    }

    public void setImporte_formato(String importe_formato) {
        this.importe_formato = importe_formato;
    }

    public String getImporte() {
        return importe;
    }

    public void setImporte(String importe) {
        this.importe = importe;
    }

    public String getNumeroFactura() {
        return numeroFactura;
    }

    public void setNumeroFactura(String numeroFactura) {
        this.numeroFactura = numeroFactura;
    }

    public boolean isPuede_descargar() {
        return puede_descargar;
    }

    public void setPuede_descargar(boolean puede_descargar) {
        this.puede_descargar = puede_descargar;
    }

    public int getEstatus_id() {
        return estatus_id;
    }

    public void setEstatus_id(int estatus_id) {
        this.estatus_id = estatus_id;
    }

    public String getEstatus_nombre() {
        return estatus_nombre;
    }

    public void setEstatus_nombre(String estatus_nombre) {
        this.estatus_nombre = estatus_nombre;
    }

    public String getEtiqueta_descargar() {
        return etiqueta_descargar;
    }

    public void setEtiqueta_descargar(String etiqueta_descargar) {
        this.etiqueta_descargar = etiqueta_descargar;
    }

    public String getUrl_recibo() {
        return url_recibo;
    }

    public void setUrl_recibo(String url_recibo) {
        this.url_recibo = url_recibo;
    }

    /**
     * Matches on both contrato and id_factura, so both must be set first; returns true only when
     * that row exists, otherwise the fields keep their previous values.
     */
    public boolean load(SQLiteDatabase db) {
        boolean done = false;
        //#sql
        Cursor c = db.query(
                "Receipt",
                //columnas: all fields
                new String[]{"contrato", "id_factura", "fecha_vence", "periodo", "importe_formato", "importe", "numeroFactura", "puede_descargar", "estatus_id", "estatus_nombre", "etiqueta_descargar", "url_recibo"},
                //where
                "contrato = ? and id_factura = ?",
                //values of where
                new String[]{"" + contrato, "" + id_factura},
                //group by
                null,
                //having
                null,
                //order
                null
        );

        if (c.moveToFirst()) {
            done = true;
            contrato = c.getString(0);
            id_factura = c.getString(1);
            fecha_vence = c.getString(2);
            periodo = c.getString(3);
            importe_formato = c.getString(4);
            importe = c.getString(5);
            numeroFactura = c.getString(6);
            // Any stored value above zero reads as true, matching the 1 or 0 written by save.
            puede_descargar = c.getInt(7) > 0;
            estatus_id = c.getInt(8);
            estatus_nombre = c.getString(9);
            etiqueta_descargar = c.getString(10);
            url_recibo = c.getString(11);
        }

        c.close();

        return done;
    }

    /**
     * Insert only: whether saving an existing pair fails or adds a row depends on the table's
     * constraints, and the method returns true only for a positive row id.
     */
    public boolean save(SQLiteDatabase db) {
        boolean done = false;

        ContentValues values = new ContentValues();
        values.put("contrato", contrato);
        values.put("id_factura", id_factura);
        values.put("fecha_vence", fecha_vence);
        values.put("periodo", periodo);
        values.put("importe_formato", importe_formato);
        values.put("importe", importe);
        values.put("numeroFactura", numeroFactura);
        values.put("puede_descargar", puede_descargar ? 1 : 0);
        values.put("estatus_id", estatus_id);
        values.put("estatus_nombre", estatus_nombre);
        values.put("etiqueta_descargar", etiqueta_descargar);
        values.put("url_recibo", url_recibo);

        //#sql
        long row = db.insert("Receipt", null, values);

        done = row > 0;

        return done;
    }

    /**
     * Returns true when at least one row with this contrato and id_factura was deleted.
     */
    public boolean remove(SQLiteDatabase db) {
        boolean done = false;

        int rowsDeleted = db.delete(
                "Receipt",
                "contrato = ? and id_factura = ?",
                new String[]{"" + contrato, "" + id_factura}
        );

        done = rowsDeleted > 0;
        return done;
    }

    /**
     * Lists the contract's receipts with the latest due date first. fecha_vence is text, so the
     * order is chronological only when the stored dates sort correctly as strings, as
     * year-month-day values do. Returns an empty list when none match.
     */
    public static ArrayList<Receipt> getItems(SQLiteDatabase db, Contract obj) {
        ArrayList<Receipt> items = new ArrayList<Receipt>();

        //#sql
        Cursor c = db.query(
                "Receipt",
                //columnas: all fields
                new String[]{"contrato", "id_factura", "fecha_vence", "periodo", "importe_formato", "importe", "numeroFactura", "puede_descargar", "estatus_id", "estatus_nombre", "etiqueta_descargar", "url_recibo"},
                //where
                "contrato = ?",
                //values of where
                new String[]{obj.getContrato()},
                //group by
                null,
                //having
                null,
                //order
                "fecha_vence desc");

        //Cargar resultados
        if (c.moveToFirst()) {
            do {
                Receipt item = new Receipt();
                item.contrato = c.getString(0);
                item.id_factura = c.getString(1);
                item.fecha_vence = c.getString(2);
                item.periodo = c.getString(3);
                item.importe_formato = c.getString(4);
                item.importe = c.getString(5);
                item.numeroFactura = c.getString(6);
                item.puede_descargar = c.getInt(7) > 0;
                item.estatus_id = c.getInt(8);
                item.estatus_nombre = c.getString(9);
                item.etiqueta_descargar = c.getString(10);
                item.url_recibo = c.getString(11);

                items.add(item);

            } while (c.moveToNext());
        }

        c.close();

        return items;
    }

    /**
     * Deletes every receipt of the given contract and leaves other contracts' rows in place.
     */
    public static void remove(SQLiteDatabase db, Contract obj) {
        //#sql
        int deletedRows = db.delete(
                "Receipt",
                "contrato = ?",
                new String[]{obj.getContrato()}
        );
    }

    /**
     * Deletes every receipt row regardless of contract.
     */
    public static void removeAll(SQLiteDatabase db) {
        //#sql
        int deletedRows = db.delete(
                "Receipt",
                null,
                null
        );
    }
}
