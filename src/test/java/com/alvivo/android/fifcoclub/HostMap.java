package com.alvivo.android.fifcoclub;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Plays Google Play services' part for a map, which never becomes ready here: hands a screen's
 * MapFragment a GoogleMap whose camera the user can move, as the host would.
 */
final class HostMap {

    private LatLng target = new LatLng(9.9281, -84.0907);
    private Object loadedCallback, idleListener;
    private final java.util.List<com.google.android.gms.internal.maps.zzt> markers = new java.util.ArrayList<>();
    final GoogleMap map;

    private HostMap() {
        // The host initialises the camera factory with the map: an update carries its point.
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, (method, args) ->
                ObjectWrapper.wrap(args != null && args.length > 0 ? args[0] : null)));
        map = new GoogleMap(proxy(IGoogleMapDelegate.class, this::onMapCall));
    }

    /** The map, ready, for each callback the fragment was given, and then loaded. */
    static HostMap ready(MapFragment fragment) throws Exception {
        HostMap host = new HostMap();
        Field helper = MapFragment.class.getDeclaredField("zzaz");
        helper.setAccessible(true);
        Object lifecycle = helper.get(fragment);
        Field callbacks = lifecycle.getClass().getDeclaredField("zzbf");
        callbacks.setAccessible(true);
        for (Object callback : (List<?>) callbacks.get(lifecycle)) {
            ((OnMapReadyCallback) callback).onMapReady(host.map);
        }
        if (host.loadedCallback != null) call(host.loadedCallback, "onMapLoaded");
        return host;
    }

    /** The user pans the map to point; the camera comes to rest there. */
    void moveTo(LatLng point) throws Exception {
        target = point;
        if (idleListener != null) call(idleListener, "onCameraIdle");
    }

    /** The user drags the screen's first marker to point; the host hands over that marker. */
    com.google.android.gms.maps.model.Marker drag(LatLng point) throws Exception {
        markers.get(0).setPosition(point);
        return new com.google.android.gms.maps.model.Marker(markers.get(0));
    }

    private Object onMapCall(Method method, Object[] args) {
        switch (method.getName()) {
            case "getCameraPosition":
                return new CameraPosition(target, 16, 0, 0);
            case "setOnMapLoadedCallback":
                loadedCallback = args[0];
                return null;
            case "setOnCameraIdleListener":
                idleListener = args[0];
                return null;
            case "animateCamera":
            case "moveCamera":
                Object update = ObjectWrapper.unwrap((com.google.android.gms.dynamic.IObjectWrapper) args[0]);
                if (update instanceof LatLng) target = (LatLng) update;
                return null;
            case "getUiSettings":
                return proxy(IUiSettingsDelegate.class, (m, a) -> null);
            case "addMarker":
                markers.add(HostMarker.of(((MarkerOptions) args[0]).getPosition()));
                return markers.get(markers.size() - 1);
            default:
                return null;
        }
    }

    static void call(Object target, String name) throws Exception {
        Method method = target.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(target);
    }

    interface Call {
        Object answer(Method method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, Call call) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            Object result = call.answer(method, args);
            if (result != null || !method.getReturnType().isPrimitive() || method.getReturnType() == void.class) return result;
            return method.getReturnType() == boolean.class ? Boolean.FALSE : method.getReturnType() == float.class ? 0f : 0;
        });
    }

    /** A marker the host keeps: it has a position, which a drag moves. */
    static final class HostMarker {
        static com.google.android.gms.internal.maps.zzt of(LatLng start) {
            final LatLng[] position = {start};
            return proxy(com.google.android.gms.internal.maps.zzt.class, (method, args) -> {
                if (method.getName().equals("getPosition")) return position[0];
                if (method.getName().equals("setPosition")) position[0] = (LatLng) args[0];
                if (method.getName().equals("getId")) return "m0";
                return null;
            });
        }
    }
}
