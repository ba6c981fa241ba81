/*
 * Wraps a service instance in a Binder, so a client that holds the binder can call the service
 * object directly through getService().
 */
package com.galretec.mohamad;

import android.os.Binder;

/**
 * The binder that a service's onBind() returns; a bound client gets the service from it.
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
