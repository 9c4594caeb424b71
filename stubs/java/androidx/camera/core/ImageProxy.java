// Stand-in for androidx.camera.core.ImageProxy (CameraX camera-core, not served): size, planes and close.
package androidx.camera.core;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override void close();
    int getWidth();
    int getHeight();
    PlaneProxy[] getPlanes();

    interface PlaneProxy {
        ByteBuffer getBuffer();
        int getRowStride();
    }
}
