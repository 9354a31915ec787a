package com.torsatec.virzhaofflinehits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind: a bound client takes the service from serviceRef.
 * The reference is weak so a client that outlives the service does not keep it alive.
 */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
