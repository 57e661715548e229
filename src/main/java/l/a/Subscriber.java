/*
 * Receives callbacks from a publisher: a subscription, items, an error or completion.
 */
package l.a;

public interface Subscriber<T> {
    void onError(Throwable throwable);

    void onSubscribe(Subscription subscription);

    void onNext(T item);

    void onComplete();
}
