package app.aldario.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

/** Moves D-pad up/down focus to the nearest focusable view above or below, the counterpart of TvVerticalRecyclerView. */
final class TvVerticalScrollView extends ScrollView {
    TvVerticalScrollView(@NonNull Context context) { super(context); }

    /**
     * Vertical distance outweighs horizontal distance, so the nearest line wins and the column
     * only breaks ties.
     */
    @Override public View focusSearch(View focused, int direction) {
        if (focused == null || (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP)) return super.focusSearch(focused, direction);
        Rect source = bounds(focused);
        View best = null;
        long bestScore = Long.MAX_VALUE;
        for (View candidate : getFocusables(direction)) {
            if (candidate == focused || !candidate.isShown()) continue;
            Rect other = bounds(candidate);
            boolean directional = direction == View.FOCUS_UP ? other.bottom <= source.top : other.top >= source.bottom;
            if (!directional) continue;
            long score = Math.abs((long) other.centerY() - source.centerY()) * 10_000L + Math.abs(other.centerX() - source.centerX());
            if (score < bestScore) { best = candidate; bestScore = score; }
        }
        return best == null ? super.focusSearch(focused, direction) : best;
    }

    private Rect bounds(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }
}
