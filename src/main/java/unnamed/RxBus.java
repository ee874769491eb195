package unnamed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.schedulers.Schedulers;

/**
 * The facade of the event bus
 */
public class RxBus {

    /**
     * volatile so the double-checked lock in getInstance never hands out a half-built instance.
     */
    private static volatile RxBus instance;

    private amk<Object, Object> subject;

    private Map<String, amq> subscriptions;

    private RxBus() {
        subject = new amk<Object, Object>(ami.J());
        subscriptions = new ConcurrentHashMap<String, amq>();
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
     * Null events are rejected before reaching the subject.
     */
    public void post(Object event) {
        if (event == null) {
            throw new NullPointerException("can not post a null event");
        }
        subject.a_(event);
    }

    public <T> aav<T> toObservable(Class<T> eventType) {
        if (eventType == null) {
            throw new NullPointerException("can not generate a null event");
        }
        return subject.b(eventType);
    }

    public boolean hasObservers() {
        return subject.K();
    }

    public <T> abc subscribe(Class<T> eventType,
                             abw<T> onNext,
                             abw<Throwable> onError) {
        // Schedulers.io() is passed to d(...). Subscribers receive only events of eventType.
        return toObservable(eventType).d(Schedulers.io())
                .a(abh.a())
                .b(onNext, onError);
    }

    /*
     * Store all the subscriptions
     */
    public void addSubscription(Object activityOrFragment, abc subscription) {
        if (activityOrFragment == null) {
            throw new NullPointerException("Object is null");
        }
        if (subscription == null) {
            throw new NullPointerException("Subscription is null");
        }
        if (subscriptions == null) {
            subscriptions = new ConcurrentHashMap<String, amq>();
        }
        // Keyed by class name, not by instance. Two live objects of one class share an entry, and
        // unsubscribe from either ends both sets.
        String key = activityOrFragment.getClass().getName();
        if (subscriptions.get(key) != null) {
            subscriptions.get(key).a(subscription);
        } else {
            amq compositeSubscription = new amq();
            compositeSubscription.a(subscription);
            subscriptions.put(key, compositeSubscription);
        }
    }

    /**
     * Null objects and classes with no entry are ignored. Otherwise c_() is called on the entry,
     * and the entry is then removed.
     */
    public void unsubscribe(Object o) {
        if (subscriptions == null || o == null) {
            return;
        }
        String key = o.getClass().getName();
        if (subscriptions.containsKey(key)) {
            if (subscriptions.get(key) != null) {
                subscriptions.get(key).c_();
            }
            subscriptions.remove(key);
        }
    }

    public void removeSubscription(Object activityOrFragment, abc subscription) {
        // Does nothing when the class has no entry.
        if (subscriptions == null || activityOrFragment == null || subscription == null) {
            return;
        }
        String key = activityOrFragment.getClass().getName();
        if (subscriptions.containsKey(key) && subscriptions.get(key) != null) {
            subscriptions.get(key).b(subscription);
        }
    }

}
