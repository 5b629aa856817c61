package com.bralebex.cea.data;

/**
 * This device's session state, as the server sends it in sesion/init ("dispositivo") and as
 * Connector sets it after login, register and resendCode. Configuration stores it as JSON.
 */
public class Device {
    /**
     * true once the SMS code has been checked.
     */
    private boolean codigo_valido;
    /**
     * When the last code was requested, in whole seconds since the epoch (CodeFragment counts the
     * resend wait from it).
     */
    private long segundos;

    public boolean isCodigo_valido() { return codigo_valido; }
    public void setCodigo_valido(boolean value) { codigo_valido = value; }

    public long getSegundos() { return segundos; }
    public void setSegundos(long value) { segundos = value; }
}
