/*
 * Read-only rectangle described by minimum and maximum X and Y.
 */
package ru.zenrenix.taxophone.utils.geo;

/**
 * Прямоугольник
 */
public interface Bounds {
    double getMinX();
    double getMaxY();
    double getMaxX();
    double getMinY();
}
