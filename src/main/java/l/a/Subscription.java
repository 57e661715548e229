/*
 * Lets a subscriber ask for a number of further items, or stop receiving them.
 */
package l.a;

public interface Subscription {
    void cancel();

    void request(long count);
}
