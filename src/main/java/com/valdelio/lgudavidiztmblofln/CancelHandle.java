/*
 * CancelFlag implements it; FileDownloader checks it before every buffer it reads.
 */
package com.valdelio.lgudavidiztmblofln;

/**
 * A flag that a running task polls, so another thread can ask it to stop.
 */
public interface CancelHandle {
    void cancel();

    boolean isCancelled();
}
