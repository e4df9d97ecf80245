/*
 * Binds the OCR screen's views. inflate creates fragment_ocr, and the private constructor resolves
 * each view by id once, so screen code reads the final fields. getRoot returns the LinearLayout
 * root. Views whose id is absent from the layout end up null.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import de.brirovex.makeacopy.R;

/** View binding of layout/fragment_ocr.xml (the OCR screen). */
public final class FragmentOcrBinding implements ViewBinding {
    public final LinearLayout rootView;
    public final View topBar;
    public final Button backButton;
    public final Button modelButton;
    public final Button continueButton;
    public final View contentView;
    public final ImageView imageView;
    public final AutoCompleteTextView languageField;
    public final Button rotateButton;
    public final TextView modelStatus;
    public final TextView statusText;
    public final Button actionButton;
    public final Button editButton;
    public final TextView textView;

    private FragmentOcrBinding(View root) {
        // The cast requires the layout's root element to be a LinearLayout; any other root throws
        // ClassCastException here.
        rootView = (LinearLayout) root;
        // findViewById searches the whole view tree under root. The unprefixed ids here (topBar,
        // statusText, textView) therefore resolve to whichever matching view the search reaches
        // first.
        topBar = root.findViewById(R.id.topBar);
        backButton = root.findViewById(R.id.ocrBackButton);
        modelButton = root.findViewById(R.id.ocrModelButton);
        continueButton = root.findViewById(R.id.ocrContinueButton);
        contentView = root.findViewById(R.id.contentView);
        imageView = root.findViewById(R.id.ocrImageView);
        languageField = root.findViewById(R.id.ocrLanguageField);
        rotateButton = root.findViewById(R.id.rotateButton);
        modelStatus = root.findViewById(R.id.ocrModelStatus);
        statusText = root.findViewById(R.id.statusText);
        actionButton = root.findViewById(R.id.actionButton);
        editButton = root.findViewById(R.id.editButton);
        textView = root.findViewById(R.id.textView);
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentOcrBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated unattached and then added by hand when asked, so parent still supplies the
        // layout parameters. If attachToParent is true, a null parent throws in addView.
        View root = inflater.inflate(R.layout.fragment_ocr, parent, false);
        if (attachToParent) parent.addView(root);
        return new FragmentOcrBinding(root);
    }
}
