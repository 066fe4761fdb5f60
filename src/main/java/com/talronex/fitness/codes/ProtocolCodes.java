/*
 * Holds four public static, non-final int codes that any code can reassign.
 */
package com.talronex.fitness.codes;

public class ProtocolCodes {
    public static int firstCode = 0x72;
    public static int batteryLowerMin = 0x77;
    public static int batteryLowMin = 0x7a;
    public static int batteryFullMin = 0x7b;
}
