/*
 * Holds twelve public static ints whose values run consecutively, one apart, from A through L.
 */
package app.resources.more;

public abstract class ResourceIdsMore {

    /**
     * Because these are not final, callers read the current field value at runtime rather than a
     * compile-time inlined copy.
     */
    public static int resourceIdA = 2131231162;
    public static int resourceIdB = 2131231163;
    public static int resourceIdC = 2131231164;
    public static int resourceIdD = 2131231165;
    public static int resourceIdE = 2131231166;
    public static int resourceIdF = 2131231167;
    public static int resourceIdG = 2131231168;
    public static int resourceIdH = 2131231169;
    public static int resourceIdI = 2131231170;
    public static int resourceIdJ = 2131231171;
    public static int resourceIdK = 2131231172;
    public static int resourceIdL = 2131231173;
}
