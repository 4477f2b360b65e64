/*
 * Wraps a service instance in a Binder so that a client in the same process can reach the service
 * directly through getService.
 */
package com.norverex.dangdutorgen;

import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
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
