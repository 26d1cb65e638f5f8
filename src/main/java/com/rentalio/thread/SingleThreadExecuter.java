/*
 * Runs registered TaskHandler callbacks on one background thread that polls them in passes while
 * the executer is open. open() starts the thread, and close() clears the open flag and joins the
 * thread, so close waits for the current pass and its sleeps to finish. register and unregister
 * share a lock with the thread, which copies the list at the start of each pass, so a change takes
 * effect on the next pass.
 */
package com.rentalio.thread;

import com.rentalio.utils.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class SingleThreadExecuter extends BaseThread{
    public static interface TaskHandler {
        long getTimeOut();

        long getLastExecuteTime();

        void execute() throws Exception;

        void setLastExecuteTime(long lastExecute);
    }

    ReentrantLock lock = new ReentrantLock();
    SingleThread thread = null;
    int timeOut = 200;
    boolean paused = false;

    List<TaskHandler> handlerList = new ArrayList<>();

    String threadName;

    public SingleThreadExecuter(int timeOut) {
        this.timeOut = timeOut;
    }

    public SingleThreadExecuter(int timeOut, String name) {
        this.timeOut = timeOut;
        this.threadName = name;
    }

    public SingleThreadExecuter register(TaskHandler handler) {
        try {
            lock.lock();
            handlerList.add(handler);
        }finally {
            lock.unlock();
        }
        return  this;
    }

    public SingleThreadExecuter unregister(TaskHandler handler) {
        try {
            lock.lock();
            handlerList.remove(handler);
        }finally {
            lock.unlock();
        }
        return this;
    }

    public void pause () {
        paused = true;
    }

    public void resume () {
        paused = false;
    }

    @Override
    protected boolean IOOpen() throws IOException {
        thread = new SingleThread();

        opened = true;
        paused = false;
        thread.start();

        return opened;
    }

    @Override
    protected boolean IOClose() throws IOException {
        opened = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return true;
    }

    class SingleThread extends Thread {

        @Override
        public void run() {
            if (threadName != null)
                setName(threadName);
            while (isOpened()) {

                try {
                    List<TaskHandler> handlers;
                    lock.lock();
                    try {
                        handlers = new ArrayList<>(handlerList);
                    } finally {
                        lock.unlock();
                    }
                    for (TaskHandler handler : handlers) {
                        // A handler is due when its last time plus its timeout is below the
                        // current tick count; with last 5000 and timeout 10000, it runs once the
                        // count passes 15000. The time is recorded only after execute returns
                        // normally, so a handler that throws is retried on the next pass.
                        if (handler.getLastExecuteTime() + handler.getTimeOut() < DateUtils.getTickCount()) {
                            try {
                                handler.execute();
                                handler.setLastExecuteTime(DateUtils.getTickCount());
                            } catch (Exception ex) {

                            }
                        }
                        // Sleeps 100 ms after every handler, whether it was due or not, so with 3
                        // handlers and timeOut 200 a pass takes at least 500 ms.
                        Thread.sleep(100);
                    }
                }catch (Exception ex) {

                }finally {
                    try {
                        // While paused, the thread idles in 1 s steps but still exits once closed.
                        while (paused && isOpened())
                            Thread.sleep(1000);
                        Thread.sleep(timeOut);
                    } catch (InterruptedException e) {

                    }
                }

            }
        }
    }
}
