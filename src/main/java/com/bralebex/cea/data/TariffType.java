package com.bralebex.cea.data;

/**
 * A tariff type of the calculator, from tarifario/catalogos. Gson maps it by field name; it is not
 * stored.
 */
public class TariffType {
    private int id;
    private String nombre;
    /**
     * Whether the type applies to metropolitan-zone administrations or to the others.
     */
    private boolean zona_metropolitana;

    public int getId() { return id; }

    public String getNombre() { return nombre; }

    public boolean isZona_metropolitana() { return zona_metropolitana; }
}
