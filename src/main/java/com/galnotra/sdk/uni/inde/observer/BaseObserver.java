/*
 * Base class for observers that receive updates from BaseObservable and choose the thread they run
 * on. Each observer holds a Handler: when it is set, update posts the work to that Handler's
 * looper; when it is null, the work runs at once on the notifying thread. The update data must be
 * an Object[] whose first element is an Integer command, and the remaining elements are passed on
 * to onUpdate.
 */
package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;
import android.os.Looper;

public abstract class BaseObserver {

    /** 更新事件跟随主线程 */
    public static final int TYPE_MAIN_THREAD_ASYNC = 0;
    /** 更新事件跟随当前线程同步 */
    public static final int TYPE_CURRENT_THREAD_SYNC = 1;
    /** 更新事件跟随当前线程异步 */
    public static final int TYPE_CURRENT_THREAD_ASYNC = 2;


    /**
     * Target of posted updates; null means synchronous delivery on the notifying thread. Whichever
     * of setHandler or setType runs last decides the value.
     */
    private Handler mHandler;

    public BaseObserver() {
        super();
        // 默认在主线程分发更新事件
        mHandler = new Handler(Looper.getMainLooper());
    }


    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Type values other than the three constants fall to default and leave the current handler
     * unchanged. TYPE_CURRENT_THREAD_ASYNC binds to the looper of the thread that calls setType,
     * not the thread that later notifies.
     */
    public void setType(int type) {
        switch (type) {
            case TYPE_MAIN_THREAD_ASYNC:
                mHandler = new Handler(Looper.getMainLooper());
                break;
            case TYPE_CURRENT_THREAD_SYNC:
                mHandler = null;
                break;
            case TYPE_CURRENT_THREAD_ASYNC:
                mHandler = new Handler(Looper.myLooper());
                break;
            default:
                break;
        }
    }


    /**
     * 更新事件
     *
     * @param observable , 更新对象
     * @param data      , 携带的数据
     */
    public final void update(final BaseObservable observable, final Object data) {
        if (mHandler != null) {
            // 投递到 Handler 所在线程执行
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateInternal(observable, data);
                }
            });
        } else {
            // 当前线程同步执行
            updateInternal(observable, data);
        }
    }


    /**
     * The update is dropped without a callback when the observable is null, when data is not an
     * Object[], or when its first element is not an Integer. Example: data {3, "a", 7} calls
     * onUpdate(3, {"a", 7}), and data {3} calls onUpdate(3, {}) with an empty array.
     */
    private void updateInternal(BaseObservable so, Object data) {
        if (!(so instanceof BaseObservable) || !(data instanceof Object[])) {
            return;
        }

        Object[] params = (Object[]) data;
        if(params.length > 0){
            Object param0 = params[0];
            if (param0 instanceof Integer) {
                int cmd = (int)param0;
                Object[] array = new Object[params.length - 1];
                for (int i = 1; i < params.length; i++) {
                    array[i - 1] = params[i];
                }
                onUpdate(cmd, array);
            }
        }
    }


    protected abstract void onUpdate(int cmd, Object[] array);
}
