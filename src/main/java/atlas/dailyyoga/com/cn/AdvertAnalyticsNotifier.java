/*
 * Keeps one shared static list of Runnable listeners that the SDK calls on config and flush
 * events. register ignores null and listeners already present, and unregister removes one. Both
 * notify methods run every current listener in the same way, so a listener can't tell which event
 * fired. The copy-on-write list lets listeners be added or removed during a notify loop without
 * breaking it. An Exception from one listener is printed and the rest still run.
 */
package atlas.dailyyoga.com.cn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 广告分析 SDK 内部观察者通知 */
public class AdvertAnalyticsNotifier {

    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * Being synchronized makes the contains check and the add one step, so two threads registering
     * the same listener at once add it only once.
     */
    public static synchronized void register(Runnable listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Runnable listener) {
        listeners.remove(listener);
    }

    public static void notifyConfig() {
        // The loop walks a snapshot of the list, so a listener registered during the loop is first
        // called on the next notify.
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void notifyFlush() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
