package com.bralebex.cea.data;

/**
 * The signed-in user, as the server sends it in sesion/init and as register and editUser send it
 * back. Gson maps it by field name, so the fields keep the server's names; Configuration stores it
 * as JSON.
 */
public class User {
    private int id;
    private int tipo;
    private String nombre;
    private String paterno;
    private String materno;
    private String correo;
    private String telefono;
    /**
     * true for a man, false otherwise (RegisterFragment sets it from the man radio button).
     */
    private boolean genero;
    private int colonia;
    private String cp;

    public int getId() { return id; }

    /**
     * 4 is a user who may reach the home screen (MainActivity checks it).
     */
    public int getTipo() { return tipo; }

    public String getNombre() { return nombre; }
    public void setNombre(String value) { nombre = value; }

    public String getPaterno() { return paterno; }
    public void setPaterno(String value) { paterno = value; }

    public String getMaterno() { return materno; }
    public void setMaterno(String value) { materno = value; }

    public String getCorreo() { return correo; }
    public void setCorreo(String value) { correo = value; }

    public String getTelefono() { return telefono; }
    public void setTelefono(String value) { telefono = value; }

    public void setGenero(boolean value) { genero = value; }

    public void setColonia(int value) { colonia = value; }

    public void setCp(String value) { cp = value; }
}
