/*
 * Stand-in for Google Play services' Task, which no reachable registry serves: the result of the
 * Firebase stand-ins' work. Its listeners run on the main thread's Looper, as the real ones do.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    protected Task() {
    }

    public static <T> Task<T> forResult(T result) {
        Task<T> task = new Task<>();
        task.finish(result, null);
        return task;
    }

    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>();
        task.finish(null, exception);
        return task;
    }

    protected synchronized void finish(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable r : waiting) post(r);
        waiting.clear();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private synchronized void whenDone(Runnable r) {
        if (complete) post(r);
        else waiting.add(r);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized TResult getResult() {
        // A failed task throws an IllegalStateException that wraps its exception, where the
        // library throws RuntimeExecutionException; an unfinished task returns null here instead
        // of throwing.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenDone(() -> listener.onComplete(this));
        return this;
    }

    /**
     * The activity is ignored, so the listener stays attached after the activity stops, unlike the
     * library, which removes activity-scoped listeners in onStop.
     */
    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenDone(() -> {
            if (isSuccessful()) listener.onSuccess(result);
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenDone(() -> {
            if (exception != null) listener.onFailure(exception);
        });
        return this;
    }

    public <R> Task<R> continueWithTask(final Continuation<TResult, Task<R>> continuation) {
        final Task<R> next = new Task<>();
        whenDone(() -> {
            try {
                final Task<R> then = continuation.then(this);
                then.whenDone(() -> next.finish(then.result, then.exception));
            } catch (Exception e) {
                next.finish(null, e);
            }
        });
        return next;
    }
}
