/*
 * Stand-in for com.baoyz.swipemenulistview, which no package registry serves: one list row,
 * the adapter's view as child 0 and the menu buttons behind its right end. Opening slides the
 * row left to show them.
 */
package com.baoyz.swipemenulistview;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SwipeMenuLayout extends FrameLayout {
    final View contentView;
    final LinearLayout menuView;
    int menuWidth;
    int position;
    boolean open;

    SwipeMenuLayout(View contentView, final SwipeMenu menu, final SwipeMenuListView listView) {
        super(contentView.getContext());
        this.contentView = contentView;
        menuView = new LinearLayout(getContext());
        menuView.setVisibility(GONE);
        addView(contentView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(menuView, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END));
        for (int i = 0; i < menu.items.size(); i++) {
            SwipeMenuItem item = menu.items.get(i);
            TextView button = new TextView(getContext());
            button.setText(item.title);
            button.setTextSize(item.titleSize);
            button.setTextColor(item.titleColor);
            button.setBackground(item.background);
            button.setGravity(Gravity.CENTER);
            final int index = i;
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listView.onMenuItemClickListener == null || !listView.onMenuItemClickListener.onMenuItemClick(position, menu, index))
                        close();
                }
            });
            menuView.addView(button, new LinearLayout.LayoutParams(item.width, ViewGroup.LayoutParams.MATCH_PARENT));
            menuWidth += item.width;
        }
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The row jumps open by menuWidth, the summed item widths; the library's layout scrolls it
     * open with an animation.
     */
    void open() {
        open = true;
        menuView.setVisibility(VISIBLE);
        contentView.setTranslationX(-menuWidth);
    }

    void close() {
        open = false;
        menuView.setVisibility(GONE);
        contentView.setTranslationX(0);
    }
}
