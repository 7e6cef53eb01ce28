// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every registered listener method, and the calling of events through them. */
public final class HandlerList {

    private record Handler(Listener listener, Method method, EventPriority priority) {
    }

    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {
    }

    /** Registers the {@link EventHandler} methods of a listener. */
    public static void register(Listener listener) {
        // Only public methods register here, where Bukkit also registers the listener's non-public
        // handler methods.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1) {
                HANDLERS.add(new Handler(listener, method, handler.priority()));
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        HANDLERS.removeIf(handler -> handler.listener == listener);
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }

    /** Hands the event to every method that takes its type, lowest priority first. */
    public static void call(Event event) {
        List<Handler> handlers = new ArrayList<>(HANDLERS);
        handlers.sort(Comparator.comparing(Handler::priority));
        for (Handler handler : handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    System.err.println("Could not pass " + event.getClass().getSimpleName()
                            + " to " + handler.listener.getClass().getName() + ": " + cause);
                }
            }
        }
    }
}
