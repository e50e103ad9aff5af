/*
 * RecyclerView adapter that shows each catalog category as a full-width button labeled with its
 * name and count, and reports taps to a Listener. The owner calls submit to replace the whole
 * list, which triggers a full rebind. Buttons are built in code with a trailing chevron, a soft
 * surface fill and a thin outline.
 */
package app.aldario.android.ui;

import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import app.aldario.android.R;
import app.aldario.android.domain.CatalogViewState;

import com.google.android.material.button.MaterialButton;

import java.util.Collections;
import java.util.List;

final class CatalogCategoryAdapter extends RecyclerView.Adapter<CatalogCategoryAdapter.Holder> {

    interface Listener {
        void select(CatalogViewState.Category category);
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final MaterialButton button;

        Holder(@NonNull MaterialButton button) {
            super(button);
            this.button = button;
        }
    }

    private final Listener listener;
    /**
     * Starts empty so getItemCount returns 0 before the first submit.
     */
    private List<CatalogViewState.Category> categories = Collections.emptyList();

    CatalogCategoryAdapter(Listener listener) {
        this.listener = listener;
    }

    void submit(List<CatalogViewState.Category> values) {
        // A null list is treated as empty; List.copyOf takes an unmodifiable snapshot, so later
        // changes to the caller's list do not reach the adapter, and it throws if any element is
        // null.
        this.categories = List.copyOf(values == null ? Collections.emptyList() : values);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        MaterialButton button = Ui.button(parent.getContext(), "");
        button.setAllCaps(false);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setIcon(AppCompatResources.getDrawable(parent.getContext(), R.drawable.ic_chevron_right));
        button.setIconGravity(MaterialButton.ICON_GRAVITY_END);
        button.setIconTint(ColorStateList.valueOf(
                Ui.color(parent.getContext(), R.color.text_secondary)
        ));
        button.setBackgroundTintList(ColorStateList.valueOf(
                Ui.color(parent.getContext(), R.color.surface_soft)
        ));
        button.setStrokeWidth(Ui.dp(parent.getContext(), 1));
        button.setStrokeColor(ColorStateList.valueOf(
                Ui.color(parent.getContext(), R.color.line)
        ));
        // Each row is 58dp tall with 4dp above and below, so adjacent rows sit 8dp apart.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                Ui.dp(parent.getContext(), 58)
        );
        params.setMargins(0, Ui.dp(parent.getContext(), 4), 0, Ui.dp(parent.getContext(), 4));
        button.setLayoutParams(params);
        return new Holder(button);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        CatalogViewState.Category category = categories.get(position);
        // The label fills the category_with_count string resource with name and count; the click
        // listener captures this bind's category, so a reused holder reports the category it
        // currently shows.
        holder.button.setText(holder.button.getContext().getString(R.string.category_with_count, category.name(), category.count()));
        holder.button.setOnClickListener(v -> listener.select(category));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }
}
