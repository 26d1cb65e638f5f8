/*
 * Stand-in for com.baoyz.swipemenulistview, which no package registry serves: list rows that
 * swipe open to show menu buttons.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
