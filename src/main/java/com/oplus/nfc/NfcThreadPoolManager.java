/*
 * Runs named NFC background tasks on a process-wide executor with one worker and a bounded queue
 * of 25. Each task is wrapped in NfcTaskRunnable, which carries its name and a reject policy. When
 * the queue is full and no more workers are allowed, mHandler applies that policy: run on the
 * caller's thread, drop the oldest queued task and resubmit, or drop the task. The executor
 * subclass stamps each wrapper's start time and run duration. Pool size and core-thread timeout
 * can be changed at runtime, and the keep-alive is raised to 30 minutes whenever idle threads may
 * expire.
 */
package com.oplus.nfc;

import com.android.nfc.NfcService;
import com.oplus.nfc.diagnose.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NfcThreadPoolManager {
    private static final String  TAG = "NfcThreadPoolManager";
    private static final int MAX_POOL_SIZE = 1;
    private static final int CORE_POOL_SIZE = 1;
    private static final long KEEP_ALIVE_TIME = 30 * 60 * 1000L; // 30 min
    private static final int MAX_QUEUE_CAP = 25;
    private static NfcThreadPoolManager sInstance;
    /**
     * Only NfcTaskRunnable tasks are handled; DISCARD_POLICY (1) matches no case, so such a task
     * is dropped after logging.
     */
    private final RejectedExecutionHandler mHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            if (NfcService.DBG) {
                Log.d(TAG,"Current thread pool: " +executor.toString());
            }
            if (r instanceof NfcTaskRunnable) {
                NfcTaskRunnable tmpr = (NfcTaskRunnable)r;
                int policy = tmpr.getTaskRejectPolicy();
                Log.e(TAG, executor.getQueue().toString() + "\nReject task: " + tmpr.getTaskName() + " Police: " + policy);
                switch (policy) {
                    case NfcTaskRunnable.CALL_RUNS_POLICY:
                        if (!executor.isShutdown()) {
                            r.run();
                        }
                        break;
                    case NfcTaskRunnable.DISCARD_OLDEST_POLICY:
                        if (!executor.isShutdown()) {
                            // poll removes the oldest queued task. If the queue is full again when
                            // execute runs, this handler is entered again.
                            executor.getQueue().poll();
                            executor.execute(r);
                        }
                        break;
                }
            }
        }
    };
    /**
     * Must be declared after mHandler: field initializers run in order, so mHandler is already set
     * when the inner executor passes it to super. The keep-alive starts at 0 ms.
     */
    private final ThreadPoolExecutor mThreadPoolExecutor = new NfcThreadPoolExecutor(
            CORE_POOL_SIZE,
            MAX_POOL_SIZE,
            0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<>(MAX_QUEUE_CAP));

    /**
     * Lazily creates one instance under the class lock, so concurrent first calls share it.
     */
    public static NfcThreadPoolManager getInstance() {
        synchronized (NfcThreadPoolManager.class) {
            if (sInstance == null) {
                sInstance = new NfcThreadPoolManager();
            }
            return sInstance;
        }
    }

    /**
     * Threads beyond the core are created only when the queue is full. The keep-alive is raised
     * first, because at 0 ms such threads would end as soon as they were idle. ThreadPoolExecutor
     * rejects sizes below the core size.
     */
    public void setMaximumPoolSize(int size) {
        if (size > mThreadPoolExecutor.getCorePoolSize()) {
            mThreadPoolExecutor.setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS);
        }
        mThreadPoolExecutor.setMaximumPoolSize(size);
    }

    /**
     * ThreadPoolExecutor refuses to enable core timeout while the keep-alive is zero, so 30
     * minutes is set before enabling it.
     */
    public void allowCoreThreadTimeOut(boolean value) {
        if (value != mThreadPoolExecutor.allowsCoreThreadTimeOut()) {
            if (value) {
                mThreadPoolExecutor.setKeepAliveTime(KEEP_ALIVE_TIME, TimeUnit.MILLISECONDS);
            }
        }
        mThreadPoolExecutor.allowCoreThreadTimeOut(value);
    }

    // Use default policy
    public void execute(String name, Runnable task) {
        if (NfcService.DBG) {
            Log.d(TAG,mThreadPoolExecutor.getTaskCount() + " " +mThreadPoolExecutor.getCompletedTaskCount());
        }
        mThreadPoolExecutor.execute(new NfcTaskRunnable(name, NfcTaskRunnable.CALL_RUNS_POLICY, task));
    }

    /**
     * policy must be 0, 1 or 2; otherwise the wrapper throws IllegalArgumentException before
     * anything is queued.
     */
    public void execute(String name, int policy, Runnable task) {
        if (NfcService.DBG) {
            Log.d(TAG,mThreadPoolExecutor.getTaskCount() + " " +mThreadPoolExecutor.getCompletedTaskCount());
        }
        mThreadPoolExecutor.execute(new NfcTaskRunnable(name, policy, task));
    }

    public final class NfcThreadPoolExecutor extends ThreadPoolExecutor {
        public NfcThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                    BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, new NfcThreadFactory(), mHandler);
        }
        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            if (NfcService.DBG) {
                Log.d(TAG,"beforeExecute at:" +System.currentTimeMillis());
            }
            if (t != null) {
                if (r instanceof NfcTaskRunnable) {
                    NfcTaskRunnable tmpr = (NfcTaskRunnable)r;
                    tmpr.setBeforeExecuteTime(System.currentTimeMillis());
                }
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (NfcService.DBG) {
                Log.d(TAG,"afterExecute at:" +System.currentTimeMillis());
            }
            if (t == null) {
                if (r instanceof NfcTaskRunnable) {
                    NfcTaskRunnable tmpr = (NfcTaskRunnable)r;
                    tmpr.setExecuteTime(System.currentTimeMillis());
                }
            } else {
                Log.e(TAG,"Execute fail" + t.toString());
            }
        }
    }

    /**
     * Names threads "NfTP-<factory number>-<thread number>" and makes them non-daemon with normal
     * priority, whatever the creating thread's settings.
     */
    private static class NfcThreadFactory implements ThreadFactory {
        private static AtomicInteger sPoolNumber = new AtomicInteger(1);
        private final ThreadGroup mGroup;
        private final AtomicInteger mThreadNumber = new AtomicInteger(1);
        private final String mNamePrefix;

        NfcThreadFactory() {
            SecurityManager s = System.getSecurityManager();
            // Uses the security manager's thread group when one is installed, otherwise the group
            // of the thread that builds the pool.
            mGroup = (s != null) ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
            mNamePrefix = "NfTP-" + sPoolNumber.getAndIncrement() + "-";
        }
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(mGroup, r, mNamePrefix + mThreadNumber.getAndIncrement(), 0);
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }

    /**
     * Wraps a task with its name and reject policy; a null name is rejected, but a null task fails
     * only when run.
     */
    private static class NfcTaskRunnable implements Runnable {
        private final String mTaskName;
        private final Runnable mRunnable;
        private final int mPolicy;
        private long mBeforeExecuteTime = 0;
        private long mExecuteTime = 0;

        private static final int CALL_RUNS_POLICY = 0;
        private static final int DISCARD_POLICY = 1;
        private static final int DISCARD_OLDEST_POLICY = 2;

        NfcTaskRunnable(String name, int policy, Runnable task) {
            if (name == null) {
                throw new IllegalArgumentException("taskname null");
            }
            if (policy < 0 || policy > 2) {
                throw new IllegalArgumentException("policy illegal");
            }
            mTaskName = name;
            mRunnable = task;
            mPolicy = policy;
        }
        @Override
        public void run() {
            mRunnable.run();
        }

        @Override
        public String toString() {
            return "Task: " + mTaskName + " beforeExecuteTime: " + mBeforeExecuteTime + " executeTime: " + mExecuteTime + " Info: " + mRunnable.toString();
        }

        public String getTaskName() {
            return mTaskName;
        }

        public void setBeforeExecuteTime(long time) {
            mBeforeExecuteTime = time;
        }

        public void setExecuteTime(long time) {
            // Stores the elapsed time, not the end time: a start of 1,000 and an end of 1,250 give
            // 250 ms.
            mExecuteTime = time - mBeforeExecuteTime;
        }

        public int getTaskRejectPolicy() {
            return mPolicy;
        }
    }
}
