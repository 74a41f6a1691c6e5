package com.melrolio.SelenaQuintanillaMusicaApp;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that AudioService and AudioCacheService hand to the screens that bind to them. It
 * holds its service weakly, so a bound screen does not keep a destroyed service alive.
 */
public class ServiceBinder extends Binder {

    public final WeakReference<Service> serviceRef;

    public ServiceBinder(Service service) {
        serviceRef = new WeakReference<>(service);
    }
}
