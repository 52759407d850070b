/*
 * Simplest CancelHandle: one volatile boolean that cancel sets and nothing ever clears, so each
 * flag can be used only once.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * Volatile, so a cancel from the main thread is seen by the worker thread.
 */
public class CancelFlag implements CancelHandle {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
