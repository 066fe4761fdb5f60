package app.com.ems.model;

/**
 * Holds the same six string fields as LoginItem.
 */
public class RegistItem {
    public String idx;
    public String id;
    public String weight;
    public String height;
    public String gender;
    public String birth_date;

}
