/*
 * Binder that returns the object it was built with; clients cast it, as the tests do to
 * AudioCacheController.
 */
package com.galrenor.masterysummary;

import android.os.Binder;

/**
 * Hands the bound service itself to clients in this process.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
