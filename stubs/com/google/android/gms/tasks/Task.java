/*
 * Stand-in for Google Play services' Task: the stand-in's calls finish at once, and listeners run
 * on the main thread as Google's do.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  public interface OnSuccessListener<T> { void onSuccess(T result); }
  public interface OnFailureListener { void onFailure(Exception failure); }

  final T result;
  final Exception failure;

  Task(T result, Exception failure) { this.result = result; this.failure = failure; }

  public static <T> Task<T> done(T result) { return new Task<>(result, null); }

  public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    if (failure == null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    if (failure != null) new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(failure));
    return this;
  }
}
