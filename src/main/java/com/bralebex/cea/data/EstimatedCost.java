/*
 * Holds an estimated cost as plain fields with getters and setters and no other logic. Each of the
 * four double amounts has a String field of the same name with an _ft suffix, and costo itself is
 * a String beside costo_ft.
 */
package com.bralebex.cea.data;

/**
 * No constructor is declared, so a new instance has null strings and zero numbers until they are
 * set.
 */
public class EstimatedCost {

    /**
     * Kept as a String; this class does not interpret its value.
     */
    private String status;
    private String costo;
    private double saneamiento;
    private double alcantarillado;
    private double iva;
    /**
     * Not computed from the other amounts; setters store whatever they are given, with no rounding
     * or check.
     */
    private double total;
    private String costo_ft;
    private String saneamiento_ft;
    private String alcantarillado_ft;
    private String iva_ft;
    private String total_ft;

    /**
     * An int count, separate from the amount fields.
     */
    private int conceptos;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public double getSaneamiento() {
        return saneamiento;
    }

    public void setSaneamiento(double saneamiento) {
        this.saneamiento = saneamiento;
    }

    public double getAlcantarillado() {
        return alcantarillado;
    }

    public void setAlcantarillado(double alcantarillado) {
        this.alcantarillado = alcantarillado;
    }

    public double getIva() {
        return iva;
    }

    public void setIva(double iva) {
        this.iva = iva;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public String getCosto_ft() {
        return costo_ft;
    }

    public void setCosto_ft(String costo_ft) {
        this.costo_ft = costo_ft;
    }

    public String getSaneamiento_ft() {
        return saneamiento_ft;
    }

    public void setSaneamiento_ft(String saneamiento_ft) {
        this.saneamiento_ft = saneamiento_ft;
    }

    public String getAlcantarillado_ft() {
        return alcantarillado_ft;
    }

    public void setAlcantarillado_ft(String alcantarillado_ft) {
        this.alcantarillado_ft = alcantarillado_ft;
    }

    public String getIva_ft() {
        return iva_ft;
    }

    public void setIva_ft(String iva_ft) {
        this.iva_ft = iva_ft;
    }

    public String getTotal_ft() {
        return total_ft;
    }

    public void setTotal_ft(String total_ft) {
        this.total_ft = total_ft;
    }

    public int getConceptos() {
        return conceptos;
    }

    public void setConceptos(int conceptos) {
        this.conceptos = conceptos;
    }
}
