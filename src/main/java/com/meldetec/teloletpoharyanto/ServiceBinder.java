package com.meldetec.teloletpoharyanto;

import android.os.Binder;

import java.lang.ref.WeakReference;

/*
    Binder of the app's local services: a bound client reaches the service itself through
    serviceRef.
*/

public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a client holding the binder does not keep the service alive; get() may return null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
