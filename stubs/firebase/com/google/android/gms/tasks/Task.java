// Stand-in for Google Play services' Task: here a task holds its finished result.
package com.google.android.gms.tasks;

public final class Task<T> {
    final T result;

    public Task(T result) {
        this.result = result;
    }
}
