/*
 * Gives a transformer for compose() that subscribes on the io scheduler and delivers results on
 * the main thread.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Observable;
import rx.Scheduler;
import rx.schedulers.Schedulers;

public class RxSchedulers {
    /**
     * Each task is posted to the main looper through a new Handler, so callbacks run after the
     * current main-thread message.
     */
    private static final Scheduler MAIN = Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));

    /** Work on Schedulers.io(), results on the main thread. */
    public static <T> Observable.Transformer<T, T> ioToMain() {
        return observable -> observable.subscribeOn(Schedulers.io()).observeOn(MAIN);
    }
}
