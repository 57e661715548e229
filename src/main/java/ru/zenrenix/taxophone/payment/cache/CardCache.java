/*
 * Holds the app-wide saved card list in a single static field; getCards returns that live list, so
 * callers, addCard and removeCard all change the same object, and setCards adopts the caller's
 * list itself.
 */
package ru.zenrenix.taxophone.payment.cache;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

public class CardCache {

    private static List<SavedCard> cards = new ArrayList<>();

    public static void removeCard(SavedCard card) {
        cards.remove(card);
    }

    /**
     * Replaces the list rather than emptying it, so lists handed out earlier keep their cards.
     */
    public static void clearCards() {
        cards = new ArrayList<>();
    }

    /**
     * Linear search by id in which the first match wins and null means no match; a null rebillId
     * throws NullPointerException.
     */
    public static SavedCard findCard(String rebillId) {
        for (SavedCard savedCard : cards) {
            if (rebillId.equals(savedCard.getId())) {
                return savedCard;
            }
        }
        return null;
    }

    public static List<SavedCard> getCards() {
        return cards;
    }

    public static int getCardCount() {
        return cards.size();
    }

    public static void addCard(SavedCard card) {
        cards.add(card);
    }

    public static void setCards(List<SavedCard> cards) {
        CardCache.cards = cards;
    }
}
