// Stand-in for a device's GPS engine status (GpsStatus events and satellites), which Robolectric's
// LocationManager shadow refuses above API 30: it keeps the GpsStatus listeners, tells them the
// events a test reports and answers getGpsStatus with the satellites last reported.
package shadows;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager {
    private final Set<GpsStatus.Listener> listeners = new LinkedHashSet<>();
    private GnssStatus satellites = new GnssStatus.Builder().build();

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        return GpsStatus.create(satellites, 0);
    }

    /** Tells every listener an event, as the GPS engine does (GpsStatus.GPS_EVENT_*). */
    public void sendGpsEvent(int event) {
        for (GpsStatus.Listener listener : new ArrayList<>(listeners)) {
            listener.onGpsStatusChanged(event);
        }
    }

    /** Reports the satellites in view, each given by its SNR, with GPS_EVENT_SATELLITE_STATUS. */
    public void sendSatellites(float... snrs) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (int i = 0; i < snrs.length; i++) {
            builder.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, snrs[i], 45f, 90f,
                    true, true, true, false, 0f, false, 0f);
        }
        satellites = builder.build();
        sendGpsEvent(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
    }
}
