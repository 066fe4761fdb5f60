package app.com.ems.model;

/**
 * Holds a code, a message and one nested RegistItem.
 */
public class Regist {
    public String code;
    public String message;
    public RegistItem item;

}
