/*
 * The launcher activity. It sets up the method channels to the Flutter side in
 * configureFlutterEngine, registers the ControlEventReceivers, and runs the loaders and tasks of
 * app.background on its executors; each answers its call through runOnUiThread.
 */
package app.velrinia.mobile;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {
    public static volatile boolean isInForeground;
    public static boolean staticFlag;
    public static boolean ready;
    public static boolean verbose;

    public MethodChannel eventChannel;
    public MethodChannel callControlChannel;
    public MethodChannel mediaControlChannel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        BinaryMessenger messenger = flutterEngine.getDartExecutor();
        eventChannel = new MethodChannel(messenger, "app.velrinia.mobile/events");
        callControlChannel = new MethodChannel(messenger, "app.velrinia.mobile/call_control");
        mediaControlChannel = new MethodChannel(messenger, "app.velrinia.mobile/media_control");
        new MethodChannel(messenger, "app.velrinia.mobile/media").setMethodCallHandler(this::onMediaCall);
        new MethodChannel(messenger, "app.velrinia.mobile/calls").setMethodCallHandler(this::onCallsCall);
        new MethodChannel(messenger, "app.velrinia.mobile/update").setMethodCallHandler(this::onUpdateCall);
        new MethodChannel(messenger, "app.velrinia.mobile/settings").setMethodCallHandler(this::onSettingsCall);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isInForeground = true;
    }

    @Override
    protected void onPause() {
        isInForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ---- media: gallery, files, voice, tone, audio devices

    private void onMediaCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    // ---- calls, services, call bootstrap, launch intents

    private void onCallsCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    // ---- self-update

    private void onUpdateCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    // ---- settings

    private void onSettingsCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }
}
