/*
 * Owns the SQLite schema for the app's cached data and hands out one shared open helper. onCreate
 * builds the version-1 tables and then applies the version-2 change, so a fresh install and an
 * upgraded install end with the same schema. Writable access is serialised by a lock taken in
 * getWritableDatabase and freed only by releaseWritableDatabase, so each caller must pair the two
 * calls on the same thread. Every table declares a unique key with on conflict replace, which is
 * what lets the model classes' plain insert calls overwrite existing rows.
 */
package com.bralebex.cea.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Database extends SQLiteOpenHelper {

    /**
     * The file name on the device; a different name opens a separate, empty database.
     */
    public static final String DATABASE_NAME = "cea_v2_db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new numbers on the
     * next open, and onUpgrade must then handle that pair.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static Database instance;

    /**
     * One lock per instance, and with a single instance it guards all writers in the process.
     * ReentrantLock lets the holding thread lock again, but each lock needs its own unlock, and
     * unlocking from a thread that does not hold it throws IllegalMonitorStateException.
     */
    private Lock writeLock = new ReentrantLock();

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist; applying V1 then V2 yields the current
     * schema.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateV1(db);
        onCreateV2(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the 1-to-2 step is handled: it adds the frecuente column to TicketType. Any other
        // version pair leaves the schema as is.
        if (oldVersion == 1 && newVersion == 2) {
            onCreateV2(db);
        }
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Blocks until no other thread holds the lock, and the lock stays held after this returns
        // until releaseWritableDatabase runs on the same thread.
        writeLock.lock();
        return super.getWritableDatabase();
    }

    public void releaseWritableDatabase() {
        writeLock.unlock();
    }

    private void onCreateV1(SQLiteDatabase db) {
        db.execSQL("create table News(" +
            "id integer, " +
            "titulo text, " +
            "descripcion text, " +
            "destacada integer, " +
            "lugar text, " +
            "imagen text, " +
            "fecha_mysql text, " +
            "unique(id) on conflict replace" +
            ")");
        db.execSQL("create table Center(" +
            "id integer, " +
            "nombre text, " +
            "descripcion text, " +
            "direccion text, " +
            "honorarios text, " +
            "tramites text, " +
            "imagen text, " +
            "latitud double, " +
            "longitud double, " +
            "unique(id) on conflict replace" +
            ")");
        db.execSQL("create table TicketType(" +
            "id integer, " +
            "nombre text, " +
            "estatus integer, "+
            "imagen text, " +
            "unique(id) on conflict replace" +
            ")");
        // Requirements are keyed by ticket type plus consecutivo, so the same consecutivo may
        // repeat under different ticket types.
        db.execSQL("create table TicketTypeRequirement(" +
            "ticketTypeId integer, " +
            "consecutivo integer, " +
            "tipo_id integer, " +
            "tipo_nombre text, " +
            "requisito text, " +
            "descripcion text, " +
            "obligatorio integer, "+
            "orden integer, " +
            "unique(ticketTypeId, consecutivo) on conflict replace" +
            ")");
        // Options are keyed three ways: ticket type, requirement and consecutivo.
        db.execSQL("create table TicketTypeRequirementOption(" +
            "ticketTypeId integer, " +
            "ticketTypeRequirementId integer, " +
            "consecutivo integer, " +
            "opcion text, " +
            "imagen text, " +
            "orden integer, " +
            "unique(ticketTypeId, ticketTypeRequirementId, consecutivo) on conflict replace" +
            ")");
        db.execSQL("create table Ticket(" +
            "id integer, " +
            "comentarios text, " +
            "referencia text, " +
            "tipo_id integer, " +
            "tipo_nombre text, " +
            "tipo_imagen text, " +
            "estructura text, " +
            "colonia_id integer, " +
            "colonia text, " +
            "cp text, " +
            "calle text, " +
            "num_exterior text, " +
            "num_interior text, " +
            "estatus_id integer, " +
            "estatus_nombre text, " +
            "estatus_color text, " +
            "estatus_comentarios text, " +
            "estatus_fecha text, " +
            "estatus_usuario_id integer, " +
            "estatus_usuario_nombre text, " +
            "latitud double, " +
            "longitud double, " +
            "creador_id integer, " +
            "creador_nombre text, " +
            "creador_paterno text, " +
            "creador_materno text, " +
            "creador_correo text, " +
            "creador_telefono text, " +
            "fecha_creacion text, " +
            "unique(id) on conflict replace" +
            ")");
        db.execSQL("create table TicketUpdate(" +
            "ticket_id integer, " +
            "ticket_co integer, " +
            "estatus_id integer, " +
            "estatus_nombre text, " +
            "estatus_comentarios text, " +
            "estatus_fecha text, " +
            "estatus_usuario_id integer, " +
            "estatus_usuario_nombre text, " +
            "unique(ticket_id, ticket_co) on conflict replace" +
            ")");
        db.execSQL("create table TicketRequirement(" +
            "consecutivo integer, " +
            "ticket_id integer, " +
            "tipo_id integer, " +
            "requisito text, " +
            "obligatorio integer, "+
            "valor text, " +
            "video_thumb text, " +
            "orden integer, " +
            "unique(consecutivo, ticket_id) on conflict replace" +
            ")");
        db.execSQL("create table TicketRequirementOption(" +
            "ticketRequirementId integer, " +
            "ticketId integer, " +
            "consecutivo integer, " +
            "opcion text, " +
            "imagen text, " +
            "orden integer, " +
            "unique(ticketRequirementId, ticketId, consecutivo) on conflict replace" +
            ")");
        db.execSQL("create table Contract(" +
            "contrato text, " +
            "palabra text, " +
            "nombre text, " +
            "direccion text, " +
            "fecha text, " +
            "unique(contrato) on conflict replace" +
            ")");
        // Receipts are unique per contrato and id_factura pair, so one contract can hold many
        // receipts.
        db.execSQL("create table Receipt(" +
            "contrato text, " +
            "id_factura text, " +
            "fecha_vence text, " +
            "periodo text, " +
            "importe_formato text, " +
            "importe text, " +
            "numeroFactura text, " +
            "puede_descargar integer, " +
            "estatus_id integer, " +
            "estatus_nombre text, " +
            "etiqueta_descargar text, " +
            "url_recibo text, " +
            "unique(contrato, id_factura) on conflict replace" +
            ")");
        db.execSQL("create table ProcedureType(" +
            "id integer, " +
            "nombre text, " +
            "descripcion text, " +
            "sDatosContacto text, " +
            "sHorario text, " +
            "sFundamentoJuridico text, " +
            "sQuejas text, " +
            "sVigencia text, " +
            "sPlazoRespuesta text, " +
            "sDatosRequeridos text, " +
            "costo text, " +
            "mensaje_whatsapp text, " +
            "activo integer, " +
            "eliminado integer, " +
            "unique(id) on conflict replace" +
            ")");
        db.execSQL("create table ProcedureTypeDocument(" +
            "procedureTypeId integer, " +
            "consecutivo integer, " +
            "descripcion text, " +
            "unique(procedureTypeId, consecutivo) on conflict replace" +
            ")");
        db.execSQL("create table ProcedureTypeResolution(" +
            "procedureTypeId integer, " +
            "consecutivo integer, " +
            "descripcion text, " +
            "unique(procedureTypeId, consecutivo) on conflict replace" +
            ")");
        // One row per news id; a repeated insert replaces the timestamp.
        db.execSQL("create table NewsRead(" +
            "newsId integer, " +
            "timestamp text, " +
            "unique(newsId) on conflict replace" +
            ")");
    }

    /**
     * Adds a nullable integer column; existing TicketType rows get NULL in it.
     */
    private void onCreateV2(SQLiteDatabase db) {
        db.execSQL("alter table TicketType add frecuente integer");
    }

    /**
     * Keeps the Context passed on the first call; later calls ignore their argument and return the
     * same instance.
     */
    public static Database getInstance(Context context) {
        if (instance == null) {
            instance = new Database(context);
        }
        return instance;
    }
}
