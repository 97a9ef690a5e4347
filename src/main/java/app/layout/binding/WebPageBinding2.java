/*
 * Binds the web page layout from Layouts.webPage, a LinearLayout root with eight required
 * children: three buttons, a checkbox, three panels and a WebView. The inflate overloads create
 * the tree and pass it to bind. bind looks up each child by id in declaration order and returns a
 * binding only when all eight are found. Otherwise it throws with the name of the first missing
 * id. Only the views are found and stored here; nothing in this class configures the WebView or
 * any listener.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class WebPageBinding2 implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Filled from Ids.actionButton, the id GridPanelBinding also binds to its actionButton. Like
     * every field here, it is never null once the binding exists.
     */
    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    public final CheckBox enableCheckBox;

    /**
     * Filled from Ids.contentLayout, shared with GridPanelBinding.contentLayout and
     * FormBinding.sectionOne.
     */
    public final LinearLayout firstPanel;

    public final LinearLayout secondPanel;

    public final LinearLayout thirdPanel;

    public final WebView webView;

    /**
     * Private and called only from bind, which supplies a found view for every argument. The three
     * Buttons and three LinearLayouts must keep this order in the call, since a swap would still
     * compile.
     */
    private WebPageBinding2(LinearLayout rootView, Button firstButton,
            Button secondButton, Button thirdButton,
            CheckBox enableCheckBox, LinearLayout firstPanel,
            LinearLayout secondPanel, LinearLayout thirdPanel,
            WebView webView) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.enableCheckBox = enableCheckBox;
        this.firstPanel = firstPanel;
        this.secondPanel = secondPanel;
        this.thirdPanel = thirdPanel;
        this.webView = webView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static WebPageBinding2 inflate(LayoutInflater inflater) {
        // Inflates with no parent, leaving the root detached and without layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    public static WebPageBinding2 inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent helps only with layout params; attaching is left to the addView below, which
        // requires a non-null parent when attachToParent is true.
        View root = inflater.inflate(Layouts.webPage, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Uses ViewBindings.findChildViewById, which searches below rootView rather than matching
     * rootView itself. The lookups run in order, and the first null result ends the search.
     */
    public static WebPageBinding2 bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.actionButton;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = Ids.webSecondButton;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = Ids.webThirdButton;
            Button thirdButton = ViewBindings.findChildViewById(rootView, id);
            if (thirdButton == null) {
                break missingId;
            }

            id = Ids.enableCheckBox;
            // Because the lookup is generic over the target type, a view with this id that is not
            // a CheckBox causes a ClassCastException at this assignment instead of the missing-id
            // report.
            CheckBox enableCheckBox = ViewBindings.findChildViewById(rootView, id);
            if (enableCheckBox == null) {
                break missingId;
            }

            id = Ids.contentLayout;
            LinearLayout firstPanel = ViewBindings.findChildViewById(rootView, id);
            if (firstPanel == null) {
                break missingId;
            }

            id = Ids.webSecondPanel;
            LinearLayout secondPanel = ViewBindings.findChildViewById(rootView, id);
            if (secondPanel == null) {
                break missingId;
            }

            id = Ids.webThirdPanel;
            LinearLayout thirdPanel = ViewBindings.findChildViewById(rootView, id);
            if (thirdPanel == null) {
                break missingId;
            }

            id = Ids.webView;
            // The WebView lookup runs last, so it is reached only after the seven other children
            // have been found.
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The root cast throws ClassCastException if the top view is not a LinearLayout; it
            // runs only after every child is found.
            return new WebPageBinding2((LinearLayout) rootView, firstButton, secondButton,
                thirdButton, enableCheckBox, firstPanel, secondPanel, thirdPanel, webView);
        }
        // Reached only after a break, with id naming the failed lookup. For example, if all three
        // buttons are found but Ids.enableCheckBox is absent, the message carries that id's
        // resource name, and the four later lookups never run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
