package com.mivorio.dev245803.app709841;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a bound service of this app returns: clients read the service from serviceRef.
 * The reference is weak so that a client holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
