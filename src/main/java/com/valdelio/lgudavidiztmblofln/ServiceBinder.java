/*
 * Wraps the service in a Binder; bound clients cast it back to ServiceBinder<T> and call
 * getService.
 */
package com.valdelio.lgudavidiztmblofln;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind to it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
