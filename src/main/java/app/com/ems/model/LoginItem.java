package app.com.ems.model;

/**
 * Holds user fields, all as strings, including weight, height and birth_date.
 */
public class LoginItem {
    public String idx;
    public String id;
    public String weight;
    public String height;
    public String gender;
    public String birth_date;

}
