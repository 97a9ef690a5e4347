/*
 * Binds the image strip layout: a FrameLayout, five ImageViews, an inner LinearLayout and three
 * TextViews under a LinearLayout root. inflate builds the tree from the layout resource, adds it
 * to parent only on request, and passes the root to bind. bind checks the ten children in a fixed
 * order, building the binding only when all are found; otherwise it throws a NullPointerException
 * naming the first absent id. Every public field is final and non-null in a returned instance, and
 * getRoot gives back the root passed to bind.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class ImageStripBinding implements ViewBinding {
    /**
     * The view given to bind, kept as the top of the tree and returned by getRoot; it is cast,
     * never looked up.
     */
    private final LinearLayout rootView;

    /**
     * From strip_frame, the first view bind checks; if it is absent, no other lookup runs.
     */
    public final FrameLayout frameLayout;

    /**
     * imageView1 to imageView5 come from strip_image1 to strip_image5, in that order.
     */
    public final ImageView imageView1;

    public final ImageView imageView2;

    public final ImageView imageView3;

    public final ImageView imageView4;

    public final ImageView imageView5;

    /**
     * From strip_layout; a child of the root, not the root itself.
     */
    public final LinearLayout layout;

    /**
     * textView1 comes from strip_text1, while textView2 and textView3 come from secondary_text and
     * strip_text2, so the field numbers do not match the id names.
     */
    public final TextView textView1;

    public final TextView textView2;

    public final TextView textView3;

    /**
     * Private, so only bind creates instances, and it passes all eleven references non-null; they
     * are stored without copying or checks.
     */
    private ImageStripBinding(
            LinearLayout rootView,
            FrameLayout frameLayout,
            ImageView imageView1,
            ImageView imageView2,
            ImageView imageView3,
            ImageView imageView4,
            ImageView imageView5,
            LinearLayout layout,
            TextView textView1,
            TextView textView2,
            TextView textView3
    ) {
        this.rootView = rootView;
        this.frameLayout = frameLayout;
        this.imageView1 = imageView1;
        this.imageView2 = imageView2;
        this.imageView3 = imageView3;
        this.imageView4 = imageView4;
        this.imageView5 = imageView5;
        this.layout = layout;
        this.textView1 = textView1;
        this.textView2 = textView2;
        this.textView3 = textView3;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static ImageStripBinding inflate(
            LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // attachToRoot is false so the returned view is the strip's own root; attaching is done by
        // addView afterwards, which needs a non-null parent.
        View root = inflater.inflate(Layouts.image_strip, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * rootView may come from any source, but it must be a LinearLayout, or the cast at
     * construction throws ClassCastException once all ten lookups have succeeded.
     */
    public static ImageStripBinding bind(View rootView) {
        int id;
        // id is reassigned before each lookup, so after a failed check it still names the view
        // that was missing.
        id = Ids.strip_frame;
        FrameLayout frameLayout = ViewBindings.findChildViewById(rootView, id);
        if (frameLayout != null) {
            id = Ids.strip_image1;
            ImageView imageView1 = ViewBindings.findChildViewById(rootView, id);
            if (imageView1 != null) {
                id = Ids.strip_image2;
                ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
                if (imageView2 != null) {
                    id = Ids.strip_image3;
                    ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
                    if (imageView3 != null) {
                        id = Ids.strip_image4;
                        ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
                        if (imageView4 != null) {
                            id = Ids.strip_image5;
                            ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
                            if (imageView5 != null) {
                                id = Ids.strip_layout;
                                LinearLayout layout = ViewBindings.findChildViewById(rootView, id);
                                if (layout != null) {
                                    id = Ids.strip_text1;
                                    TextView textView1 = ViewBindings.findChildViewById(rootView, id);
                                    if (textView1 != null) {
                                        // textView2 is bound to secondary_text, which sits between
                                        // strip_text1 and strip_text2 in the check order.
                                        id = Ids.secondary_text;
                                        TextView textView2 = ViewBindings.findChildViewById(rootView, id);
                                        if (textView2 != null) {
                                            id = Ids.strip_text2;
                                            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
                                            if (textView3 != null) {
                                                // Reached only when all ten lookups returned
                                                // non-null; arguments follow the constructor's
                                                // parameter order, so a new view needs matching
                                                // changes in the fields, the constructor and this
                                                // chain.
                                                return new ImageStripBinding(
                                                        (LinearLayout) rootView,
                                                        frameLayout,
                                                        imageView1,
                                                        imageView2,
                                                        imageView3,
                                                        imageView4,
                                                        imageView5,
                                                        layout,
                                                        textView1,
                                                        textView2,
                                                        textView3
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
        // Example: with the frame, all five images and strip_layout present but strip_text1
        // missing, control drops out of the chain with id equal to strip_text1, and
        // getResourceName puts its full resource name into the message.
        String resourceName = rootView.getResources().getResourceName(id);
        // Only the first gap is reported, even if several views are missing.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
