/*
 * bind() looks up every view of the tool row by id and passes them to the private constructor, so
 * a binding exists only when all eleven views were found, and its fields are then final
 * references. There is no inflate(): the layout is bound only in place, through
 * FragmentSketchImageBinding, which passes the root of the included layout.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.ixtafen.quicksketchdrawplus.R;

import drawing.DrawView;

/** View binding of layout content_sketch_tools (the canvas and its tool row), written by hand like a generated one. */
public final class ContentSketchToolsBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button backgroundColorButton;
    public final Button clearButton;
    public final DrawView drawView;
    public final Button eraserButton;
    public final TextView eraserLabel;
    public final Button opacityButton;
    public final Button pencilColorButton;
    public final Button redoButton;
    public final Button saveButton;
    public final Button undoButton;
    public final Button widthButton;

    private ContentSketchToolsBinding(LinearLayout rootView, Button backgroundColorButton, Button clearButton,
            DrawView drawView, Button eraserButton, TextView eraserLabel, Button opacityButton,
            Button pencilColorButton, Button redoButton, Button saveButton, Button undoButton, Button widthButton) {
        this.rootView = rootView;
        this.backgroundColorButton = backgroundColorButton;
        this.clearButton = clearButton;
        this.drawView = drawView;
        this.eraserButton = eraserButton;
        this.eraserLabel = eraserLabel;
        this.opacityButton = opacityButton;
        this.pencilColorButton = pencilColorButton;
        this.redoButton = redoButton;
        this.saveButton = saveButton;
        this.undoButton = undoButton;
        this.widthButton = widthButton;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * The root must be a LinearLayout or the cast throws ClassCastException; views are looked up
     * in argument order and the first missing id stops the bind.
     */
    public static ContentSketchToolsBinding bind(View rootView) {
        return new ContentSketchToolsBinding((LinearLayout) rootView,
                find(rootView, R.id.backgroundColorButton), find(rootView, R.id.clearButton),
                find(rootView, R.id.drawView), find(rootView, R.id.eraserButton),
                find(rootView, R.id.eraserLabel), find(rootView, R.id.opacityButton),
                find(rootView, R.id.pencilColorButton), find(rootView, R.id.redoButton),
                find(rootView, R.id.saveButton), find(rootView, R.id.undoButton),
                find(rootView, R.id.widthButton));
    }

    /**
     * T is inferred from the constructor parameter the result fills, so a view of another class
     * throws ClassCastException in bind; a missing view throws NullPointerException with the id's
     * resource name, e.g. one ending in id/undoButton.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
