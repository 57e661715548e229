package ru.zenrenix.taxophone.view.activities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import io.reactivex.Flowable;
import io.reactivex.internal.fuseable.HasUpstreamPublisher;
import io.reactivex.internal.operators.flowable.FlowableInterval;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * The order polls (OrderStatusClient.pollOrderStatus, the orders list's poll) tick on a Flowable.interval and
 * ask the caller API through the hidden names: tests stand the parsed answers in for the interval's ticks.
 */
final class PolledAnswers {

    /** Reads server JSON into the app's models (final, transient and static fields left out). */
    static final Gson GSON = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();

    /**
     * Only static helpers; the class is never instantiated.
     */
    private PolledAnswers() {
    }

    /**
     * Parses into a tree first and binds that, as the app does with a response's "data" element;
     * the type may be a TypeToken's generic type.
     */
    static <T> T parse(String json, Type type) {
        return GSON.fromJson(new JsonParser().parse(json), type);
    }

    /** The poll answers with these, one a tick; work on io runs at once. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void standIn(Object... answers) {
        // The operator applied directly on an interval is replaced whole, so the answers must
        // already be of that operator's output type; they come one after another, then the stream
        // completes. The hook stays until it is set to null or reset.
        RxJavaPlugins.setOnFlowableAssembly(f -> f instanceof HasUpstreamPublisher
                && ((HasUpstreamPublisher) f).source() instanceof FlowableInterval ? (Flowable) Flowable.fromArray(answers) : f);
        // Trampoline runs io work on the calling thread, so a subscribe returns only after the
        // answers are handled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }
}
