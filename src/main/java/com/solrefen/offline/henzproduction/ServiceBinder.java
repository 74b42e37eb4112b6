/*
 * Wraps a local service for bound clients. A client can read a null referent once the service has
 * been collected, and must check for it.
 */
package com.solrefen.offline.henzproduction;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service through
 * {@link #service}; the weak reference keeps a client's binder from holding a destroyed service.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> service;

    public ServiceBinder(final S service) {
        this.service = new WeakReference<>(service);
    }
}
