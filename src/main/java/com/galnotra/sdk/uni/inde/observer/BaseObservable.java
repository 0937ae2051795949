package com.galnotra.sdk.uni.inde.observer;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 被观察者
 */
public class BaseObservable<T extends BaseObserver> {

	/** 注册的观察者列表（弱引用） */
 	List<WeakReference<T>> observers = new ArrayList<WeakReference<T>>();

 	/**
 	 * 从弱引用列表中取出仍然有效的观察者，添加到目标列表中
 	 * @param target
 	 * @param fromList
 	 */
 	private void addAllObservers(List<T> target, List<WeakReference<T>> fromList) {
		// A null target or source list leaves the target unchanged instead of throwing.
		if (target == null || fromList == null) {
			return ;
		}
 		for (WeakReference<T> objRef : fromList) {
 			if (objRef != null) {
 				// An observer that has been garbage-collected yields null here and is skipped, but
 				// its entry stays in the list.
 				T obj = objRef.get();
				// 有效对象
				if (obj != null) {
					target.add(obj);
				}
 			}
 		}
 	}


    /**
     * Adds the specified observer to the list of observers, which will be notified on the main thread when the
     * Observable state is changed. If the observer is already present in the list, calling this method has no effect.
     *
     * @param observer
     *            the observer to add to the list of observers.
     */
    public void addObserver(T observer) {
        addObserver(observer, BaseObserver.TYPE_MAIN_THREAD_ASYNC);
    }


	/**
	 * Adds the specified observer to the list of observers, which will be notified when the Observable state is
	 * changed. If the observer is already present in the list, calling this method has no effect.
	 *
	 * @param observer
	 *            the observer to add to the list of observers.
	 * @param type ，更新事件传递的类型TYPE_MAIN_THREAD_ASYNC、TYPE_CURRENT_THREAD_SYNC、TYPE_CURRENT_THREAD_ASYNC
	 */
	public void addObserver(T observer, int type) {
		if (observer == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {
			// The delivery type is applied even when the observer is already registered, so adding
			// it again still changes the thread it is notified on.
			observer.setType(type);
			if(!containsObserver(observer)){
				observers.add(new WeakReference<T>(observer));
			}
		}
	}


	/**
	 * Adds the specified observer to the list of observers, which will be notified when the Observable state is
	 * changed. If the observer is already present in the list, calling this method has no effect.
	 *
	 * @param observer
	 *            the observer to add to the list of observers.
     * @param handler
     *            the handler the updates are posted to.
     */
	public void addObserver(T observer, Handler handler) {
		if (observer == null) {
			throw new NullPointerException("observer == null");
		}

		synchronized (this) {
            // As with the type, the handler is replaced even for an observer that is already
            // registered. A null handler makes delivery synchronous on the notifying thread.
            observer.setHandler(handler);
			if(!containsObserver(observer)){
				observers.add(new WeakReference<T>(observer));
			}
		}
	}


	/**
	 * 判断是否已经注册了给定的观察者
	 * @param observer
	 * @return
	 */
	public synchronized boolean containsObserver(T observer) {
        if (observer != null) {
            for(WeakReference<T> weakReference : this.observers){
                // Matching is by identity (==), not equals().
                if(weakReference!=null && weakReference.get()==observer)return true;
            }
        }

		return false;
	}

	/**
	 * Returns the number of observers registered to this Observable object.
	 *
	 * @return the number of observers.
	 */
	public int countObservers() {
		// This counts list entries, including weak references whose observer was already
		// collected, and reads without the lock.
		return observers.size();
	}

	/**
	 * Removes the specified observer from the list of observers. Passing null won't do anything.
	 *
	 * @param observer
	 *            the observer to remove.
	 */
	@SuppressWarnings("unchecked")
	public synchronized void deleteObserver(T observer) {
		if (observer != null) {
			for(int i=0; i<this.observers.size();i++){
                final WeakReference<T> weakReference = this.observers.get(i);
				if(weakReference!=null && weakReference.get()==observer){
					// Stepping i back re-checks the element that shifted into slot i, so every
					// matching entry is removed.
					this.observers.remove(i--);//remove after move forward
				}
			}
		}
	}

	/**
	 * Removes all observers from the list of observers.
	 */
	public synchronized void deleteObservers() {
		this.observers.clear();
	}


	/** 通知观察者更新 */
	public void notifyObservers(Object data) {
		List<T> observerList = null;
		// The observers are copied under the lock, and update() runs outside it. An observer can
		// add or remove observers during a callback, and the strong references keep each one alive
		// for this round.
		synchronized (this) {
            observerList = new ArrayList<T>();

			addAllObservers(observerList, observers);

			if (observerList == null) {
				return ;
			}
		}
		
        for (T observer : observerList) {
    		observer.update(this, data);
        }
		
	}
}
