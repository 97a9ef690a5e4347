// Stands in for androidx.viewbinding.ViewBinding (the served library type, under the name the bindings use).
package h0;

public interface a_2 extends androidx.viewbinding.ViewBinding {
}
