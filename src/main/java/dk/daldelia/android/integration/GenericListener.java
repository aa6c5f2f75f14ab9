/*
 * A process-wide, type-keyed listener registry: listeners are stored in one set per listener
 * interface, and notify hands each one to a Visitor that calls the right method. Registration and
 * removal are synchronized on the class. notify copies the set under that lock and then calls the
 * listeners without it, so a listener may register or unregister during a notification without
 * disturbing the loop.
 */
package dk.daldelia.android.integration;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class GenericListener {

    private static final String TAG = GenericListener.class.getSimpleName();
    /**
     * Keys are listener interface classes, held weakly by the WeakHashMap. Values are sets, so a
     * listener equal to one already registered is stored only once.
     */
    private static Map<Class<?>, Set<Object>> listeners = new WeakHashMap<>();

    public interface Visitor<T> {
        void visit(T t);
    }

    public static synchronized <T> void registerListener(T listener, Class<T> type) {
        if (listener == null) {
            Log.w(TAG, "trying to register listener which is null");
            return;
        }

        if (!listeners.containsKey(type)) {
            listeners.put(type, new HashSet<Object>(2));
        }

        if (!listeners.get(type).add(listener)) {
            Log.w(TAG, "listener[" + listener + "] already added as listener");
        }
    }

    public static synchronized <T> void unregisterListener(T listener, Class<T> type) {

        if (listeners.containsKey(type)) {
            listeners.get(type).remove(listener);
        }
    }

    public static <T> void notify(final Visitor<T> visitor, final Class<T> type) {

        final List<Object> listenersList;
        synchronized (GenericListener.class) {
            if (listeners.get(type) == null) return;
            listenersList = new ArrayList<>(listeners.get(type));
        }

        // On the main thread the listeners run later on an AsyncTask; on any other thread they run
        // synchronously before notify returns.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            //Notify off the main thread
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    notifyListeners(visitor, listenersList);
                    return null;
                }
            }.execute();
        } else {
            notifyListeners(visitor, listenersList);
        }
    }


    private static <T> void notifyListeners(Visitor<T> visitor, List<Object> listeners) {
        if (listeners != null) {

            for (Object elem : listeners) {
                @SuppressWarnings("unchecked")
                T t = (T) elem;
                visitor.visit(t);
            }
        }
    }

}
