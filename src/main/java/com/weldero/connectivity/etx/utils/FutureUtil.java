package com.weldero.connectivity.etx.utils;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class FutureUtil {

  /**
   * Helper method to wait for single java.util.concurrent.Future.
   *
   * @param f The java.util.concurrent.Future to wait for.
   */
  public static void waitFor(Future f) {
    try {
      // Blocks with no timeout. Interruption restores the interrupt flag and returns, failure is
      // rethrown unchecked, and a cancelled future's CancellationException is not caught.
      f.get();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new RuntimeException(e.getCause());
    }
  }

  /**
   * Helper method to wait for all java.util.concurrent.Future in a list.
   *
   * @param  list The list of java.util.concurrent.Future to wait for.
   */
  public static void waitForAll(List<Future> list) {
    // Waits in list order, so the total time equals that of the slowest task.
    for (Future f : list) {
      waitFor(f);
    }
  }
}
