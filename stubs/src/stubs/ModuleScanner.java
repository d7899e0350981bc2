/*
 * Stand-in for the device's code scanner (Google Play services), which this host doesn't have: a
 * Robolectric shadow of GmsBarcodeScanning whose client completes each scan with the code held in
 * ModuleScanner.code (as if the camera had read it), or fails as a cancelled scan when none is set.
 * Use with @Config(shadows = ModuleScanner.class).
 */
package stubs;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GmsBarcodeScanning.class)
public final class ModuleScanner {
    /** The code the next scan reads. */
    public static volatile String code;

    @Implementation
    protected static GmsBarcodeScanner getClient(Context context) {
        return new GmsBarcodeScanner() {
            @Override public Task<Barcode> startScan() {
                String read = code;
                if (read == null) return Tasks.forException(new Exception("Scan cancelled."));
                return Tasks.forResult(new Barcode((BarcodeSource) Proxy.newProxyInstance(BarcodeSource.class.getClassLoader(), new Class<?>[]{BarcodeSource.class},
                        (proxy, method, args) -> method.getName().matches("getRawValue|getDisplayValue") ? read
                                : method.getReturnType() == int.class ? (Object) (method.getName().equals("getFormat") ? Barcode.FORMAT_QR_CODE : Barcode.TYPE_TEXT) : null)));
            }

            @Override public Feature[] getOptionalFeatures() { return new Feature[0]; }
        };
    }
}
