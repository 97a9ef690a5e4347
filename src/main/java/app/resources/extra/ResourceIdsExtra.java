/*
 * Holds one public static int that any package can read or overwrite.
 */
package app.resources.extra;

public abstract class ResourceIdsExtra {
    public static int resourceIdA = 2131231150;
}
