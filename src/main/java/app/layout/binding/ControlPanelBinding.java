/*
 * Gives code typed, final handles on the views of the control panel layout: ten buttons, a frame,
 * an image, nine linear layouts and seven text views, all under a LinearLayout root. Either
 * inflate overload builds the tree from the layout resource and passes its root to bind. bind
 * resolves each child by id in a fixed order and throws as soon as a required view is absent. The
 * private constructor only stores what bind found, so a finished instance holds every required
 * view, and only layout2, layout3 and layout4 may be null.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

/**
 * Implementing ViewBinding lets generic code ask this binding for its top view through getRoot
 * without knowing the concrete layout.
 */
public final class ControlPanelBinding implements ViewBinding {
    /**
     * The view handed to bind, cast to LinearLayout; it is the top of the tree and is taken as
     * given rather than looked up by id.
     */
    private final LinearLayout rootView;

    /**
     * Like each public view field here, set once from bind's lookup and never reassigned; this one
     * comes from panel_button1 and is the first view bind checks.
     */
    public final Button button1;

    /**
     * Declared right after button1 but filled last among the buttons, from panel_button10, after
     * panel_button9 has been found.
     */
    public final Button button10;

    public final Button button2;

    public final Button button3;

    public final Button button4;

    public final Button button5;

    public final Button button6;

    public final Button button7;

    public final Button button8;

    public final Button button9;

    /**
     * Resolved from panel_frame once all ten buttons are present; required, so it is non-null in
     * any instance bind returns.
     */
    public final FrameLayout frameContainer;

    /**
     * Resolved from panel_image right after the frame; required like the frame.
     */
    public final ImageView imageView;

    public final LinearLayout layout1;

    /**
     * Callers must null-check layout2, layout3 and layout4 before use, since bind stores them
     * whether or not their lookups found anything.
     */
    public final LinearLayout layout2;

    public final LinearLayout layout3;

    public final LinearLayout layout4;

    /**
     * layout5 through layout9 are required again, checked in order from panel_layout5 to
     * panel_layout9.
     */
    public final LinearLayout layout5;

    public final LinearLayout layout6;

    public final LinearLayout layout7;

    public final LinearLayout layout8;

    public final LinearLayout layout9;

    /**
     * textView1 through textView7 come from panel_text1 to panel_text7 and are the last seven
     * lookups bind performs.
     */
    public final TextView textView1;

    public final TextView textView2;

    public final TextView textView3;

    public final TextView textView4;

    public final TextView textView5;

    public final TextView textView6;

    public final TextView textView7;

    /**
     * Private, so instances come only from bind, which passes every argument non-null except
     * layout2 to layout4; the constructor stores each reference as given, with no checks of its
     * own.
     */
    private ControlPanelBinding(
            LinearLayout rootView,
            Button button1,
            Button button2,
            Button button3,
            Button button4,
            Button button5,
            Button button6,
            Button button7,
            Button button8,
            Button button9,
            Button button10,
            FrameLayout frameContainer,
            ImageView imageView,
            LinearLayout layout1,
            LinearLayout layout2,
            LinearLayout layout3,
            LinearLayout layout4,
            LinearLayout layout5,
            LinearLayout layout6,
            LinearLayout layout7,
            LinearLayout layout8,
            LinearLayout layout9,
            TextView textView1,
            TextView textView2,
            TextView textView3,
            TextView textView4,
            TextView textView5,
            TextView textView6,
            TextView textView7
    ) {
        this.rootView = rootView;
        this.button1 = button1;
        this.button2 = button2;
        this.button3 = button3;
        this.button4 = button4;
        this.button5 = button5;
        this.button6 = button6;
        this.button7 = button7;
        this.button8 = button8;
        this.button9 = button9;
        this.button10 = button10;
        this.frameContainer = frameContainer;
        this.imageView = imageView;
        this.layout1 = layout1;
        this.layout2 = layout2;
        this.layout3 = layout3;
        this.layout4 = layout4;
        this.layout5 = layout5;
        this.layout6 = layout6;
        this.layout7 = layout7;
        this.layout8 = layout8;
        this.layout9 = layout9;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
    }

