/*
 * Holds three public static ints that, being non-final, any code may reassign.
 */
package app.resources;

public abstract class ResourceIds {
    public static int resourceIdA = 2131230898;
    public static int resourceIdB = 2131231040;
    public static int resourceIdC = 2131231154;
}
