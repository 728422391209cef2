/*
 * inflate() creates saved_images_history and hands the root to bind(), which looks up six views by
 * id and stores them in final fields through the private constructor. The class has its own copy
 * of find(), so it depends on no other binding class.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.ixtafen.quicksketchdrawplus.R;

/** View binding of layout saved_images_history, written by hand like a generated one. */
public final class SavedImagesHistoryBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button clearHistoryButton;
    public final TextView emptyText;
    public final LinearLayout historyControls;
    public final LinearLayout progressLayout;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefreshLayout;

    private SavedImagesHistoryBinding(LinearLayout rootView, Button clearHistoryButton, TextView emptyText,
            LinearLayout historyControls, LinearLayout progressLayout, RecyclerView recyclerView,
            SwipeRefreshLayout swipeRefreshLayout) {
        this.rootView = rootView;
        this.clearHistoryButton = clearHistoryButton;
        this.emptyText = emptyText;
        this.historyControls = historyControls;
        this.progressLayout = progressLayout;
        this.recyclerView = recyclerView;
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * parent supplies layout params even when the root is not attached; attachToParent adds the
     * root to parent only after inflation.
     */
    public static SavedImagesHistoryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.saved_images_history, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The root must be a LinearLayout, and each find() result is cast to the parameter type it
     * fills, so a view of a different class in the layout throws ClassCastException.
     */
    public static SavedImagesHistoryBinding bind(View rootView) {
        return new SavedImagesHistoryBinding((LinearLayout) rootView,
                find(rootView, R.id.clearHistoryButton), find(rootView, R.id.emptyText),
                find(rootView, R.id.historyControls), find(rootView, R.id.progressLayout),
                find(rootView, R.id.recyclerView), find(rootView, R.id.swipeRefreshLayout));
    }

    /**
     * Returns the view only when it exists and otherwise throws NullPointerException with the id's
     * resource name, so no field ever holds null.
     */
    private static <T extends View> T find(View rootView, int id) {
        T view = rootView.findViewById(id);
        if (view == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        return view;
    }
}
