/*
 * Swaps the media session manager's service for a dynamic proxy whose createSession builds two
 * linked proxies: an ISession and its ISessionController. The pair shares a list of controller
 * callbacks and a two-slot array holding the last state and metadata. Calls on the session record
 * values and push them to every registered controller callback. Transport calls on the controller
 * are forwarded by reflection to the app's session callback. Every proxy comes from proxy(), which
 * ties it to its own local Binder.
 */
package vn.tormeto.app.ncsmusic_edm.fragment;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.ISessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.IInterface;
import android.os.Process;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the system's media session service, which Robolectric leaves as a no-op: a
 * session's controllers reach its callback, and its state and metadata reach their callbacks.
 */
final class SessionServiceStandIn {
    private interface Calls {
        Object call(String name, Object[] args) throws Exception;
    }

    private SessionServiceStandIn() {
    }

    /**
     * Must run before the first MediaSession is created.
     */
    static void install(final Context context) {
        // Only createSession is answered; every other ISessionManager call gets null, zero or
        // false from proxy().
        ReflectionHelpers.setField(context.getSystemService(Context.MEDIA_SESSION_SERVICE), "mService",
                proxy(ISessionManager.class, (name, args) -> "createSession".equals(name)
                        ? newSession((String) args[0], (ISessionCallback) args[1]) : null));
    }

    private static ISession newSession(final String packageName, final ISessionCallback sessionCallback) {
        // A copy-on-write list lets a callback unregister while setPlaybackState or setMetadata is
        // looping over the list.
        final List<ISessionControllerCallback> callbacks = new CopyOnWriteArrayList<>();
        // The last playback state and metadata that the session set
        final Object[] values = new Object[2];
        final ISessionController controller = proxy(ISessionController.class, (name, args) -> {
            switch (name) {
                case "registerCallback":
                    // registerCallback carries the callback in its second argument, while
                    // unregisterCallback carries it in its first.
                    return callbacks.add((ISessionControllerCallback) args[1]);
                case "unregisterCallback":
                    return callbacks.remove(args[0]);
                case "getPlaybackState":
                    return values[0];
                case "getMetadata":
                    return values[1];
                case "getPackageName":
                    return packageName;
                case "play":
                case "pause":
                case "next":
                case "previous":
                case "stop":
                    // The transport name becomes the callback's method name, so "pause" calls
                    // onPause(String, int, int) with this package and the current process's pid
                    // and uid.
                    return ISessionCallback.class.getMethod("on" + Character.toUpperCase(name.charAt(0)) + name.substring(1), String.class, int.class, int.class)
                            .invoke(sessionCallback, packageName, Process.myPid(), Process.myUid());
                default:
                    return null;
            }
        });
        return proxy(ISession.class, (name, args) -> {
            // The same controller is returned every time, so all controllers of a session share
            // one callback list.
            if ("getController".equals(name)) {
                return controller;
            }
            if ("setPlaybackState".equals(name)) {
                // The value is stored before callbacks run, so a callback that calls
                // getPlaybackState sees the new state.
                values[0] = args[0];
                for (final ISessionControllerCallback callback : callbacks) {
                    callback.onPlaybackStateChanged((PlaybackState) args[0]);
                }
            } else if ("setMetadata".equals(name)) {
                values[1] = args[0];
                for (final ISessionControllerCallback callback : callbacks) {
                    callback.onMetadataChanged((MediaMetadata) args[0]);
                }
            }
            // Other session calls are ignored, and proxy() turns this null into zero or false
            // where the return type is primitive.
            return null;
        });
    }

    /**
     * An implementation of an AIDL interface attached to a local Binder, answering the calls it
     * doesn't handle with null, or zero and false for primitives.
     */
    private static <T extends IInterface> T proxy(final Class<T> type, final Calls calls) {
        final Binder binder = new Binder();
        final T instance = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            // This is the binder the instance is attached to at the end of proxy(), so
            // queryLocalInterface on it returns this same proxy.
            if ("asBinder".equals(method.getName())) {
                return binder;
            }
            if ("equals".equals(method.getName())) {
                // Equality is by identity, which lets callbacks.remove find the exact callback
                // object that was registered.
                return self == args[0];
            }
            final Object result = calls.call(method.getName(), args);
            final Class<?> returnType = method.getReturnType();
            // A null result for a primitive return type is replaced by that type's default: a
            // one-element boolean array holds false, and an int array holds 0.
            return (returnType == void.class || !returnType.isPrimitive() || result != null) ? result : Array.get(Array.newInstance(returnType, 1), 0);
        }));
        binder.attachInterface(instance, type.getName());
        return instance;
    }
}