    /**
     * Returns the LinearLayout that was passed to bind; when inflate was used, that is the view
     * the inflater created.
     */
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Shorthand for inflate(inflater, null, false): with no parent, the inflater has no parent
     * type from which to build LayoutParams, so the root element's layout attributes take effect
     * only once the caller adds the view to a container.
     */
    public static ControlPanelBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only while attachToParent is false; with attachToParent true, a null
     * parent makes addView throw a NullPointerException.
     */
    public static ControlPanelBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflates with attachToRoot false even when attaching, so the returned view is the
        // layout's own root rather than parent; passing parent still lets the inflater create
        // LayoutParams suited to it.
        View root = inflater.inflate(Layouts.control_panel, parent, false);
        // Attaching by hand after inflation keeps root pointing at the inflated LinearLayout,
        // which is what bind needs for its cast.
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so if a required view is missing the exception is thrown
        // after the tree has already been added to parent.
        return bind(root);
    }

    /**
     * Works on any already-built tree, not only one made by inflate; rootView must be a
     * LinearLayout, or the cast at construction throws ClassCastException, which happens only
     * after every required lookup has succeeded.
     */
    public static ControlPanelBinding bind(View rootView) {
        // id always holds the id of the lookup most recently started, so when a check fails and
        // control falls out of the nested ifs, id names exactly the view that was absent.
        int id;
        id = Ids.panel_button1;
        // findChildViewById yields null when no matching view is found; each result is tested
        // before the next lookup, so the first absent view ends the search.
        Button button1 = ViewBindings.findChildViewById(rootView, id);
        if (button1 != null) {
            id = Ids.panel_button2;
            Button button2 = ViewBindings.findChildViewById(rootView, id);
            if (button2 != null) {
                id = Ids.panel_button3;
                Button button3 = ViewBindings.findChildViewById(rootView, id);
                if (button3 != null) {
                    id = Ids.panel_button4;
                    Button button4 = ViewBindings.findChildViewById(rootView, id);
                    if (button4 != null) {
                        id = Ids.panel_button5;
                        Button button5 = ViewBindings.findChildViewById(rootView, id);
                        if (button5 != null) {
                            id = Ids.panel_button6;
                            Button button6 = ViewBindings.findChildViewById(rootView, id);
                            if (button6 != null) {
                                id = Ids.panel_button7;
                                Button button7 = ViewBindings.findChildViewById(rootView, id);
                                if (button7 != null) {
                                    id = Ids.panel_button8;
                                    Button button8 = ViewBindings.findChildViewById(rootView, id);
                                    if (button8 != null) {
                                        id = Ids.panel_button9;
                                        Button button9 = ViewBindings.findChildViewById(rootView, id);
                                        if (button9 != null) {
                                            id = Ids.panel_button10;
                                            Button button10 = ViewBindings.findChildViewById(rootView, id);
                                            if (button10 != null) {
                                                id = Ids.panel_frame;
                                                FrameLayout frameContainer = ViewBindings.findChildViewById(rootView, id);
                                                if (frameContainer != null) {
                                                    id = Ids.panel_image;
                                                    ImageView imageView = ViewBindings.findChildViewById(rootView, id);
                                                    if (imageView != null) {
                                                        id = Ids.panel_layout1;
                                                        LinearLayout layout1 = ViewBindings.findChildViewById(rootView, id);
                                                        if (layout1 != null) {
                                                            // These three views are optional and may be null.
                                                            LinearLayout layout2 = ViewBindings.findChildViewById(rootView, Ids.panel_layout2);
                                                            LinearLayout layout3 = ViewBindings.findChildViewById(rootView, Ids.panel_layout3);
                                                            LinearLayout layout4 = ViewBindings.findChildViewById(rootView, Ids.panel_layout4);
                                                            // The optional lookups above leave id untouched; for
                                                            // example, if panel_layout5 is absent, id holds
                                                            // panel_layout5 here and the exception names it,
                                                            // whether or not layout2 to layout4 were found.
                                                            id = Ids.panel_layout5;
                                                            LinearLayout layout5 = ViewBindings.findChildViewById(rootView, id);
                                                            if (layout5 != null) {
                                                                id = Ids.panel_layout6;
                                                                LinearLayout layout6 = ViewBindings.findChildViewById(rootView, id);
                                                                if (layout6 != null) {
                                                                    id = Ids.panel_layout7;
                                                                    LinearLayout layout7 = ViewBindings.findChildViewById(rootView, id);
                                                                    if (layout7 != null) {
                                                                        id = Ids.panel_layout8;
                                                                        LinearLayout layout8 = ViewBindings.findChildViewById(rootView, id);
                                                                        if (layout8 != null) {
                                                                            id = Ids.panel_layout9;
                                                                            LinearLayout layout9 = ViewBindings.findChildViewById(rootView, id);
                                                                            if (layout9 != null) {
                                                                                id = Ids.panel_text1;
                                                                                TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                                                                                if (textView1 != null) {
                                                                                    id = Ids.panel_text2;
                                                                                    TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (textView2 != null) {
                                                                                        id = Ids.panel_text3;
                                                                                        TextView textView3 = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (textView3 != null) {
                                                                                            id = Ids.panel_text4;
                                                                                            TextView textView4 = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (textView4 != null) {
                                                                                                id = Ids.panel_text5;
                                                                                                TextView textView5 = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (textView5 != null) {
                                                                                                    id = Ids.panel_text6;
                                                                                                    TextView textView6 = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (textView6 != null) {
                                                                                                        id = Ids.panel_text7;
                                                                                                        TextView textView7 = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (textView7 != null) {
                                                                                                            // Reached only when all 25 required lookups returned
                                                                                                            // non-null; the arguments follow the constructor's
                                                                                                            // parameter order, so adding a view means changing
                                                                                                            // the constructor, this call and the lookup chain
                                                                                                            // together.
                                                                                                            return new ControlPanelBinding(
                                                                                                                    (LinearLayout) rootView,
                                                                                                                    button1, button2, button3, button4, button5, button6, button7, button8, button9, button10,
                                                                                                                    frameContainer, imageView,
                                                                                                                    layout1, layout2, layout3, layout4, layout5, layout6, layout7, layout8, layout9,
                                                                                                                    textView1, textView2, textView3, textView4, textView5, textView6, textView7
                                                                                                            );
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Example: with panel_button1 and panel_button2 present but panel_button3 missing, the
        // third if fails, control drops here with id equal to panel_button3, and getResourceName
        // turns it into the full resource name used in the message.
        String resourceName = rootView.getResources().getResourceName(id);
        // Only one missing view is reported per call, even if several are absent, because the
        // chain stops at the first gap.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
