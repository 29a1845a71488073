/* Stand-in for Google Play services' Tasks.await over the stand-in's finished tasks. */
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
  private Tasks() {}

  public static <T> T await(Task<T> task, long timeout, TimeUnit unit)
      throws ExecutionException, InterruptedException, TimeoutException {
    // Unlike Play services, allowed on the main thread; timeout ignored.
    if (Thread.interrupted()) throw new InterruptedException();
    if (task.failure != null) throw new ExecutionException(task.failure);
    return task.result;
  }
}
