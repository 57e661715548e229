/*
 * Holds a process-wide visible flag, starting true, and publishes changes on a PublishSubject.
 * show() emits only when it turns the flag from false to true, while hide() emits false on every
 * call, even when already hidden. A PublishSubject replays nothing, so a new subscriber reads
 * isVisible() for the current value.
 */
package ru.zenrenix.taxophone.state;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class VisibilityState {

    private static VisibilityState instance;

    private PublishSubject<Boolean> subject = PublishSubject.create();
    private boolean visible = true;

    public static VisibilityState getInstance() {
        if (instance == null) {
            synchronized (VisibilityState.class) {
                if (instance == null) {
                    instance = new VisibilityState();
                }
            }
        }
        return instance;
    }

    public Observable<Boolean> observe() {
        return subject;
    }

    public boolean isVisible() {
        return visible;
    }

    public void show() {
        if (!visible) {
            visible = true;
            subject.onNext(true);
        }
    }

    public void hide() {
        visible = false;
        subject.onNext(false);
    }
}
