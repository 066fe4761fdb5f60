package app.com.ems.model;

/**
 * Holds only a code and a message string.
 */
public class Result {
    public String code;
    public String message;
}
