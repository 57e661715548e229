package ru.zenrenix.taxophone.state;

import g.a.i_2;
import g.a.y.b;

public class VisibilityState {

    private static VisibilityState instance;

    private b<Boolean> subject = b.f0();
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

    public i_2<Boolean> observe() {
        return subject;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Emits only on a real change from hidden to shown, while hide emits every time, even if
     * already hidden.
     */
    public void show() {
        if (!visible) {
            visible = true;
            subject.e(true);
        }
    }

    public void hide() {
        visible = false;
        subject.e(false);
    }
}
