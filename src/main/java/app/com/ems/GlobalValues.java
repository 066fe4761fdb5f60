/*
 * Static holder for the logged-in user and a colour index, shared across the app.
 */
package app.com.ems;

import app.com.ems.model.Login;

public class GlobalValues {

    public static Login gLogin = null;

    public static int gColorIdx = 0;

    public GlobalValues() {

    }
}
