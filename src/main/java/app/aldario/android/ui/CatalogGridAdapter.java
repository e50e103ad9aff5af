/*
 * Grid adapter for catalog items: each card, built in code, shows cover art with a heart button at
 * its top-end corner, a title of up to two lines and a one-line category. Binding tints the heart
 * from the application's favorites store, and a tap on the heart toggles that store, refreshes the
 * card and notifies the Listener. The owner replaces the list with submit or drops one item with
 * remove, which then moves focus to a neighboring card through the RecyclerView kept from
 * onAttachedToRecyclerView. Television contexts get smaller cards and text.
 */
package app.aldario.android.ui;

import android.content.res.ColorStateList;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.aldario.android.R;
import app.aldario.android.YdtApplication;
import app.aldario.android.domain.CatalogItem;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class CatalogGridAdapter extends RecyclerView.Adapter<CatalogGridAdapter.Holder> {

    interface Listener {
        void open(CatalogItem item);

        void requestFavorite(View anchor, CatalogItem item);

        void favoriteChanged(CatalogItem item, boolean added);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final ImageView art;
        final TextView title;
        final TextView category;
        final MaterialButton favorite;

        Holder(@NonNull View view, ImageView art, TextView title, TextView category, MaterialButton favorite) {
            super(view);
            this.art = art;
            this.title = title;
            this.category = category;
            this.favorite = favorite;
        }
    }

    private final YdtApplication app;
    private final ImageLoader images;
    private final Listener listener;
    private List<CatalogItem> items = Collections.emptyList();

    CatalogGridAdapter(YdtApplication app, ImageLoader images, Listener listener) {
        this.app = app;
        this.images = images;
        this.listener = listener;
    }

    void submit(List<CatalogItem> values) {
        this.items = List.copyOf(values == null ? Collections.emptyList() : values);
        notifyDataSetChanged();
    }

    // Quita el elemento de forma local y devuelve el foco a la tarjeta vecina.
    void remove(CatalogItem item) {
        // Items match on type and id together, not object identity, so an equal copy removes the
        // card; only the first match is removed, and an item that is not found changes nothing.
        if (item == null || items.isEmpty()) return;
        List<CatalogItem> current = new ArrayList<>(items);
        int removedIndex = -1;
        for (int index = 0; index < current.size(); index++) {
            CatalogItem candidate = current.get(index);
            if (candidate.type() == item.type() && candidate.id().equals(item.id())) {
                removedIndex = index;
                break;
            }
        }
        if (removedIndex < 0) return;

        current.remove(removedIndex);
        // The list is replaced before notifyItemRemoved, so the adapter already reports the
        // smaller count when the removal is processed.
        items = List.copyOf(current);
        notifyItemRemoved(removedIndex);

        RecyclerView recycler = recyclerView;
        if (recycler == null || items.isEmpty()) return;
        // Focus goes to the card that slid into the removed slot, or to the new last card:
        // removing index 4 of 5 leaves 4 items, so min(4, 3) focuses index 3.
        final int focusIndex = Math.min(removedIndex, items.size() - 1);
        // Posting waits for a later pass after the removal; if no holder is laid out at focusIndex
        // by then, focus is left alone.
        recycler.post(() -> {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(focusIndex);
            if (holder != null) holder.itemView.requestFocus();
        });
    }

    /**
     * Set only while attached; remove skips the focus step when it is null.
     */
    private RecyclerView recyclerView;

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Cleared only when the detaching view is the stored one, so detaching from another
        // RecyclerView keeps the current reference.
        if (this.recyclerView == recyclerView) this.recyclerView = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        boolean tv = Ui.isTelevision(parent.getContext());
        LinearLayout card = Ui.column(parent.getContext());
        Ui.remoteFocusable(card);
        card.setPadding(Ui.dp(parent.getContext(), 2), Ui.dp(parent.getContext(), 2), Ui.dp(parent.getContext(), 2), Ui.dp(parent.getContext(), 8));

        FrameLayout artFrame = new FrameLayout(parent.getContext());
        ImageView art = new ImageView(parent.getContext());
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        art.setClipToOutline(true);
        art.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
        art.setBackground(Ui.rounded(parent.getContext(), Ui.color(parent.getContext(), R.color.surface_high), 17, 0, 0));
        artFrame.addView(art, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        MaterialButton favorite = Ui.iconButton(parent.getContext(), R.drawable.ic_heart, parent.getContext().getString(R.string.favorites));
        if (tv) {
            // En televisión el foco queda solo en la tarjeta, no en el botón.
            favorite.setFocusable(false);
            favorite.setFocusableInTouchMode(false);
        }
        // The heart is 34dp on television and 38dp elsewhere, pinned top-end with an 8dp inset
        // over art that is 150dp or 216dp tall.
        int favoriteSize = tv ? 34 : 38;
        FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(
                Ui.dp(parent.getContext(), favoriteSize),
                Ui.dp(parent.getContext(), favoriteSize),
                Gravity.END | Gravity.TOP
        );
        favoriteParams.setMargins(0, Ui.dp(parent.getContext(), 8), Ui.dp(parent.getContext(), 8), 0);
        artFrame.addView(favorite, favoriteParams);
        card.addView(artFrame, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                Ui.dp(parent.getContext(), tv ? 150 : 216)
        ));

        TextView title = Ui.text(parent.getContext(), "", tv ? 11.5f : 14f, Ui.color(parent.getContext(), R.color.text_primary), true);
        title.setMaxLines(2);
        card.addView(title);
        Ui.margins(title, 2, 9, 2, 0);

        TextView category = Ui.text(parent.getContext(), "", tv ? 8.5f : 10f, Ui.color(parent.getContext(), R.color.brand_accent), true);
        category.setMaxLines(1);
        card.addView(category);
        Ui.margins(category, 2, 4, 2, 0);

        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT
        );
        params.setMargins(Ui.dp(parent.getContext(), 6), Ui.dp(parent.getContext(), 5), Ui.dp(parent.getContext(), 6), Ui.dp(parent.getContext(), 11));
        card.setLayoutParams(params);
        return new Holder(card, art, title, category, favorite);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CatalogItem item = items.get(position);
        holder.title.setText(item.name());
        holder.category.setText(item.isGeneric() ? holder.itemView.getContext().getString(R.string.content_available) : safeCategory(item));
        holder.favorite.setIconTint(ColorStateList.valueOf(
                Ui.color(holder.itemView.getContext(), app.favoritesStore().contains(item) ? R.color.brand_accent : R.color.text_primary)
        ));
        holder.favorite.setOnClickListener(v -> {
            // The value returned by toggle is what the listener later receives as added, rather
            // than a fresh read of the store.
            boolean added = app.favoritesStore().toggle(item);
            // The position is read at click time because the card may have moved since binding;
            // NO_POSITION skips the refresh, so the heart tint is not rebound.
            int bindingPosition = holder.getBindingAdapterPosition();
            if (bindingPosition != RecyclerView.NO_POSITION) {
                notifyItemChanged(bindingPosition);
            }
            holder.itemView.post(() -> listener.favoriteChanged(item, added));
            // Devuelve el foco al botón poco después del refresco de la tarjeta.
            holder.favorite.postDelayed(() -> {
                // The 140ms delay lets the rebind run first; focus is requested only if the button
                // is still attached and shown.
                if (holder.favorite.isAttachedToWindow() && holder.favorite.isShown()) {
                    holder.favorite.requestFocus();
                }
            }, 140L);
        });
        // Long presses on the heart and on the card both pass the pressed view to requestFavorite
        // as its anchor, and returning true consumes the press.
        holder.favorite.setOnLongClickListener(v -> {
            listener.requestFavorite(v, item);
            return true;
        });
        // The image is converted through its string form to a Uri; a missing image passes null to
        // the loader.
        images.load(holder.art, item.image() == null ? null : Uri.parse(item.image().toString()));
        holder.itemView.setOnClickListener(v -> listener.open(item));
        holder.itemView.setOnLongClickListener(v -> {
            listener.requestFavorite(v, item);
            return true;
        });
    }

    private String safeCategory(CatalogItem item) {
        // Null or blank categories fall back to the fixed label "Contenido".
        return item.category() == null || item.category().isBlank() ? "Contenido" : item.category();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
