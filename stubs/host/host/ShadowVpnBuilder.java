/*
 * Stand-in for the device's VPN: a Robolectric shadow of VpnService.Builder, whose own
 * addAddress fails under Robolectric and whose establish() gives no descriptor. It records what
 * the app sets, as "address A/N", "route A/N" and "disallowed PACKAGE", and establishes a real
 * descriptor (on /dev/null). The start and the tests register it in their Config; the app's code
 * never does.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> settings = new CopyOnWriteArrayList<>();
    /** The descriptor that establish() gave last. */
    public static volatile ParcelFileDescriptor established;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        settings.add("address " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        settings.add("route " + address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        settings.add("disallowed " + packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return established;
    }
}
