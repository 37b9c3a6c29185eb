/*
 * Runnable that calls back into MainActivity according to kind. Kind 0 and any unknown kind run
 * runPendingWork, 1 pushes the current audio device list as audioDevicesChanged, 2 runs
 * runScheduledCheck and 3 runs runDeferredAction.
 */
package app.background;

import app.velrinia.mobile.MainActivity;
import io.flutter.plugin.common.MethodChannel;

public final class ActivityRunnable implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.runPendingWork();
                break;
            case 1:
                MethodChannel eventChannel = this.activity.eventChannel;
                // If eventChannel is null, the update is dropped. A RuntimeException from listing
                // the devices or from eventChannel.invokeMethod is swallowed, so a failed update does not
                // propagate out of run().
                if (eventChannel != null) {
                    try {
                        eventChannel.invokeMethod("audioDevicesChanged", this.activity.listAudioDevices(), null);
                    } catch (RuntimeException unused) {
                    }
                    break;
                }
                break;
            case 2:
                this.activity.runScheduledCheck();
                break;
            case 3:
                this.activity.runDeferredAction();
                break;
            default:
                this.activity.runPendingWork();
                break;
        }
    }
}
