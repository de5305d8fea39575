/*
 * Binder that a service in the same process returns from onBind. The client casts it and reads the
 * service from serviceRef. Because the reference is weak, get() can return null once nothing else
 * holds the service.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service running in the same process: the client reads the service from serviceRef.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
