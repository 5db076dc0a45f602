package com.tapdaq.sdk.tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Singleton task manager in charge of executing and handling tasks across the sdk */
public class TDTaskManager {

  /**
   * Both executors are created lazily on first use.
   */
  private ExecutorService singleThreadExecutor;
  private static TDTaskManager instance = null;
  private ExecutorService scheduledExecutor;

  private TDTaskManager() {}

  /**
   * Get singleton instance of the task manager
   * @return TDTaskManager instance
   */
  public static synchronized TDTaskManager getInstance() {
    if (instance == null) {
      instance = new TDTaskManager();
    }
    return instance;
  }

  /**
   * Execute in FIFO queue
   * @param r runnable job to be executed
   */
  public synchronized void executeInQueue(Runnable r) {
    // A single thread runs jobs one at a time in submission order.
    if (singleThreadExecutor == null) {
      singleThreadExecutor = Executors.newSingleThreadExecutor();
    }

    singleThreadExecutor.execute(r);
  }

  /**
   * Execute in scheduled thread pool executor
   * @param r runnable job to be executed
   */
  public synchronized void execute(Runnable r) {
    if (scheduledExecutor == null) {
      // This one-thread pool also runs jobs one at a time, but separately from the FIFO queue.
      scheduledExecutor =
          Executors.newScheduledThreadPool(1);
    }

    scheduledExecutor.execute(r);
  }

  /**
   * Shut down the FIFO queue executor
   */
  public synchronized void destroy() {
    // Only the FIFO executor is shut down. Already queued jobs still finish, and a later
    // executeInQueue call creates a new executor.
    if (singleThreadExecutor != null) {
      singleThreadExecutor.shutdown();
      singleThreadExecutor = null;
    }
  }
}
