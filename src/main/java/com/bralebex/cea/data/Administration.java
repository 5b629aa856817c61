package com.bralebex.cea.data;

/**
 * An administration (service area) of the tariff calculator, from tarifario/catalogos. Gson maps
 * it by field name; it is not stored.
 */
public class Administration {
    private int id;
    private String nombre;
    /**
     * Whether the area is in the metropolitan zone; only tariff types with the same flag apply.
     */
    private boolean zona_metropolitana;

    public int getId() { return id; }

    public String getNombre() { return nombre; }

    public boolean isZona_metropolitana() { return zona_metropolitana; }
}
