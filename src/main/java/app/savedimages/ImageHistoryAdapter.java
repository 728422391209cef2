/*
 * Binds a list of saved-image history entries to card views in a RecyclerView. Each card shows the
 * entry's image, loaded by Glide from its URI string, with a repeating zoom animation, plus the
 * entry's name and time. The adapter keeps the caller's list by reference, so clearAll and
 * removeImage change that same list, and the RecyclerView only shows such changes once the caller
 * notifies it. A delete click hands the entry's name to the ImageActionListener, while an open
 * click starts a viewing activity for the entry's URI.
 */
package app.savedimages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.ixtafen.quicksketchdrawplus.R;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import history.HistoryItem;

import java.util.List;

import app.listeners.ImageActionListener;

public final class ImageHistoryAdapter extends RecyclerView.Adapter<ImageHistoryAdapter.ImageViewHolder> {

    @NotNull
    private final Context context;
    /**
     * Shared with the caller and indexed by adapter position, so its order is the display order.
     */
    @NotNull
    private final List<HistoryItem> imageDetailsList;
    /**
     * Receives delete requests; the adapter itself does not drop the item when one is made.
     */
    @NotNull
    private ImageActionListener listener;

    public ImageHistoryAdapter(@NotNull Context context, @NotNull List<HistoryItem> imageDetailsList, @NotNull ImageActionListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(imageDetailsList, "imageDetailsList");
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.context = context;
        this.imageDetailsList = imageDetailsList;
        this.listener = listener;
    }

    /**
     * If the supplied list cannot be modified, clear throws UnsupportedOperationException, which
     * is only printed here.
     */
    public final void clearAll() {
        try {
            imageDetailsList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the first item whose name equals imageName; with no such item the list stays as it
     * is. Intrinsics.areEqual tolerates a null getName(). Any exception is caught and printed.
     */
    public final void removeImage(@NotNull String imageName) {
        Intrinsics.checkNotNullParameter(imageName, "imageName");
        try {
            int index = -1;
            int i = 0;
            int size = imageDetailsList.size();
            while (i < size) {
                int index1 = i++;
                if (Intrinsics.areEqual(imageName, imageDetailsList.get(index1).getName())) {
                    index = index1;
                    break;
                }
            }
            // Without this check remove(-1) would throw IndexOutOfBoundsException and end in the
            // catch below.
            if (index >= 0) {
                imageDetailsList.remove(index);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return imageDetailsList.size();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NotNull ImageViewHolder viewHolder, int position) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");
        // All three values come from the same entry at this position, so a card never mixes fields
        // from different entries.
        String name = imageDetailsList.get(position).getName();
        String uri = imageDetailsList.get(position).getUri();
        String time = imageDetailsList.get(position).getTime();

        Glide.with(context).load(uri).into(viewHolder.getImageView());
        try {
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.zoomimage);
            Intrinsics.checkNotNullExpressionValue(anim, "loadAnimation(context, R.anim.zoomimage)");
            // REVERSE with 15 repeats plays the zoom 16 times, alternating forward and back. The
            // sixteenth pass runs backward, so the image ends at its starting scale.
            anim.setRepeatMode(Animation.REVERSE);
            anim.setRepeatCount(15);
            // setAnimation only schedules the animation, so it begins the next time the view is
            // drawn.
            viewHolder.getImageView().setAnimation(anim);
        } catch (Exception e) {
            e.printStackTrace();
        }
        viewHolder.getNameText().setText(name);
        viewHolder.getTimeText().setText(time);
        // Both lambdas capture the position used at bind time, and the handlers read the list
        // again at click time. If the list has since shrunk past that index, get throws inside the
        // handler's try and the exception is only printed.
        viewHolder.getDeleteButton().setOnClickListener(view -> onDeleteClick(ImageHistoryAdapter.this, position, view));
        viewHolder.getOpenButton().setOnClickListener(view -> onOpenClick(ImageHistoryAdapter.this, position, view));
    }

    @Override
    public ImageViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        // attachToRoot is false because RecyclerView attaches the returned view to the parent
        // itself.
        View view = LayoutInflater.from(context).inflate(R.layout.imagesavedcard, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new ImageViewHolder(view);
    }

    /**
     * Passes only the name, which removeImage can later match on; the list is not changed here.
     */
    private static final void onDeleteClick(ImageHistoryAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        try {
            adapter.listener.onDeleteImage(adapter.imageDetailsList.get(position).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void onOpenClick(ImageHistoryAdapter adapter, int position, View view) {
        Intrinsics.checkNotNullParameter(adapter, "adapter");
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(adapter.imageDetailsList.get(position).getUri());
            // Lets the receiving app read a content URI that it could not otherwise open.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "image/*");
            // If no installed activity handles image viewing, ActivityNotFoundException is caught
            // and printed, and nothing opens.
            adapter.context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Looks up each widget once, when onCreateViewHolder inflates the card, so binding does not
     * repeat the findViewById calls.
     */
    public static final class ImageViewHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView imageView;
        private TextView nameView;
        private TextView timeView;
        private Button deleteButton;
        private Button openButton;

        public ImageViewHolder(@NotNull View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            View foundCardView = view.findViewById(R.id.cardViewImageDetailsHistory);
            // checkNotNullExpressionValue throws if the id is absent from the layout, and each
            // cast throws ClassCastException if the widget has another type, so the layout must
            // contain all six ids with matching widget types.
            Intrinsics.checkNotNullExpressionValue(foundCardView, "view.findViewById(R.id.c\u2026dViewImageDetailsHistory)");
            cardView = (CardView) foundCardView;
            View foundImageView = view.findViewById(R.id.imgViewImgIV);
            Intrinsics.checkNotNullExpressionValue(foundImageView, "view.findViewById(R.id.imgViewImgIV)");
            imageView = (ImageView) foundImageView;
            View foundNameView = view.findViewById(R.id.ImageNameTVL);
            Intrinsics.checkNotNullExpressionValue(foundNameView, "view.findViewById(R.id.ImageNameTVL)");
            nameView = (TextView) foundNameView;
            View foundTimeView = view.findViewById(R.id.imageTimeTVL);
            Intrinsics.checkNotNullExpressionValue(foundTimeView, "view.findViewById(R.id.imageTimeTVL)");
            timeView = (TextView) foundTimeView;
            View foundDeleteButton = view.findViewById(R.id.delete_ImageDetailViewHolder);
            Intrinsics.checkNotNullExpressionValue(foundDeleteButton, "view.findViewById(R.id.d\u2026te_ImageDetailViewHolder)");
            deleteButton = (Button) foundDeleteButton;
            View foundOpenButton = view.findViewById(R.id.open_ImageDetailViewHolder);
            Intrinsics.checkNotNullExpressionValue(foundOpenButton, "view.findViewById(R.id.open_ImageDetailViewHolder)");
            openButton = (Button) foundOpenButton;
        }

        @NotNull
        public final Button getDeleteButton() {
            return deleteButton;
        }

        @NotNull
        public final TextView getNameText() {
            return nameView;
        }

        @NotNull
        public final TextView getTimeText() {
            return timeView;
        }

        @NotNull
        public final ImageView getImageView() {
            return imageView;
        }

        @NotNull
        public final Button getOpenButton() {
            return openButton;
        }
    }
}
