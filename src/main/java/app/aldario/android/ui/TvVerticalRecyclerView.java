/*
 * On TV, handles up and down focus moves by first finding the adapter item, or rail, that holds
 * the focused view. Center rails first try to move within themselves. The search then looks at the
 * next or previous row, or adapter position, for the focusable whose horizontal centre is nearest
 * a target x. When that item is not laid out, the view scrolls to it, posts a deferred focus
 * request and meanwhile returns the current view, so focus stays put until the request runs.
 */
package app.aldario.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Moves D-pad up/down focus between rows on TV, keeping the horizontal position. */
final class TvVerticalRecyclerView extends RecyclerView {
    /**
     * Moving down from the quick-access rail aims at x = 0, so it lands on the leftmost item
     * below.
     */
    static final String QUICK_ACCESS_TAG="quick-access";
    static final String CENTER_RAIL_TAG="center-rail";
    /**
     * Number of re-posts a deferred linear focus request makes while its target item is still not
     * laid out.
     */
    private static final int MAX_FOCUS_ATTACH_RETRIES=4;

    TvVerticalRecyclerView(@NonNull Context context){super(context);}

    @Nullable @Override public View focusSearch(View focused,int direction){
        // Left and right moves, and any device that is not a TV, use RecyclerView's default
        // search.
        if(!Ui.isTelevision(getContext())||(direction!=View.FOCUS_DOWN&&direction!=View.FOCUS_UP))return super.focusSearch(focused,direction);
        View rail=findContainingItemView(focused);Adapter<?> adapter=getAdapter();LayoutManager manager=getLayoutManager();
        if(rail==null||adapter==null||manager==null)return super.focusSearch(focused,direction);
        if(CENTER_RAIL_TAG.equals(rail.getTag())){View internal=focusInsideCurrentRail(rail,focused,direction);if(internal!=null)return internal;}
        int position=getChildAdapterPosition(rail);if(position==NO_POSITION||adapter.getItemCount()==0)return super.focusSearch(focused,direction);
        int targetX=QUICK_ACCESS_TAG.equals(rail.getTag())&&direction==View.FOCUS_DOWN?0:horizontalCenter(focused);
        // Rows come from position / span. For example, span 3, position 7 and a down move give row
        // 3. With 10 items there are 4 rows, so row 3 holds only index 9. Moves past the first or
        // last row fall back to the default search.
        if(manager instanceof GridLayoutManager){GridLayoutManager grid=(GridLayoutManager)manager;int span=Math.max(1,grid.getSpanCount());int row=position/span+(direction==View.FOCUS_DOWN?1:-1);int rows=(adapter.getItemCount()+span-1)/span;if(row<0||row>=rows)return super.focusSearch(focused,direction);View candidate=closestInGridRow(manager,row,span,adapter.getItemCount(),targetX);if(candidate!=null)return candidate;scrollToPosition(row*span);post(()->requestGridRowFocus(manager,row,span,adapter.getItemCount(),targetX));return focused;}
        int step=direction==View.FOCUS_DOWN?1:-1;
        // Items with no usable focusable are skipped, and the walk continues. The first item not
        // laid out stops the walk, scrolls to it and defers the search.
        for(int next=position+step;next>=0&&next<adapter.getItemCount();next+=step){View child=manager.findViewByPosition(next);if(child==null){scrollToPosition(next);int pending=next;post(()->requestLinearFocus(manager,adapter,pending,step,targetX,0));return focused;}View candidate=closestFocusable(child,targetX);if(candidate!=null)return candidate;}
        return super.focusSearch(focused,direction);
    }

