/*
 * inflate() creates the layout and hands its root to bind(), which finds the included tool row by
 * the id content and binds it with ContentSketchToolsBinding, so one call yields both bindings.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewbinding.ViewBinding;

import com.ixtafen.quicksketchdrawplus.R;

/** View binding of layout fragment_sketch_image, written by hand like a generated one. */
public final class FragmentSketchImageBinding implements ViewBinding {
    private final FrameLayout rootView;
    /** The included content_sketch_tools layout. */
    public final ContentSketchToolsBinding content;

    private FragmentSketchImageBinding(FrameLayout rootView, ContentSketchToolsBinding content) {
        this.rootView = rootView;
        this.content = content;
    }

    @Override
    public FrameLayout getRoot() {
        return rootView;
    }

    public static FragmentSketchImageBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated against parent without attaching, so the root gets layout params from parent;
        // it is added only when attachToParent asks for it.
        View root = inflater.inflate(R.layout.fragment_sketch_image, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentSketchImageBinding bind(View rootView) {
        View content = rootView.findViewById(R.id.content);
        if (content == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(R.id.content));
        }
        // The root must be a FrameLayout, and the view with id content must be a LinearLayout for
        // the nested bind.
        return new FragmentSketchImageBinding((FrameLayout) rootView, ContentSketchToolsBinding.bind(content));
    }
}
