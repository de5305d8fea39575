/*
 * Lets a screen cancel a running lookup without knowing its type.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

/**
 * A running track-info lookup the screen can cancel; AsyncTask.cancel satisfies it.
 */
public interface CancellableTask {
    boolean cancel(boolean mayInterruptIfRunning);
}
