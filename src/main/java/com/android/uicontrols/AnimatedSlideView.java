/*
 * A frame of two stacked pages that an adapter fills in turn and that slide one after the other on
 * a timer, wrapping back to the first item after the last. Attaching to a window calls start,
 * which draws index 0 into page1. With two or more items it then hides both pages, and when
 * page2's hide ends, animationUp starts on page1. When animationUp or animationDown ends, a thread
 * waits interval ms, then on the UI thread draws the next item into the other page and starts the
 * next pair of animations, so the two listeners hand off to each other without end. dispose clears
 * isAttach and bumps generation so the waiting threads give up, and reload is dispose followed by
 * start.
 */
package com.android.uicontrols;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.rentalio.thread.SingleThreadExecuter;

import java.io.IOException;

public class AnimatedSlideView extends FrameLayout {
    /**
     * setOrientation builds these. The end listeners of animationUp and animationDown drive the
     * cycle, while animation3 and animation4 run on page2 with no listener.
     */
    Animation animationUp = null;
    Animation animationDown = null;

    Animation animation3 = null;
    Animation animation4 = null;
    Context context = null;

    /**
     * Set this before the view is attached, because start returns without drawing anything when
     * the adapter is null or reports zero items.
     */
    SlideViewAdapter adapter;
    FrameLayout page1 = null;
    FrameLayout page2 = null;


    /**
     * This holds the index drawn last, and both listeners advance it and wrap it to 0, so with 3
     * items it runs 0, 1, 2, 0.
     */
    int currentIndex = 0;

    public AnimatedSlideView(Context context) {
        super(context);
        init(context);
    }

