// Stand-in for androidx.camera.core.ImageAnalysis (CameraX camera-core, not served): only the Analyzer interface.
package androidx.camera.core;

public final class ImageAnalysis {
    public interface Analyzer {
        void analyze(ImageProxy image);
    }
}
