/*
 * Binds the web page layout: two buttons, two inner LinearLayouts and a WebView under a
 * LinearLayout root. Either inflate overload builds the tree and passes its root to bind. bind
 * checks the five children in a fixed order and throws a NullPointerException naming the first
 * absent id, so a returned instance holds all of them. The private constructor stores the
 * references, and getRoot returns the root given to bind.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class WebPageBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final Button button1;

    public final Button button2;

    /**
     * layout1 comes from inner_layout and layout2 from web_layout; both are children of the root,
     * unlike layout2 in the grid page binding, which is the root itself.
     */
    public final LinearLayout layout1;

    public final LinearLayout layout2;

    public final WebView webView;

    private WebPageBinding(
            LinearLayout rootView,
            Button button1,
            Button button2,
            LinearLayout layout1,
            LinearLayout layout2,
            WebView webView
    ) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Same as inflate(inflater, null, false): nothing is attached, and with no parent the root's
     * layout attributes wait until the caller adds the view to a container.
     */
    public static WebPageBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static WebPageBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so the WebPage root itself is returned; attaching happens
        // afterwards, and attachToParent true with a null parent fails at addView.
        View root = inflater.inflate(Layouts.web_page, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static WebPageBinding bind(View rootView) {
        int id;
        // Order is web_button1, web_button2, inner_layout, web_layout, web_view; id tracks the
        // current lookup for the message.
        id = Ids.web_button1;
        Button button1 = ViewBindings.findChildViewById(rootView, id);
        if (button1 != null) {
            id = Ids.web_button2;
            Button button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 != null) {
                id = Ids.inner_layout;
                LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
                if (layout1 != null) {
                    id = Ids.web_layout;
                    LinearLayout layout2 = ViewBindings.findChildViewById(rootView, id);
                    if (layout2 != null) {
                        id = Ids.web_view;
                        WebView webView = ViewBindings.findChildViewById(rootView, id);
                        if (webView != null) {
                            // Reached only when all five lookups succeed; the root cast throws
                            // ClassCastException if the root is not a LinearLayout.
                            return new WebPageBinding(
                                    (LinearLayout) rootView,
                                    button1,
                                    button2,
                                    layout1,
                                    layout2,
                                    webView
                            );
                        }
                    }
                }
            }
        }
        // Example: if everything but web_view is present, id equals web_view here and its resource
        // name ends up in the message.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
