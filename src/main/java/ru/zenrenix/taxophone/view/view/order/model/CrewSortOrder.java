/*
 * Crew sort choices: nearest, most rated, or favourite crews.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum CrewSortOrder {
    NEAREST, MOST_RATED, FAVOURITE
}
