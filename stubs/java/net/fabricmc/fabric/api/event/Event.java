// Stand-in for Fabric API's Event: the registered callbacks, in order.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Event<T> {
    private final List<T> callbacks = new CopyOnWriteArrayList<>();

    public void register(T callback) {
        callbacks.add(callback);
    }

    public List<T> callbacks() {
        return callbacks;
    }
}
