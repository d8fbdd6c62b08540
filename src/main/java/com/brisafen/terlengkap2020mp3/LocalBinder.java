package com.brisafen.terlengkap2020mp3;

import android.os.Binder;

/**
 * Hands a bound component of this process the service itself.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
