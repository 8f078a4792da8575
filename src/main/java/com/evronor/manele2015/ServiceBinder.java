package com.evronor.manele2015;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; a client gets the service from serviceRef.
 */
public class ServiceBinder<S> extends Binder {

	/**
	 * Weak, so a client holding the binder does not keep a destroyed service alive.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<S>(service);
	}

}
