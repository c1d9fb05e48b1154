/*
 * Callback contract for reporting a task's start, progress values and error codes.
 */
package app.core;

public interface ProgressListener {
    void onError(int code);

    void onProgress(int progress);

    void onStart();
}
