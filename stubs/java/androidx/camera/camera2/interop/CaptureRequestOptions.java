// Stand-in for androidx.camera.camera2.interop.CaptureRequestOptions (CameraX camera-camera2, not served):
// an immutable bundle of capture request options and its Builder.
package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;
import java.util.HashMap;
import java.util.Map;

public final class CaptureRequestOptions {
    private final Map<CaptureRequest.Key<?>, Object> options;

    private CaptureRequestOptions(Map<CaptureRequest.Key<?>, Object> options) { this.options = options; }

    /**
     * Only the one-argument lookup exists here, giving null for unset keys; CameraX also offers an
     * overload taking a fallback value.
     */
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT getCaptureRequestOption(CaptureRequest.Key<ValueT> key) { return (ValueT) options.get(key); }

    public static final class Builder {
        private final Map<CaptureRequest.Key<?>, Object> options = new HashMap<>();

        public <ValueT> Builder setCaptureRequestOption(CaptureRequest.Key<ValueT> key, ValueT value) {
            options.put(key, value);
            return this;
        }

        public CaptureRequestOptions build() { return new CaptureRequestOptions(new HashMap<>(options)); }
    }
}