    /**
     * A candidate must lie beyond the source in the move direction and overlap it horizontally.
     * The score weights vertical distance by 10,000, so horizontal distance only breaks near ties.
     * For example, dy 40 and dx 300 score 400,300, which beats dy 80 and dx 0 at 800,000.
     */
    private View focusInsideCurrentRail(View rail,View focused,int direction){
        if(!(rail instanceof ViewGroup))return null;ViewGroup group=(ViewGroup)rail;Rect source=new Rect();if(!focused.getGlobalVisibleRect(source))return null;
        View best=null;long bestScore=Long.MAX_VALUE;Rect other=new Rect();
        for(View candidate:group.getFocusables(direction)){
            if(candidate==focused||!candidate.isFocusable()||!candidate.isShown()||!candidate.getGlobalVisibleRect(other))continue;
            boolean directional=direction==View.FOCUS_UP?other.centerY()<source.centerY():other.centerY()>source.centerY();
            if(!directional||Math.min(source.right,other.right)-Math.max(source.left,other.left)<=0)continue;
            long score=Math.abs(other.centerY()-source.centerY())*10_000L+Math.abs(other.centerX()-source.centerX());
            if(score<bestScore){best=candidate;bestScore=score;}
        }
        return best;
    }

    private void requestLinearFocus(LayoutManager manager,Adapter<?> adapter,int position,int step,int targetX,int attempt){
        // The request is dropped if the view was detached, or its manager or adapter replaced,
        // while it waited.
        if(!isAttachedToWindow()||getLayoutManager()!=manager||getAdapter()!=adapter)return;
        for(int cursor=position;cursor>=0&&cursor<adapter.getItemCount();cursor+=step){
            View child=manager.findViewByPosition(cursor);
            // Each retry scrolls again and waits for the next animation frame. After
            // MAX_FOCUS_ATTACH_RETRIES it gives up, leaving focus where it was.
            if(child==null){if(attempt>=MAX_FOCUS_ATTACH_RETRIES)return;scrollToPosition(cursor);int next=cursor,nextAttempt=attempt+1;postOnAnimation(()->requestLinearFocus(manager,adapter,next,step,targetX,nextAttempt));return;}
            View candidate=closestFocusable(child,targetX);if(candidate!=null){candidate.requestFocus();return;}
        }
    }

    /**
     * Tries the row once, without retrying.
     */
    private void requestGridRowFocus(LayoutManager manager,int row,int span,int count,int targetX){
        if(!isAttachedToWindow()||getLayoutManager()!=manager)return;View candidate=closestInGridRow(manager,row,span,count,targetX);if(candidate!=null)candidate.requestFocus();
    }

    @Nullable private View closestInGridRow(LayoutManager manager,int row,int span,int count,int targetX){
        View best=null;int bestDistance=Integer.MAX_VALUE;
        // end is clamped to count, so a partial last row only scans existing positions.
        for(int index=row*span,end=Math.min(count,(row+1)*span);index<end;index++){View candidate=closestFocusable(manager.findViewByPosition(index),targetX);if(candidate==null)continue;int distance=Math.abs(horizontalCenter(candidate)-targetX);if(distance<bestDistance){best=candidate;bestDistance=distance;}}
        return best;
    }

    @Nullable private View closestFocusable(View item,int targetX){
        // An item that is not a ViewGroup is its own only candidate. Hidden, unfocusable or
        // zero-size views are skipped below.
        if(item==null)return null;View best=null;int bestDistance=Integer.MAX_VALUE;List<View> candidates=item instanceof ViewGroup?((ViewGroup)item).getFocusables(View.FOCUS_FORWARD):List.of(item);
        for(View candidate:candidates){if(!candidate.isFocusable()||!candidate.isShown()||candidate.getWidth()<=0||candidate.getHeight()<=0)continue;int distance=Math.abs(horizontalCenter(candidate)-targetX);if(distance<bestDistance){best=candidate;bestDistance=distance;}}
        return best;
    }

    /**
     * Uses the visible rect's centre when part of the view is visible, and otherwise the on-screen
     * location plus half the width.
     */
    private int horizontalCenter(View view){Rect bounds=new Rect();if(view.getGlobalVisibleRect(bounds))return bounds.centerX();int[] location=new int[2];view.getLocationOnScreen(location);return location[0]+view.getWidth()/2;}
}
