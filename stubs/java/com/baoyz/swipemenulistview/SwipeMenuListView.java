/*
 * Stand-in for com.baoyz.swipemenulistview, which no package registry serves: a ListView whose
 * rows open their swipe menu on a swipe to the left and close on a swipe to the right.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

public class SwipeMenuListView extends ListView {
    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    SwipeMenuCreator menuCreator;
    OnMenuItemClickListener onMenuItemClickListener;
    float downX;
    float downY;
    SwipeMenuLayout touched;
    boolean swiping;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        this.menuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new WrapperListAdapter() {
            @Override
            public ListAdapter getWrappedAdapter() {
                return adapter;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SwipeMenuLayout layout = (SwipeMenuLayout) convertView;
                View content = adapter.getView(position, layout == null ? null : layout.contentView, parent);
                // A menu is built only when a row view is first made or the adapter hands back a
                // different content view; the library's adapter also tags each menu with the row's
                // view type.
                if (layout == null || layout.contentView != content) {
                    SwipeMenu menu = new SwipeMenu(getContext());
                    if (menuCreator != null)
                        menuCreator.create(menu);
                    layout = new SwipeMenuLayout(content, menu, SwipeMenuListView.this);
                }
                if (layout.position != position)
                    layout.close();
                layout.position = position;
                return layout;
            }

            @Override
            public boolean areAllItemsEnabled() {
                return adapter.areAllItemsEnabled();
            }

            @Override
            public boolean isEnabled(int position) {
                return adapter.isEnabled(position);
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }

            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public boolean hasStableIds() {
                return adapter.hasStableIds();
            }

            @Override
            public int getItemViewType(int position) {
                return adapter.getItemViewType(position);
            }

            @Override
            public int getViewTypeCount() {
                return adapter.getViewTypeCount();
            }

            @Override
            public boolean isEmpty() {
                return adapter.isEmpty();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                View child = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
                touched = child instanceof SwipeMenuLayout ? (SwipeMenuLayout) child : null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // Once the sideways move passes the touch slop and outruns the vertical one, every
                // visible row closes and a leftward swipe opens the touched row at once; the
                // library's list instead drags the row with the finger and settles it open or shut
                // when the finger lifts.
                if (!swiping && touched != null && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    swiping = true;
                    for (int i = 0; i < getChildCount(); i++) {
                        if (getChildAt(i) instanceof SwipeMenuLayout)
                            ((SwipeMenuLayout) getChildAt(i)).close();
                    }
                    if (dx < 0)
                        touched.open();
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (swiping)
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                if (swiping)
                    return true;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
