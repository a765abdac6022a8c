/*
 * Contract for a recorder that is configured with settings and a target, can be enabled, muted and
 * released, reports whether it is started or recording, and hands out frames.
 */
package unnamed;

public interface RecorderController {
    void release();

    void setCallback(RecorderCallback callback);

    boolean isRecording();

    boolean isStarted();

    void setEnabled(boolean enabled);

    boolean configure(RecorderSettings settings, OutputTarget target);

    void setMuted(boolean muted);

    ImageFrame getFrame();
}
