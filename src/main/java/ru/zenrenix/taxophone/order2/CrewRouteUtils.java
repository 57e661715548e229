/*
 * Helpers for a crew's position track on an order and for pre-order times. syncCrewRoute carries
 * the accumulated track from an order's previous crew object onto the crew in the updated order.
 * It appends new track points, moves the crew to the latest point and has CrewCache sort the
 * queue. It then calls distributeDistance to rescale point durations before giving the queue to
 * the new crew. clampToPastMinute works on its own: it pulls a time that lies more than a minute
 * in the past up to one minute before now.
 */
package ru.zenrenix.taxophone.order2;

import java.util.Date;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.CrewStatus;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.utils.DateUtils;

public class CrewRouteUtils {

    /**
     * Если время (с учётом смещения PreOrderTime) раньше текущего более чем на минуту,
     * возвращает строку с временем «сейчас − 1 мин», иначе исходную строку.
     */
    public static String clampToPastMinute(String dateStr) {
        Date selected = DateUtils.parseOrderDate(dateStr);
        Date selectedWithOffset = PreOrderTime.getInstance().subtractOffset(selected);
        // Example: if now is 12:10:00 and the selected time with the offset removed is 12:05:00,
        // the gap is 5 minutes, so 12:09:00 is returned; a 30-second gap returns the input string
        // unchanged.
        Date now = new Date();
        // Время в прошлом более чем на минуту
        if (now.getTime() - selectedWithOffset.getTime() > 60 * 1000) {
            // Возвращаем «сейчас – 1 мин» без учёта офсета
            Date fixed = new Date();
            fixed.setTime(now.getTime() - 60 * 1000);
            return DateUtils.formatCompactDateTime(fixed);
        }
        return dateStr;
    }

    /**
     * Масштабирует длительности точек трека под заданное значение и добавляет
     * к каждой точке равную долю переданного времени.
     */
    public static void distributeDistance(Queue<TrackPoint> crewQueue, float distance, long time) {
        if (crewQueue == null)
            return;

        // Null points are skipped while summing, so they add nothing to the total.
        long crewQueueDuration = 0;
        for (TrackPoint item : crewQueue) {
            if (item != null)
                crewQueueDuration += item.getDuration();
        }
        // For more than two points, the extra time is split over size-1 gaps; otherwise each point
        // gets the whole amount. With time 4000, five points get 1000 each and two points get 4000
        // each, and integer division truncates, so 1000 over four points gives 333.
        long deltaTime = time / (crewQueue.size() > 2 ? crewQueue.size() - 1 : 1);

        // An empty queue, or one whose durations sum to 0, is left unchanged.
        if (crewQueueDuration > 0) {
            // Short tracks are stretched: a total of 5000 against a target of 10000 gives
            // coefficient 2, so a 1000 point becomes 2000 plus deltaTime.
            if (crewQueueDuration < distance) {
                float coefficient = ((float) distance) / crewQueueDuration;
                for (TrackPoint crewPos : crewQueue) {
                    float duration = crewPos.getDuration() * coefficient;
                    // The cast truncates the scaled value before deltaTime is added.
                    crewPos.setDuration((long) duration);
                    crewPos.setDuration(crewPos.getDuration() + deltaTime);
                }
            } else if (crewQueueDuration > 1.25 * distance && crewQueue.size() > 2) {
                // Long tracks are shrunk only when the total exceeds the target by more than a
                // quarter and there are more than two points. With target 10000, a total of 12000
                // keeps its durations and gets no deltaTime, while 15000 is scaled by about 0.667.
                float coefficient = ((float) distance) / crewQueueDuration;
                for (TrackPoint crewPos : crewQueue) {
                    crewPos.setDuration((long) (crewPos.getDuration() * coefficient));
                    crewPos.setDuration(crewPos.getDuration() + deltaTime);
                }
            }
        }
    }

    public static void syncCrewRoute(Order oldOrder, Order newOrder) {
        if (oldOrder == null)
            return;

        if (newOrder == null)
            return;

        Crew oldCrew = oldOrder.getCrew();
        // Both crews must exist and have coordinates; otherwise the new crew keeps whatever track
        // it already had.
        if (oldCrew == null || !oldCrew.hasCoordinates())
            return;

        Crew newCrew = newOrder.getCrew();
        if (newCrew == null || !newCrew.hasCoordinates())
            return;

        CrewStatus newCrewInfo = newOrder.getCrewInfo();
        Queue<TrackPoint> oldCrewQueue = oldCrew.getTrack();
        if (newCrewInfo != null) {
            List<TrackPoint> trackPositions = newCrewInfo.getCoords();
            if (trackPositions != null) {
                for (TrackPoint crewPos : trackPositions) {
                    // Points the queue already contains are skipped, so repeated updates do not
                    // append the same point twice.
                    if (!oldCrewQueue.contains(crewPos)) {
                        oldCrewQueue.offer(crewPos);
                    }
                }
                if (!trackPositions.isEmpty()) {
                    TrackPoint trackPos = trackPositions.get(trackPositions.size() - 1);
                    // The last point moves the new crew only if both latitude and longitude are
                    // non-zero; a point with either at 0 is still appended but not used for the
                    // position.
                    if (trackPos != null && (trackPos.getLat() != 0 && trackPos.getLon() != 0)) {
                        newCrew.setLat(trackPos.getLat());
                        newCrew.setLon(trackPos.getLon());
                    }
                }
            }
        }

        // Runs even when the update carried no track points, so once the crew checks pass the old
        // queue is always sorted, rescaled and handed over.
        CrewCache.getInstance().sortCrewQueue(oldCrewQueue);
        long time = OrderManager.getInstance().getStartTime();
        // 10000 is the target total duration, and the order's start time from OrderManager is the
        // time spread across the points.
        CrewRouteUtils.distributeDistance(oldCrewQueue, 10000, time);
        // The new crew is given the old crew's queue with the merged and rescaled points.
        newCrew.setTrack(oldCrewQueue);
    }
}
