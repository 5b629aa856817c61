package com.bralebex.cea.data;

/**
 * A report near a point, from otros/fugas ("fugas"), shown as a map marker. Gson maps it by field
 * name; it is not stored.
 */
public class NearTicket {
    /**
     * The report type's name.
     */
    private String tipo;
    /**
     * "yyyy-MM-dd HH:mm:ss".
     */
    private String fecha;
    private double latitud;
    private double longitud;

    public String getTipo() { return tipo; }

    public String getFecha() { return fecha; }

    public double getLatitud() { return latitud; }

    public double getLongitud() { return longitud; }

    /**
     * The marker's title: the report type's name.
     */
    public String getMarkerTitle() { return tipo; }
}
