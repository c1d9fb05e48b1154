package app.core;

/**
 * The meaning of the int codes passed to onError and onProgress is set by the callers.
 */
public interface ProgressListener {
    void onError(int i);

    void onProgress(int i);

    void onStart();
}
