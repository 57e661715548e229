package ru.zenrenix.taxophone.utils.geo;

/**
 * Фабрика для создания прямоугольников кпховывающих фигуры
 */
public class BoundsFactory {

    /**
     * Создает прямоугольник для охвата области круглой фигуры
     * @param center центр
     * @param radius радиус
     * @return {@link Bounds}
     */
    public static Bounds createBounds(ru.zenrenix.taxophone.address.GeoPoint center, double radius) {
        // Radius is in meters, as GeoPoint.destination divides it by the earth radius in meters.
        return new CircleBounds(center, radius);
    }
}
