/*
 * Lets a bound client reach its local service without holding it strongly.
 */
package com.lanrimex.lovesongbollywoodoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service. The reference is weak so a bound client does not
 * keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        // Clients must treat get() returning null as a service already collected.
        serviceReference = new WeakReference<>(service);
    }
}