    public AnimatedSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public AnimatedSlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);

    }


    // 1 slides left/right, any other value slides up/down
    public void setOrientation(int orientation) {
        // Each call loads new Animation objects and attaches new listeners, and init calls it with
        // 0, so the default is up/down.
        if (orientation == 1) {
            animationUp = AnimationUtils.loadAnimation(context, R.anim.slideview_right);
            // setFillAfter keeps each page at the end position of its slide instead of snapping
            // back.
            animationUp.setFillAfter(true);
            animationDown = AnimationUtils.loadAnimation(context, R.anim.slideview_left);
            animationDown.setFillAfter(true);
            animation3 = AnimationUtils.loadAnimation(context, R.anim.slideview_right);
            animation3.setFillAfter(true);
            animation4 = AnimationUtils.loadAnimation(context, R.anim.slideview_left);
            animation4.setFillAfter(true);
        } else {
            animationUp = AnimationUtils.loadAnimation(context, R.anim.slideview_up);
            animationUp.setFillAfter(true);
            animationDown = AnimationUtils.loadAnimation(context, R.anim.slideview_down);
            animationDown.setFillAfter(true);
            animation3 = AnimationUtils.loadAnimation(context, R.anim.slideview_up);
            animation3.setFillAfter(true);
            animation4 = AnimationUtils.loadAnimation(context, R.anim.slideview_down);
            animation4.setFillAfter(true);
        }


        animationUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once dispose has run, the end of an animation no longer schedules the next step.
                if (!isAttach) {
                    return;
                }
                // This copies generation at scheduling time. A waiting thread that later sees a
                // different value knows dispose ran after it was scheduled, even if start has
                // since set isAttach to true again.
                final int cycle = generation;
                Thread currentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The thread sleeps one second at a time and rechecks. An interval of 3000
                        // ends after about 3 s, while 2500 also waits 3 s because the wait rounds
                        // up to whole seconds, and a stop is noticed within about a second.
                        long lastTime = System.currentTimeMillis();
                        while (isAttach && cycle == generation && interval + lastTime > System.currentTimeMillis()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        // The flags are checked again after the wait because dispose may have run
                        // during it.
                        if (!isAttach || cycle != generation) {
                            return;
                        }
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // page1 slides out while page2 receives the next item and slides
                                // in with animation3, and the end of page1's animationDown
                                // schedules the following step.
                                page1.startAnimation(animationDown);
                                currentIndex++;
                                if (currentIndex > adapter.getCount() - 1)
                                    currentIndex = 0;

                                // page2 is cleared first, so onDraw always receives an empty
                                // container.
                                page2.removeAllViews();
                                adapter.onDraw(page2, currentIndex);
                                page2.startAnimation(animation3);
                            }

                        });
                    }
                });

                currentThread.start();


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        animationDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!isAttach) {
                    return;
                }
                final int cycle = generation;
                Thread currentThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        long lastTime = System.currentTimeMillis();
                        while (isAttach && cycle == generation && interval + lastTime > System.currentTimeMillis()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        if (!isAttach || cycle != generation) {
                            return;
                        }

                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The next item goes into page1, which slides back in with
                                // animationUp while page2 leaves with animation4, which brings the
                                // cycle back to the first listener.
                                currentIndex++;
                                if (currentIndex > adapter.getCount() - 1)
                                    currentIndex = 0;

                                page1.removeAllViews();
                                adapter.onDraw(page1, currentIndex);


                                page1.startAnimation(animationUp);
                                page2.startAnimation(animation4);
                            }
                        });
                    }
                });

                currentThread.start();

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    /**
     * In edit mode this returns before inflating, so page1 and page2 stay null in layout previews.
     */
    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        // The handler is registered once per view, and dispose closes the executor.
        threadExecuter.register(taskHandler);
        inflate(context, R.layout.ly_slideview_animated, this);
        page1 = findViewById(R.id.page1);
        page2 = findViewById(R.id.page2);
        // The default is up/down, and calling setOrientation(1) afterwards switches to left/right.
        setOrientation(0);
    }


    /**
     * onDraw receives the page FrameLayout to fill and a zero-based index that is below getCount.
     */
    public interface SlideViewAdapter {
        void onDraw(View view, int index);

        int getCount();
    }


    public void setAdapter(SlideViewAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * This is how many milliseconds each slide stays before the next, and the waiting threads read
     * it on every pass of their loop.
     */
    int interval = 3000;

    public int getInterval() {
        return interval;
    }

    public void setInterval(int value) {
        interval = value;
    }

    /**
     * It is volatile because the UI thread writes it and the waiting threads read it.
     */
    volatile boolean isAttach = false;
    // Advanced by dispose so wait threads from an earlier cycle stop even after start runs again.
    volatile int generation = 0;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        start();

    }


    private void start() {
        if (isInEditMode()) {
            return;
        }

        // With no adapter or no items, isAttach stays false and the pages keep whatever visibility
        // they had.
        if (adapter == null || adapter.getCount() <= 0) {
            return;
        }

        isAttach = true;
        currentIndex = 0;
        page1.removeAllViews();
        page2.removeAllViews();
        adapter.onDraw(page1, currentIndex);
        // With two or more items, both pages run the hide animation first, and page2's ending
        // starts the cycle. With exactly one item, page1 is simply shown and nothing animates.
        if (adapter != null && adapter.getCount() > 1) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slideview_hide);
            animation.setFillAfter(true);
            page1.startAnimation(animation);
            Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.slideview_hide);
            animation2.setFillAfter(true);
            animation2.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The pages become visible only at this point, because dispose leaves them
                    // INVISIBLE.
                    page1.setVisibility(VISIBLE);
                    page2.setVisibility(VISIBLE);
                    page1.startAnimation(animationUp);


                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            page2.startAnimation(animation2);
        } else if (adapter != null && adapter.getCount() == 1) {
            page1.setVisibility(VISIBLE);
        }
    }

    /**
     * reload starts over from index 0, and threads still waiting from before exit because dispose
     * has bumped generation.
     */
    public void reload() {
        dispose();
        start();
    }


    @Override
    protected void onDetachedFromWindow() {
        if (isInEditMode()) {
            super.onDetachedFromWindow();
            return;
        }
        dispose();
        super.onDetachedFromWindow();
    }


    private void dispose() {
        // Clearing isAttach and bumping generation makes each pending wait thread and animation
        // listener exit at its next check.
        isAttach = false;
        generation++;
        page1.setVisibility(INVISIBLE);
        page2.setVisibility(INVISIBLE);
        try {
            // Closing the executor is the only step here that throws a checked exception, and a
            // failure is printed and otherwise ignored.
            threadExecuter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {

    }



    SingleThreadExecuter threadExecuter = new SingleThreadExecuter(500, "AnimatedSlideView");
    /**
     * The handler keeps its own last-run time for the executor, and when run it redraws page1 at
     * currentIndex on the UI thread.
     */
    SingleThreadExecuter.TaskHandler taskHandler = new SingleThreadExecuter.TaskHandler() {
        long lastExecuteTime = 0;

        @Override
        public void setLastExecuteTime(long time) {
            lastExecuteTime = time;

        }

        @Override
        public long getLastExecuteTime() {
            return lastExecuteTime;
        }

        @Override
        public void execute() throws Exception {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    page1.removeAllViews();
                    adapter.onDraw(page1, currentIndex);
                }
            });

        }

        @Override
        public long getTimeOut() {
            return 3000;
        }

    };

}
