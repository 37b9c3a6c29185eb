/*
 * Runs on the controller's scheduler for the request with the given id; a newer request makes it a
 * no-op. Type 0 is the 5 s focus timeout: the request settles unfocused. Type 1 is the auto-cancel
 * after the request's delay.
 */
package app.camera.capture;

import camera.FocusResult;

public final class FocusTimeoutTask implements Runnable {
    public final int kind;
    public final long requestId;
    public final CameraFocusController controller;

    public FocusTimeoutTask(int kind, long requestId, CameraFocusController controller) {
        this.kind = kind;
        this.requestId = requestId;
        this.controller = controller;
    }

    @Override
    public void run() {
        CameraFocusController controller = this.controller;
        if (controller.requestCounter != requestId) {
            return;
        }
        if (kind == 0) {
            controller.session.removeCaptureListener(controller.stateListener);
            controller.timeoutFuture = null;
            if (controller.pendingAfCompleter != null) {
                controller.pendingAfCompleter.complete(new FocusResult(false));
                controller.pendingAfCompleter = null;
            }
        } else {
            controller.delayFuture = null;
            controller.cancelFocusAndMetering();
        }
    }
}
