/*
 * Binds only the root of settings: inflate() creates the layout and bind() wraps its root without
 * looking up any child view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.ixtafen.quicksketchdrawplus.R;

/** View binding of layout settings (root only), written by hand like a generated one. */
public final class SettingsBinding implements ViewBinding {
    private final LinearLayout rootView;

    private SettingsBinding(LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    public static SettingsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // parent supplies layout params without the root being attached.
        View root = inflater.inflate(R.layout.settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static SettingsBinding bind(View rootView) {
        // With no child lookup, this null check is the only test; a non-null root that is not a
        // LinearLayout throws ClassCastException at the cast.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new SettingsBinding((LinearLayout) rootView);
    }
}
