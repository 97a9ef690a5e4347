/*
 * Binds the form layout, a LinearLayout root with twenty-four required children. They include five
 * buttons, two text inputs, an image, six sections, a radio group with two radio buttons, a scroll
 * view and six labels. The inflate overloads build the tree from Layouts.form and pass it to bind,
 * which looks up each child by id in declaration order. bind constructs the binding only when
 * every lookup succeeds. Otherwise it throws a NullPointerException naming the first absent id.
 * The fields are final, so a binding never switches to another tree.
 */
package app.layout.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import res.Ids;
import res.Layouts;

public final class FormBinding implements ViewBinding {
    private final LinearLayout rootView;

    /**
     * Never null in a constructed binding, since bind reaches the constructor only after all
     * twenty-four lookups have found their views.
     */
    public final Button firstButton;

    public final Button secondButton;

    public final Button thirdButton;

    public final Button fourthButton;

    public final Button fifthButton;

    public final EditText nameInput;

    public final EditText emailInput;

    public final ImageView avatarImage;

    /**
     * Filled from Ids.contentLayout, which GridPanelBinding.contentLayout and
     * WebPageBinding2.firstPanel also use, so the field name does not follow the id.
     */
    public final LinearLayout sectionOne;

    /**
     * Filled from Ids.bodyLayout, the same id that DetailBinding binds to firstPanel.
     */
    public final LinearLayout sectionTwo;

    public final LinearLayout sectionThree;

    public final LinearLayout sectionFour;

    public final LinearLayout sectionFive;

    public final LinearLayout sectionSix;

    /**
     * yesRadio, noRadio and optionGroup are each found by their own id. bind does not check that
     * the two radio buttons sit inside optionGroup.
     */
    public final RadioButton yesRadio;

    public final RadioButton noRadio;

    public final RadioGroup optionGroup;

    public final ScrollView scrollArea;

    public final TextView label1;

    public final TextView label2;

    public final TextView label3;

    public final TextView label4;

    public final TextView label5;

    public final TextView label6;

