/*
 * A generic binder holding a weak reference; ref.get() returns null once the service is collected.
 */
package com.pelridex.thirunallaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services return from onBind. Clients read the service back through ref, which
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> ref;

    public ServiceBinder(T service) {
        ref = new WeakReference<>(service);
    }
}
