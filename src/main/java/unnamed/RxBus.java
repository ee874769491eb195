/*
 * Process-wide event bus built on RxJava 1. post pushes any non-null object into one subject, and
 * each subscriber receives events of the class it asks for. Subscriptions can be grouped by owner
 * class, so an activity or fragment can end all of its subscriptions in one call.
 */
package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The facade of the event bus
 */
public class RxBus {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile RxBus instance;

    private SerializedSubject<Object, Object> subject;

    private Map<String, CompositeSubscription> subscriptions;

    private RxBus() {
        // SerializedSubject serializes onNext calls from different threads. PublishSubject
        // delivers only events posted after a subscriber joins and replays nothing.
        subject = new SerializedSubject<Object, Object>(PublishSubject.create());
        subscriptions = new ConcurrentHashMap<String, CompositeSubscription>();
    }

    public static RxBus getInstance() {
        if (instance == null) {
            synchronized (RxBus.class) {
                if (instance == null) {
                    instance = new RxBus();
                }
            }
        }
        return instance;
    }

    /**
     * Events posted while no one is subscribed are dropped.
     */
    public void post(Object event) {
        if (event == null) {
            throw new NullPointerException("can not post a null event");
        }
        subject.onNext(event);
    }

    public <T> Observable<T> toObservable(Class<T> eventType) {
        if (eventType == null) {
            throw new NullPointerException("can not generate a null event");
        }
        // ofType passes on instances of eventType and of its subclasses, cast to T.
        return subject.ofType(eventType);
    }

    public boolean hasObservers() {
        return subject.hasObservers();
    }

    public <T> Subscription subscribe(Class<T> eventType,
                             Action1<T> onNext,
                             Action1<Throwable> onError) {
        // Schedulers.io() is passed to subscribeOn(...). Subscribers receive only events of eventType.
        return toObservable(eventType).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNext, onError);
    }

    /*
     * Store all the subscriptions
     */
    public void addSubscription(Object activityOrFragment, Subscription subscription) {
        if (activityOrFragment == null) {
            throw new NullPointerException("Object is null");
        }
        if (subscription == null) {
            throw new NullPointerException("Subscription is null");
        }
        if (subscriptions == null) {
            subscriptions = new ConcurrentHashMap<String, CompositeSubscription>();
        }
        // Entries are keyed by class name, so all instances of one class share one
        // CompositeSubscription.
        String key = activityOrFragment.getClass().getName();
        if (subscriptions.get(key) != null) {
            subscriptions.get(key).add(subscription);
        } else {
            CompositeSubscription compositeSubscription = new CompositeSubscription();
            compositeSubscription.add(subscription);
            subscriptions.put(key, compositeSubscription);
        }
    }

    /**
     * Null objects and classes with no entry are ignored. Otherwise unsubscribe() is called on the entry,
     * and the entry is then removed.
     */
    public void unsubscribe(Object o) {
        if (subscriptions == null || o == null) {
            return;
        }
        // Because keys are class names, this ends the subscriptions of every instance of o's
        // class, not just those of o.
        String key = o.getClass().getName();
        if (subscriptions.containsKey(key)) {
            if (subscriptions.get(key) != null) {
                subscriptions.get(key).unsubscribe();
            }
            // The entry is removed because an unsubscribed CompositeSubscription would unsubscribe
            // anything added to it later; the next addSubscription creates a fresh one.
            subscriptions.remove(key);
        }
    }

    public void removeSubscription(Object activityOrFragment, Subscription subscription) {
        if (subscriptions == null || activityOrFragment == null || subscription == null) {
            return;
        }
        String key = activityOrFragment.getClass().getName();
        if (subscriptions.containsKey(key) && subscriptions.get(key) != null) {
            // CompositeSubscription.remove also unsubscribes the subscription it removes.
            subscriptions.get(key).remove(subscription);
        }
    }

}
