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

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import app.background.ActivityRunnable;
import app.background.CallBootstrap;
import app.background.CallNotifier;
import app.background.NotificationHelper2;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKt;
import app.engine.AppHost;
import app.engine.AppHostKt;
import app.engine.BatchedFetchTask;
import app.engine.ListSendTask;
import app.engine.TaggedFetchTask;
import app.engine.UntaggedFetchTask;
import app.shared.SettingsLoader;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;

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
        // Dart listens only once the engine runs: the launch intent and the deadline check wait a turn.
        deferredIntent = getIntent();
        callHandler.post(new ActivityRunnable(this, 3));
        callHandler.post(scheduledCheck);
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
        callHandler.removeCallbacksAndMessages(null);
        bootstrapExecutor.shutdown();
        if (updateBridge != null) {
            updateBridge.dispose();
        }
        super.onDestroy();
    }

    // ---- media: gallery, files, voice, tone, audio devices

    private void onMediaCall(MethodCall call, MethodChannel.Result result) {
        result.notImplemented();
    }

    // ---- calls, services, call bootstrap, launch intents

    private final Handler callHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService bootstrapExecutor = Executors.newSingleThreadExecutor();
    private final ActivityRunnable scheduledCheck = new ActivityRunnable(this, 2);
    private AudioFocusRequest audioFocusRequest;
    private Intent deferredIntent;

    private void onCallsCall(MethodCall call, MethodChannel.Result result) {
        CallNotifier.Companion calls = CallNotifier.Companion;
        CallNotifier actions = calls.getPrivateActions();
        switch (call.method) {
            case "showIncomingCall" -> {
                Object createdAt = call.argument("createdAt");
                calls.showIncomingCallNotification(this, callArg(call, "title"), callArg(call, "text"),
                        callArg(call, "callId"), callArg(call, "threadId"), callArg(call, "username"),
                        callArg(call, "profileImageUrl"),
                        calls.parseTimestampMillis(createdAt == null ? null : createdAt.toString()), null, true, () -> {
                            runOnUiThread(() -> {
                                runScheduledCheck();
                                result.success(null);
                            });
                            return Unit.INSTANCE;
                        });
            }
            case "cancelIncomingCall" -> {
                calls.cancelCallNotification(this, callArg(call, "callId"), Boolean.TRUE.equals(call.argument("force")));
                result.success(null);
            }
            case "checkCallAction" -> result.success(calls.checkCallAction(this, callArg(call, "callId")));
            case "markEventHandled" -> {
                actions.markEventHandled(this, callArg(call, "eventId"));
                result.success(null);
            }
            case "markCallTerminated" -> {
                actions.markCallTerminated(this, callArg(call, "callId"));
                result.success(null);
            }
            case "startCallService" -> {
                NotificationHelper2.startForegroundService(this, new Intent(this, CallForegroundService.class)
                        .putExtra("call_id", callArg(call, "callId"))
                        .putExtra("thread_id", callArg(call, "threadId"))
                        .putExtra("username", callArg(call, "username"))
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("body", callArg(call, "body"))
                        .putExtra("incoming", Boolean.TRUE.equals(call.argument("incoming")))
                        .putExtra("camera", Boolean.TRUE.equals(call.argument("camera")))
                        .putExtra("microphone", !Boolean.FALSE.equals(call.argument("microphone")))
                        .putExtra("call_intent_secret", actions.getIntentSecret(this)));
                result.success(null);
            }
            case "stopCallService" -> {
                actions.stopCallService(this, callArg(call, "callId"));
                result.success(null);
            }
            case "startLive" -> {
                // Missing booleans are left out, so the service keeps its stored values.
                Intent intent = new Intent(this, LiveForegroundService.class)
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("stream_id", callArg(call, "streamId"));
                if (call.argument("muted") != null) intent.putExtra("muted", Boolean.TRUE.equals(call.argument("muted")));
                if (call.argument("camera") != null) intent.putExtra("camera", Boolean.TRUE.equals(call.argument("camera")));
                NotificationHelper2.startForegroundService(this, intent);
                result.success(null);
            }
            case "stopLive" -> result.success(stopService(new Intent(this, LiveForegroundService.class)));
            case "startMediaService" -> {
                NotificationHelper2.startForegroundService(this, new Intent(this, MediaForegroundService.class)
                        .putExtra("title", callArg(call, "title"))
                        .putExtra("playing", !Boolean.FALSE.equals(call.argument("playing"))));
                result.success(null);
            }
            case "stopMediaService" -> result.success(stopService(new Intent(this, MediaForegroundService.class)));
            case "enterPip" -> {
                NotificationHelper2.enterPipMode(this, NotificationHelper2.createPipParamsBuilder().build());
                result.success(null);
            }
            case "requestAudioFocus" -> {
                // The same request is kept, since only that instance abandons the focus again.
                if (audioFocusRequest == null) {
                    audioFocusRequest = NotificationHelper2.setDelayedFocusGainDisabled(NotificationHelper2.createAudioFocusBuilder()).build();
                }
                result.success(getSystemService(AudioManager.class).requestAudioFocus(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
            }
            case "abandonAudioFocus" -> {
                if (audioFocusRequest != null) {
                    NotificationHelper2.abandonAudioFocus(getSystemService(AudioManager.class), audioFocusRequest);
                    audioFocusRequest = null;
                }
                result.success(null);
            }
            case "bootstrapRegister", "bootstrapStoreGrant", "bootstrapClaimGrant", "bootstrapSignProof",
                    "bootstrapForgetGrant", "bootstrapClearAll" -> bootstrapExecutor.execute(() -> {
                try {
                    Object reply = runBootstrap(call);
                    runOnUiThread(() -> result.success(reply));
                } catch (Exception e) {
                    runOnUiThread(() -> result.error("call_bootstrap", e.getMessage(), null));
                }
            });
            default -> result.notImplemented();
        }
    }

    private Object runBootstrap(MethodCall call) {
        CallBootstrap bootstrap = CallBootstrap.INSTANCE;
        switch (call.method) {
            case "bootstrapRegister":
                return bootstrap.register(this, callArg(call, "deviceId"));
            case "bootstrapStoreGrant":
                bootstrap.storeGrant(this, callArg(call, "callId"), call.argument("grant"));
                return null;
            case "bootstrapClaimGrant":
                return bootstrap.claimGrant(this, callArg(call, "callId"), callArg(call, "action"), callArg(call, "proof"));
            case "bootstrapSignProof":
                return bootstrap.signProof(this, callArg(call, "deviceId"), callArg(call, "challenge"));
            case "bootstrapForgetGrant":
                bootstrap.forgetGrant(this, callArg(call, "callId"));
                return null;
            default:
                bootstrap.clearAll(this);
                return null;
        }
    }

    private static String callArg(MethodCall call, String key) {
        Object value = call.argument(key);
        return value == null ? "" : value.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    // A call action (from the call notification or the call service) with the call intent secret
    // becomes the pending call action that runPendingWork hands to Dart; a tapped push with the
    // push secret hands its extras to Dart. Any other intent, or a wrong secret, does nothing.
    private void handleLaunchIntent(Intent intent) {
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        String callAction = switch (action) {
            case "app.velrinia.mobile.CALL" -> "open";
            case "app.velrinia.mobile.CALL_ANSWER" -> "answer";
            case "app.velrinia.mobile.CALL_DECLINE" -> "decline";
            case "app.velrinia.mobile.CALL_END" -> "end";
            default -> null;
        };
        String secret = CallNotifier.Companion.getPrivateActions().getIntentSecret(this);
        if (callAction != null && secretMatches(intent.getStringExtra("call_intent_secret"), secret)) {
            String callId = Objects.toString(intent.getStringExtra("call_id"), "").trim();
            if (callId.isEmpty()) return;
            String eventId = Objects.toString(intent.getStringExtra("call_event_id"), "");
            String direction = intent.getStringExtra("direction");
            getSharedPreferences("blog_private_actions", MODE_PRIVATE).edit()
                    .putString("pending_call_id", callId)
                    .putString("pending_thread_id", Objects.toString(intent.getStringExtra("thread_id"), ""))
                    .putString("pending_username", Objects.toString(intent.getStringExtra("username"), ""))
                    .putString("pending_action", callAction)
                    .putString("pending_event_id", eventId.isBlank() ? CallNotifier.Companion.buildEventKey(callId, callAction) : eventId)
                    .putString("pending_direction", direction != null ? direction : intent.getBooleanExtra("incoming", false) ? "incoming" : "outgoing")
                    .putLong("pending_created_at", System.currentTimeMillis())
                    .commit();
            callHandler.post(new ActivityRunnable(this, 0));
        } else if (action.equals("app.velrinia.mobile.PUSH_OPEN") && secretMatches(intent.getStringExtra("push_intent_secret"), secret)) {
            Map<String, Object> extras = new HashMap<>();
            Bundle bundle = intent.getExtras();
            for (String key : bundle.keySet()) {
                if (!key.equals("push_intent_secret")) extras.put(key, bundle.get(key));
            }
            eventChannel.invokeMethod("pushOpened", extras);
        }
    }

    private static boolean secretMatches(String given, String expected) {
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
    }

    // Hands the pending call action (recorded from a launch intent) to Dart as callAction.
    public void runPendingWork() {
        Map<String, Object> pending = CallNotifier.Companion.getPrivateActions().loadPendingAction(this);
        if (pending != null && callControlChannel != null) callControlChannel.invokeMethod("callAction", pending);
    }

    // Handles the launch intent that onCreate kept until the channels and Dart were ready.
    public void runDeferredAction() {
        Intent intent = deferredIntent;
        deferredIntent = null;
        handleLaunchIntent(intent);
    }

    // Cancels the displayed incoming-call notification once its stored deadline has passed, or
    // checks again at that deadline.
    public void runScheduledCheck() {
        SharedPreferences state = getSharedPreferences("blog_call_notification_state", MODE_PRIVATE);
        String callId = Objects.toString(state.getString("displayed_call_id", ""), "");
        long left = state.getLong("displayed_call_deadline_ms", 0L) - System.currentTimeMillis();
        callHandler.removeCallbacks(scheduledCheck);
        if (callId.isEmpty()) return;
        if (left <= 0) {
            CallNotifier.Companion.cancelCallNotification(this, callId, false);
        } else {
            callHandler.postDelayed(scheduledCheck, left);
        }
    }

    // Hands the live service's pending action (mute or end) to Dart as liveControl.
    public void handleLiveControl() {
        Map<String, Object> pending = CallNotifier.Companion.getLiveActions().loadPendingAction(this);
        if (pending != null && callControlChannel != null) callControlChannel.invokeMethod("liveControl", pending);
    }

    // ---- self-update

    private SiteDistributionUpdateBridge updateBridge;

    private void onUpdateCall(MethodCall call, MethodChannel.Result result) {
        if (updateBridge == null) {
            updateBridge = new SiteDistributionUpdateBridge(this);
        }
        switch (call.method) {
            case "start":
                updateBridge.start((java.util.Map<?, ?>) call.arguments, result);
                break;
            case "status":
                updateBridge.status(result);
                break;
            case "install":
                updateBridge.install(result);
                break;
            default:
                result.notImplemented();
        }
    }

    // ---- settings

    private AppHost settingsHost;

    // Each call runs one settings task to its end and answers with what it left in value.
    private void onSettingsCall(MethodCall call, MethodChannel.Result result) {
        if (settingsHost == null) {
            settingsHost = new AppHost(getApplicationContext());
        }
        AppHost host = settingsHost;
        String key = call.argument("key");
        Ref.ObjectRef<Object> value = new Ref.ObjectRef<>();
        try {
            switch (call.method) {
                case "getString" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, c) -> new BatchedFetchTask(key, host, value).run(c));
                case "getBool" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, c) -> new UntaggedFetchTask(key, host, value).run(c));
                case "getStringList" -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, c) -> new TaggedFetchTask(key, host, value).run(c));
                case "getAll" -> value.element = BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                        (scope, c) -> new ListSendTask(host, call.argument("keys")).run(c));
                case "setString" -> writeSetting(SettingsLoader.INSTANCE.stringKey(key), call.<String>argument("value"));
                case "setBool" -> writeSetting(SettingsLoader.INSTANCE.booleanKey(key), call.<Boolean>argument("value"));
                case "setStringList" -> writeSetting(SettingsLoader.INSTANCE.stringKey(key),
                        host.encodeValue(call.argument("value")));
                default -> {
                    result.notImplemented();
                    return;
                }
            }
        } catch (InterruptedException e) {
            result.error("settings", e.getMessage(), null);
            return;
        }
        result.success(value.element);
    }

    private <T> void writeSetting(Preferences.Key<T> key, T value) throws InterruptedException {
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, c) -> PreferencesKt.edit(
                AppHostKt.getDataStore(settingsHost.getContext()), (preferences, next) -> {
                    preferences.set(key, value);
                    return Unit.INSTANCE;
                }, c));
    }
}
