/*
 * Declares a source that accepts subscribers of its item type or any supertype.
 */
package l.a;

public interface Publisher<T> {
    void subscribe(Subscriber<? super T> subscriber);
}
