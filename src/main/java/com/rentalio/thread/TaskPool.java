/*
 * Fixed-size worker pool that runs ITask objects from a shared first-in-first-out queue. start
 * launches threadCount workers and blocks until each has begun. Each worker takes the head of
 * taskList, keeps it in executeTaskList while it runs, and queues it again when onExecute returns
 * false. All list access synchronizes on syncObject, which is also the wait/notify monitor that
 * wakes idle workers on add and on stop.
 */
package com.rentalio.thread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public final class TaskPool {

    private boolean opened;
    private Object syncObject = new Object();
    List<ITask> taskList = new ArrayList<ITask>();
    List<ITask> executeTaskList = new ArrayList<ITask>();

    int threadCount;

    public TaskPool(int threadCount) {
        this.threadCount = threadCount;
    }

    public boolean isOpened() {
        return opened;
    }

    private CountDownLatch openLatch;
    private CountDownLatch closeLatch;

    public void start() {
        if (!opened) {
            opened = true;
            openLatch = new CountDownLatch(threadCount);
            closeLatch = new CountDownLatch(threadCount);
            for (int i = 0; i < threadCount; i++ ) {
                ParameterRunnable<Integer> thread = new ParameterRunnable<Integer>(i) {
                    @Override
                    public void run() {
                        Thread.currentThread().setName("TASK_THREAD_" + getParams());
                        openLatch.countDown();
                        while (opened) {
                            ITask task = null;
                            synchronized (syncObject) {
                                try {
                                    // With an empty queue the worker waits on syncObject. After
                                    // any wake-up it loops to check opened again before taking
                                    // work, so the notifyAll in stop lets idle workers exit.
                                    if (taskList.size() > 0) {
                                        task = taskList.remove(0);
                                        // Tracking the running task lets add(ITask) refuse to
                                        // queue a task that is still executing.
                                        executeTaskList.add(task);
                                    } else {
                                        syncObject.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (task != null) {
                                try {
                                    boolean ret = task.onExecute();
                                    synchronized (syncObject){
                                        // Removed before re-adding because add ignores tasks still
                                        // listed in executeTaskList; a false result puts the task
                                        // at the tail of the queue.
                                        executeTaskList.remove(task);
                                    }
                                    if (!ret)
                                        add(task);
                                } catch (Exception ex) {
                                    // A task that throws is dropped rather than queued again.
                                    ex.printStackTrace();
                                    synchronized (syncObject) {
                                        executeTaskList.remove(task);
                                    }
                                }
                            }
                        }
                        System.out.println("Closed:" + Thread.currentThread().getName());
                        // Lets closeLatch.await in stop return once every worker has left the
                        // loop.
                        closeLatch.countDown();
                    }
                };
                ThreadUtils.asyncInvoke(thread);
            }
            try {
                openLatch.await();
            } catch (InterruptedException e) {

            }
        }
    }

    public void stop() {
        if (opened) {
            // Clears the flag, wakes waiting workers and blocks until each finishes its current
            // task and exits, then discards the tasks still queued.
            opened = false;
            try {
                synchronized (syncObject) {
                    syncObject.notifyAll();
                }
                closeLatch.await();
                taskList.clear();
                System.out.println("Closed TaskPoll");
            } catch (InterruptedException e) {

            }
        }
    }

    public int getTaskCount() {
        synchronized (syncObject) {
            return taskList.size();
        }
    }

    public void add(ITask task) {
        synchronized (syncObject) {
            // A task that is already queued or running, judged by equals(), is ignored.
            if (!taskList.contains(task)) {
                if (!executeTaskList.contains(task)) {
                    taskList.add(task);
                    syncObject.notifyAll();
                }
            }
        }
    }

    public void clear(){
        synchronized (syncObject) {
            taskList.clear();
        }
    }

    /**
     * Skips only tasks already in taskList, then wakes all workers once for the whole batch.
     */
    public void add(List<ITask> list) {
        synchronized (syncObject) {
            for (ITask task : list) {
                if (!taskList.contains(task))
                    taskList.add(task);
            }
            syncObject.notifyAll();
        }
    }

    public boolean contains(ITask task) {
        synchronized (syncObject) {
            return taskList.contains(task);
        }
    }

    /**
     * Demo with three workers: after a one-second pause it adds 50 tasks that print the worker
     * name and return true, so each task runs once.
     */
    public static void main(String[] args) throws IOException {
        TaskPool pool = new TaskPool(3);
        pool.start();
        ThreadUtils.sleep(1000);
        List<ITask> list = new ArrayList<ITask>();
        for (int i = 0; i < 50; i++) {
            ITask<Integer> task = new ITask<Integer>(1) {
                @Override
                public boolean onExecute() {
                    System.out.println(Thread.currentThread().getName());
                    return true;
                }
            };
            list.add(task);
        }
        pool.add(list);
        ThreadUtils.sleep(10000);
    }

}