    /**
     * Reachable only from bind, so every argument is a view already found under the root. With
     * five Buttons, six LinearLayouts and six TextViews among the parameters, a reordering in the
     * call would still compile, so the call must be kept in step with this order.
     */
    private FormBinding(LinearLayout rootView, Button firstButton,
            Button secondButton, Button thirdButton, Button fourthButton,
            Button fifthButton, EditText nameInput, EditText emailInput,
            ImageView avatarImage, LinearLayout sectionOne,
            LinearLayout sectionTwo, LinearLayout sectionThree,
            LinearLayout sectionFour, LinearLayout sectionFive,
            LinearLayout sectionSix, RadioButton yesRadio,
            RadioButton noRadio, RadioGroup optionGroup,
            ScrollView scrollArea, TextView label1, TextView label2,
            TextView label3, TextView label4, TextView label5,
            TextView label6) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.nameInput = nameInput;
        this.emailInput = emailInput;
        this.avatarImage = avatarImage;
        this.sectionOne = sectionOne;
        this.sectionTwo = sectionTwo;
        this.sectionThree = sectionThree;
        this.sectionFour = sectionFour;
        this.sectionFive = sectionFive;
        this.sectionSix = sectionSix;
        this.yesRadio = yesRadio;
        this.noRadio = noRadio;
        this.optionGroup = optionGroup;
        this.scrollArea = scrollArea;
        this.label1 = label1;
        this.label2 = label2;
        this.label3 = label3;
        this.label4 = label4;
        this.label5 = label5;
        this.label6 = label6;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FormBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root is detached and gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    public static FormBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent is given only for layout params; attaching happens in the explicit addView
        // below. That call requires a non-null parent whenever attachToParent is true.
        View root = inflater.inflate(Layouts.form, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Each lookup uses ViewBindings.findChildViewById, which searches below rootView, not rootView
     * itself. The order of the lookups fixes which missing id is reported when several are absent.
     */
    public static FormBinding bind(View rootView) {
        // Each lookup records its id first, so a missing view is reported by name below.
        int id;
        missingId: {
            id = Ids.formFirstButton;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = Ids.formSecondButton;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = Ids.formThirdButton;
            Button thirdButton = ViewBindings.findChildViewById(rootView, id);
            if (thirdButton == null) {
                break missingId;
            }

            id = Ids.formFourthButton;
            Button fourthButton = ViewBindings.findChildViewById(rootView, id);
            if (fourthButton == null) {
                break missingId;
            }

            id = Ids.formFifthButton;
            Button fifthButton = ViewBindings.findChildViewById(rootView, id);
            if (fifthButton == null) {
                break missingId;
            }

            id = Ids.nameInput;
            // The lookup is generic over the target type, so if a view with this id exists but is
            // not an EditText, the assignment throws ClassCastException rather than reaching the
            // missing-id report.
            EditText nameInput = ViewBindings.findChildViewById(rootView, id);
            if (nameInput == null) {
                break missingId;
            }

            id = Ids.emailInput;
            EditText emailInput = ViewBindings.findChildViewById(rootView, id);
            if (emailInput == null) {
                break missingId;
            }

            id = Ids.avatarImage;
            ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
            if (avatarImage == null) {
                break missingId;
            }

            id = Ids.contentLayout;
            LinearLayout sectionOne = ViewBindings.findChildViewById(rootView, id);
            if (sectionOne == null) {
                break missingId;
            }

            id = Ids.bodyLayout;
            LinearLayout sectionTwo = ViewBindings.findChildViewById(rootView, id);
            if (sectionTwo == null) {
                break missingId;
            }

            id = Ids.formSectionThree;
            LinearLayout sectionThree = ViewBindings.findChildViewById(rootView, id);
            if (sectionThree == null) {
                break missingId;
            }

            id = Ids.formSectionFour;
            LinearLayout sectionFour = ViewBindings.findChildViewById(rootView, id);
            if (sectionFour == null) {
                break missingId;
            }

            id = Ids.formSectionFive;
            LinearLayout sectionFive = ViewBindings.findChildViewById(rootView, id);
            if (sectionFive == null) {
                break missingId;
            }

            id = Ids.formSectionSix;
            LinearLayout sectionSix = ViewBindings.findChildViewById(rootView, id);
            if (sectionSix == null) {
                break missingId;
            }

            // The radio lookups come after all six sections, so a missing section is reported
            // before any missing radio control.
            id = Ids.yesRadio;
            RadioButton yesRadio = ViewBindings.findChildViewById(rootView, id);
            if (yesRadio == null) {
                break missingId;
            }

            id = Ids.noRadio;
            RadioButton noRadio = ViewBindings.findChildViewById(rootView, id);
            if (noRadio == null) {
                break missingId;
            }

            id = Ids.optionGroup;
            RadioGroup optionGroup = ViewBindings.findChildViewById(rootView, id);
            if (optionGroup == null) {
                break missingId;
            }

            id = Ids.formScrollView;
            ScrollView scrollArea = ViewBindings.findChildViewById(rootView, id);
            if (scrollArea == null) {
                break missingId;
            }

            id = Ids.formFirstLabel;
            TextView label1 = ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            id = Ids.formSecondLabel;
            TextView label2 = ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            id = Ids.formThirdLabel;
            TextView label3 = ViewBindings.findChildViewById(rootView, id);
            if (label3 == null) {
                break missingId;
            }

            id = Ids.formFourthLabel;
            TextView label4 = ViewBindings.findChildViewById(rootView, id);
            if (label4 == null) {
                break missingId;
            }

            id = Ids.formFifthLabel;
            TextView label5 = ViewBindings.findChildViewById(rootView, id);
            if (label5 == null) {
                break missingId;
            }

            id = Ids.formSixthLabel;
            TextView label6 = ViewBindings.findChildViewById(rootView, id);
            if (label6 == null) {
                break missingId;
            }

            // The root cast runs last and throws ClassCastException if the top view is not a
            // LinearLayout.
            return new FormBinding((LinearLayout) rootView, firstButton, secondButton, thirdButton,
                fourthButton, fifthButton, nameInput, emailInput, avatarImage, sectionOne,
                sectionTwo, sectionThree, sectionFour, sectionFive, sectionSix, yesRadio, noRadio,
                optionGroup, scrollArea, label1, label2, label3, label4, label5, label6);
        }
        // Only breaks lead here, and id names the failed lookup. For example, if the five button
        // lookups succeed but Ids.nameInput is absent, the message carries that id's resource
        // name, and none of the later nineteen lookups run.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
