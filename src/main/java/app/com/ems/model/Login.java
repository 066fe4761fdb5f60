package app.com.ems.model;

/**
 * Holds a code, a message and one nested LoginItem.
 */
public class Login {
    public String code;
    public String message;
    public LoginItem item;

}
