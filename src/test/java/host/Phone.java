package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import bankserver.BankServer;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.pushmessage.SdcFirebaseMessagingService;

/**
 * The host's part of a phone, for the app running in Robolectric: it starts the app from its
 * launcher, runs each activity the app starts (and returns results to the one below when it
 * finishes), keeps the main looper going in real time, and offers the inputs a person has:
 * looking at the screen, tapping, typing, the options menu, back, a screenshot, the fingerprint
 * sensor, push messages, notifications and the system's file/camera picker. No shortcut past the
 * app's own screens.
 */
public final class Phone {
    private static final ObjectMapper JSON = new ObjectMapper();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Object[]> pendingPicks = new ArrayList<>();
    /** Started activities still owed a result: {started activity, caller, request code}. */
    private final List<Object[]> results = new ArrayList<>();
    /** Any activity: its shadow reads the instrumentation's list of started activities. */
    private Activity probe;
    private final PrintStream out;
    private BankServer server;
    private long lastTick = System.currentTimeMillis();
    private int toastsSeen;

    private Phone(PrintStream out) {
        this.out = out;
    }

    /**
     * Points the app's environment at the bank server stand-in, gives the phone a fingerprint
     * sensor with an enrolled finger and a key store, and starts the app from its launcher.
     */
    public static Phone boot(BankServer server, PrintStream out) {
        // a spinner selects in its next layout pass and then tells its listener, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // frames come as the clock passes, at the phone's pace, and don't move the clock on themselves
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        DeviceKeyStore.install();
        PhoneNetwork.install();
        Phone phone = new Phone(out);
        MobilebankConfiguration.getInstance().getSelectedApiService().rootUrl = server.rootUrl();
        AbstractService.invalidateSessionHandler();
        FingerprintManager fingerprints = phone.app.getSystemService(FingerprintManager.class);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).setHasEnrolledFingerprints(true);
        shadowOf(phone.app.getSystemService(android.app.KeyguardManager.class)).setIsKeyguardSecure(true);
        try {
            // the user has allowed what the app asks for
            String[] permissions = phone.app.getPackageManager()
                .getPackageInfo(phone.app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(phone.app).grantPermissions(permissions);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        phone.installGooglePlayServices();
        // the video-meeting app (Webex) is installed on this phone
        android.content.pm.PackageInfo webex = new android.content.pm.PackageInfo();
        webex.packageName = "com.cisco.webex.meetings";
        shadowOf(phone.app.getPackageManager()).installPackage(webex);
        android.content.pm.ResolveInfo webexActivity = new android.content.pm.ResolveInfo();
        webexActivity.activityInfo = shadowOf(phone.app.getPackageManager())
            .addActivityIfNotPresent(new ComponentName(webex.packageName, webex.packageName + ".Meeting"));
        shadowOf(phone.app.getPackageManager()).addResolveInfoForIntent(new Intent().setPackage(webex.packageName), webexActivity);
        // so is Google Pay
        android.content.pm.PackageInfo googlePay = new android.content.pm.PackageInfo();
        googlePay.packageName = "com.google.android.apps.walletnfcrel";
        shadowOf(phone.app.getPackageManager()).installPackage(googlePay);
        // a file viewer opens downloaded files of any type
        ComponentName viewer = new ComponentName("com.android.documentsui", "com.android.documentsui.ViewerActivity");
        shadowOf(phone.app.getPackageManager()).addActivityIfNotPresent(viewer);
        android.content.IntentFilter view = new android.content.IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            view.addDataType("*/*");
            shadowOf(phone.app.getPackageManager()).addIntentFilterForActivity(viewer, view);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // the phone knows where it is (Copenhagen)
        android.location.LocationManager locations = phone.app.getSystemService(android.location.LocationManager.class);
        shadowOf(locations).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(55.6761);
        here.setLongitude(12.5683);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(here);
        phone.server = server;
        phone.launch(phone.app.getPackageManager().getLaunchIntentForPackage(phone.app.getPackageName()), null, -1);
        phone.settle();
        return phone;
    }

    /**
     * The phone's Google Play services and Play Store, signed by Google (the certificate the
     * library checks for), and the app as installed: with its signing certificate.
     */
    private void installGooglePlayServices() {
        android.content.pm.PackageManager pm = app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
            new android.content.pm.Signature[] {new android.content.pm.Signature("mobilebank signing certificate".getBytes())};
        try {
            Field certificates = Class.forName("com.google.android.gms.common.zzl").getDeclaredField("zza");
            certificates.setAccessible(true);
            Object google = ((Object[]) certificates.get(null))[0];
            java.lang.reflect.Method bytes = Class.forName("com.google.android.gms.common.zzi").getDeclaredMethod("zzc");
            bytes.setAccessible(true);
            byte[] certificate = (byte[]) bytes.invoke(google);
            for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
                android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
                info.packageName = name;
                info.versionCode = com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
                info.signatures = new android.content.pm.Signature[] {new android.content.pm.Signature(certificate)};
                info.applicationInfo = new android.content.pm.ApplicationInfo();
                info.applicationInfo.packageName = name;
                info.applicationInfo.enabled = true;
                shadowOf(pm).installPackage(info);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's process ends and starts again (as after the system killed it): every screen closes,
     * the process-wide state goes, the Application starts again with the same preferences and
     * files, and the launcher opens.
     */
    public void restart() {
        restart(null);
    }

    /** Restarts as after an update to the given version (its versionName), when not null. */
    public void restart(String version) {
        end();
        reset();
        if (version != null) {
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
        }
        app.onCreate();
        MobilebankConfiguration.getInstance().getSelectedApiService().rootUrl = server.rootUrl();
        AbstractService.invalidateSessionHandler();
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), null, -1);
        settle();
    }

    /**
     * The process ends: every screen closes, and what the app's services keep in memory goes, as
     * the app itself drops it when a session ends (its logout listeners).
     */
    public void end() {
        while (!stack.isEmpty()) {
            destroy(stack.remove(stack.size() - 1));
        }
        dk.daldelia.android.MobilebankApplication application = dk.daldelia.android.MobilebankApplication.getMobilbankApplication();
        // tasks wait while the app is in the background; the ending process lets them finish
        application.setInBackground(false);
        application.logout();
        settle(3000);
        try {
            // the process's idle-logout timer goes with it
            Field timer = dk.daldelia.android.MobilebankApplication.class.getDeclaredField("logoutTimer");
            timer.setAccessible(true);
            if (timer.get(application) != null) {
                ((java.util.Timer) timer.get(application)).cancel();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A finger swiping across the view to the left or right (as a list's swipe-to-delete needs). */
    public boolean swipe(String what, boolean left) {
        View view = find(what);
        if (view == null) {
            return false;
        }
        View parent = view;
        while (parent.getParent() instanceof View && !(parent instanceof androidx.recyclerview.widget.RecyclerView)) {
            parent = (View) parent.getParent();
        }
        float[] at = middle(view, parent);
        finger(parent, at[0], at[1], (left ? -1 : 1) * parent.getWidth() * 0.8f, 0, 0, 0);
        return true;
    }

    /** The middle of the view in the coordinates of the view around it. */
    private static float[] middle(View view, View around) {
        int[] at = new int[2];
        int[] base = new int[2];
        view.getLocationInWindow(at);
        around.getLocationInWindow(base);
        return new float[] {at[0] - base[0] + view.getWidth() / 2f, at[1] - base[1] + view.getHeight() / 2f};
    }

    /**
     * A finger down on the view at (x, y), held for hold ms, moved by (dx, dy) in ten steps with
     * pause ms after each, and lifted.
     */
    private void finger(View view, float x, float y, float dx, float dy, long hold, long pause) {
        long start = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        settle(hold);
        for (int i = 1; i <= 11; i++) {
            float part = Math.min(i, 10) / 10f;
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(start, Math.max(start + i * 16, android.os.SystemClock.uptimeMillis()),
                i > 10 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, x + dx * part, y + dy * part, 0));
            settle(pause);
        }
        settle();
    }

    /**
     * Pulls the list (its SwipeRefreshLayout, or the one around it) down to refresh it; "up
     * &lt;list&gt;" pulls a list up at its end (scrolled there first) to load more.
     */
    public boolean pull(String what) {
        if (what.startsWith("up ")) {
            android.widget.AbsListView list = around(find(what.substring(3).trim()), android.widget.AbsListView.class);
            if (list == null) {
                return false;
            }
            list.setSelection(list.getCount() - 1);
            settle();
            finger(list, list.getWidth() / 2f, list.getHeight() * 0.9f, 0, -list.getHeight() * 0.8f, 0, 0);
            return true;
        }
        androidx.swiperefreshlayout.widget.SwipeRefreshLayout layout = around(find(what), androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class);
        if (layout == null) {
            return false;
        }
        try {
            Field listener = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        settle();
        return true;
    }

    /** The view, or the nearest one around it, of the given type (null when none is). */
    private static <T> T around(View view, Class<T> type) {
        while (view != null && !type.isInstance(view)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return type.cast(view);
    }

    /**
     * Long-presses a view and drags it onto another one: the drag events a finger makes (started to
     * every window, then location and drop at the target's centre, then ended); in a list whose
     * rows a finger moves (an ItemTouchHelper's), the row is held and moved onto the other one.
     */
    public boolean drag(String what, String onto) throws Exception {
        View source = find(what);
        androidx.recyclerview.widget.RecyclerView rows = source == null ? null : movable(source);
        if (rows != null) {
            View from = rows.findContainingItemView(source);
            View target = find(onto);
            View to = target == null ? null : rows.findContainingItemView(target);
            if (from == null || to == null) {
                return false;
            }
            float dy = to.getTop() - from.getTop();
            // past the other row's middle, so that the row takes its place
            finger(rows, from.getLeft() + from.getWidth() / 2f, from.getTop() + from.getHeight() / 2f, 0,
                dy + Math.signum(dy) * to.getHeight() / 4f, 1500, 100);
            return true;
        }
        if (source == null || !touch(source, true)) {
            return false;
        }
        settle();
        View target = find(onto);
        if (target == null) {
            return false;
        }
        View targetRoot = target.getRootView();
        int[] at = new int[2];
        target.getLocationInWindow(at);
        float x = at[0] + target.getWidth() / 2f;
        float y = at[1] + target.getHeight() / 2f;
        android.content.ClipDescription description = new android.content.ClipDescription("drag", new String[] {"text/plain"});
        android.content.ClipData data = new android.content.ClipData(description, new android.content.ClipData.Item(what));
        for (View root : windows()) {
            root.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DRAG_STARTED, x, y, description, null));
        }
        settle(2000);
        targetRoot.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DRAG_LOCATION, x, y, description, null));
        settle(2000);
        boolean dropped = targetRoot.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DROP, x, y, description, data));
        for (View root : windows()) {
            root.dispatchDragEvent(dragEvent(android.view.DragEvent.ACTION_DRAG_ENDED, x, y, description, null));
        }
        settle();
        return dropped;
    }

    private static android.view.DragEvent dragEvent(int action, float x, float y, android.content.ClipDescription description,
        android.content.ClipData data) throws ReflectiveOperationException {
        java.lang.reflect.Method obtain = android.view.DragEvent.class.getMethod("obtain", int.class, float.class, float.class, float.class,
            float.class, int.class, Object.class, android.content.ClipDescription.class, android.content.ClipData.class,
            android.view.SurfaceControl.class, Class.forName("com.android.internal.view.IDragAndDropPermissions"), boolean.class);
        return (android.view.DragEvent) obtain.invoke(null, action, x, y, 0f, 0f, 0, null, description, data, null, null,
            action == android.view.DragEvent.ACTION_DRAG_ENDED);
    }

    /** The list around the view whose rows a finger moves (one with an ItemTouchHelper), or null. */
    private static androidx.recyclerview.widget.RecyclerView movable(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            for (int i = 0; v instanceof androidx.recyclerview.widget.RecyclerView
                && i < ((androidx.recyclerview.widget.RecyclerView) v).getItemDecorationCount(); i++) {
                if (((androidx.recyclerview.widget.RecyclerView) v).getItemDecorationAt(i) instanceof androidx.recyclerview.widget.ItemTouchHelper) {
                    return (androidx.recyclerview.widget.RecyclerView) v;
                }
            }
        }
        return null;
    }

    /**
     * Robolectric runs every test in one class loader, while BankApplication sets its process-wide
     * state once (Koin, the configuration providers, which refuse a second configuration, the
     * configuration itself, and what services keep for the process): after a test this clears that
     * state, as a new process would have it.
     */
    public static void reset() {
        org.koin.core.context.GlobalContext.INSTANCE.stopKoin();
        String[] holders = {"dk.daldelia.android.CoreConfigurationProvider", "dk.daldelia.android.account.AccountConfigurationProvider",
            "dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider", "dk.daldelia.android.dashboard.DashboardConfigurationProvider",
            "dk.daldelia.android.deposit.DepositConfigurationProvider", "dk.daldelia.android.investment.InvestmentConfigurationProvider",
            "dk.daldelia.android.login.LoginConfigurationProvider", "dk.daldelia.android.payment.PaymentConfigurationProvider",
            "dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider", "dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider",
            "dk.daldelia.android.transfer.TransferConfigurationProvider", "dk.daldelia.android.wallet.WalletConfigurationProvider",
            "dk.daldelia.android.wallet.blockcard.BlockcardConfigurationProvider", "dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration",
            "dk.daldelia.android.login.statemachine.StateMachine", "dk.daldelia.android.login.launch.service.LaunchService",
            "dk.daldelia.android.login.launch.service.OperationalStatusService", "dk.daldelia.android.dashboard.service.DashboardDomainService",
            "dk.daldelia.android.dashboard.ThirdPartyMenuService",
            "dk.daldelia.android.paymentagreement.service.RegularTransferService", "dk.daldelia.android.paymentagreement.service.RegularPaymentService"};
        for (String holder : holders) {
            try {
                for (Field field : Class.forName(holder).getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(modifiers) && !java.lang.reflect.Modifier.isFinal(modifiers)) {
                        field.setAccessible(true);
                        if (!field.getType().isPrimitive()) {
                            field.set(null, null);
                        } else if (field.getType() == boolean.class) {
                            field.setBoolean(null, false);
                        }
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        PhoneDownloads.clear();
        try {
            // the app's task queue (a process-wide instance) starts empty
            dk.daldelia.android.task.TaskQueue queue = dk.daldelia.android.task.TaskQueue.getInstance();
            for (String list : new String[] {"tasks", "executors"}) {
                Field field = queue.getClass().getDeclaredField(list);
                field.setAccessible(true);
                ((java.util.List<?>) field.get(queue)).clear();
            }
            Field running = queue.getClass().getDeclaredField("running");
            running.setAccessible(true);
            running.setInt(queue, 0);
            // the file provider's roots (a process-wide cache) would name an earlier test's folders
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- activities and time

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * Every open screen is made again from its saved state (its fragments too), as when the system
     * took it back while the app was away, and keeps its place, its lifecycle state and the results
     * it waits for.
     */
    public void recreate() {
        for (int i = 0; i < stack.size(); i++) {
            ActivityController<? extends Activity> controller = stack.get(i);
            Activity old = controller.get();
            Boolean wasStopped = stopped.remove(old);
            if (wasStopped == null) {
                controller.pause();
            }
            if (wasStopped == null || !wasStopped) {
                controller.stop();
            }
            Bundle state = new Bundle();
            controller.saveInstanceState(state).destroy();
            ActivityController<? extends Activity> again = Robolectric.buildActivity(old.getClass(), old.getIntent());
            stack.set(i, again);
            Activity now = again.setup(state).get();
            if (wasStopped != null) {
                again.pause();
                if (wasStopped) {
                    again.stop();
                }
                stopped.put(now, wasStopped);
            }
            for (List<Object[]> list : java.util.Arrays.asList(results, pendingPicks)) {
                for (Object[] r : list) {
                    for (int j = 0; j < r.length; j++) {
                        r[j] = r[j] == old ? now : r[j];
                    }
                }
            }
            focus(now);
        }
        settle();
    }

    /** Screens below the top one: false when paused, true when stopped. */
    private final java.util.Map<Activity, Boolean> stopped = new java.util.IdentityHashMap<>();

    private void launch(Intent intent, Activity caller, int requestCode) {
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            outside(intent, caller, requestCode);
            return;
        }
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.remove(stack.size() - 1));
            }
        } else if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).get().getClass() == type) {
                    while (stack.size() > i + 1) {
                        destroy(stack.remove(stack.size() - 1));
                    }
                    ActivityController<? extends Activity> same = stack.get(i);
                    stopped.remove(same.get());
                    same.newIntent(copy(intent, type)).resume();
                    return;
                }
            }
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !stopped.containsKey(below.get())) {
            // the screen below pauses before the new one shows, even when it is finishing
            below.pause();
            stopped.put(below.get(), false);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, copy(intent, type));
        stack.add(controller);
        if (caller != null && requestCode >= 0) {
            results.add(new Object[] {controller.get(), caller, requestCode});
        }
        controller.setup();
        focus(controller.get());
        if (below != null && !below.get().isFinishing()) {
            below.stop();
            stopped.put(below.get(), true);
        }
    }

    /** The started activity's own copy of the intent, as it comes over from the system on a phone. */
    private static Intent copy(Intent intent, Class<?> type) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(type.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    /**
     * The window gives focus to its first view that takes it, and the activity's current focus
     * follows the window's (Robolectric's activity answers getCurrentFocus() from its own field).
     */
    private static void focus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(activity).setCurrentFocus(now));
        if (decor.findFocus() == null) {
            decor.requestFocus(View.FOCUS_DOWN);
        }
        shadowOf(activity).setCurrentFocus(decor.findFocus());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        if (!app.getPackageName().equals(component.getPackageName())) {
            return null;
        }
        try {
            Class<?> type = Class.forName(component.getClassName());
            return Activity.class.isAssignableFrom(type) ? (Class<? extends Activity>) type : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** An intent for another app: a picker request waits for `pick`, the rest is only shown. */
    private void outside(Intent intent, Activity caller, int requestCode) {
        Intent inner = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        if (inner == null) {
            inner = intent;
        }
        if (caller != null && requestCode >= 0) {
            pendingPicks.add(new Object[] {caller, requestCode, inner});
            out.println("[phone] the app asks another app for a result: " + inner + " (answer with: pick <file>)");
        } else {
            out.println("[phone] opens outside the app: " + inner + (inner.getData() != null ? " " + inner.getData() : ""));
        }
    }

    private void destroy(ActivityController<? extends Activity> controller) {
        Activity activity = controller.get();
        try {
            Boolean wasStopped = stopped.remove(activity);
            if (!activity.isDestroyed()) {
                if (wasStopped == null) {
                    controller.pause();
                }
                if (wasStopped == null || !wasStopped) {
                    controller.stop();
                }
                controller.destroy();
            }
        } catch (RuntimeException e) {
            // an activity that is already past some of these steps
        }
        for (Iterator<Object[]> it = results.iterator(); it.hasNext(); ) {
            Object[] r = it.next();
            if (r[0] == activity) {
                it.remove();
                Activity caller = (Activity) r[1];
                ShadowActivity shadow = shadowOf(activity);
                if (!caller.isDestroyed()) {
                    shadowOf(caller).callOnActivityResult((Integer) r[2], shadow.getResultCode(), shadow.getResultIntent());
                }
            }
        }
    }

    /** One step: advances the clock with real time, runs due main-thread work and follows the app. */
    private boolean step() {
        long now = System.currentTimeMillis();
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        boolean worked = !looper.isIdle();
        if (worked && framesOnly()) {
            // frames alone for more than a second: an endless animation (a blinking cursor) is no work
            framesSince = framesSince == 0 ? now : framesSince;
            worked = now - framesSince < 1000;
        } else {
            framesSince = 0;
        }
        worked |= animating();
        looper.idleFor(Duration.ofMillis(Math.max(0, now - lastTick)));
        lastTick = now;
        for (View root : windows()) {
            computeScroll(root);
            if (worked) {
                frame(root);
            }
        }
        for (View root : windows()) {
            worked |= PhoneWebView.run(root, server.port());
        }
        worked |= PhoneDownloads.run(app);
        worked |= follow();
        return worked;
    }

    /** Starts what the app asked to start and closes what it finished. */
    private boolean follow() {
        boolean changed = false;
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        ShadowActivity.IntentForResult next;
        if (probe == null) {
            probe = Robolectric.buildActivity(Activity.class).get();
        }
        while ((next = shadowOf(probe).getNextStartedActivityForResult()) != null) {
            started.add(0, next);
        }
        shadowOf(app).clearNextStartedActivities();
        for (ShadowActivity.IntentForResult request : started) {
            launch(request.intent, activity(), request.requestCode);
            changed = true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing() || controller.get().isDestroyed()) {
                boolean wasTop = i == stack.size() - 1;
                stack.remove(i);
                destroy(controller);
                if (wasTop && !stack.isEmpty()) {
                    stopped.remove(stack.get(stack.size() - 1).get());
                    stack.get(stack.size() - 1).start().resume();
                }
                changed = true;
            }
        }
        closed |= changed && stack.isEmpty();
        return changed;
    }

    /** The app closed its last screen (told once it is quiet, as it may open another). */
    private boolean closed;

    /** Lets the app work until it is quiet (no main-thread work for a while), at most maxMillis. */
    public void settle(long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        long last = System.currentTimeMillis();
        long quiet = 0;
        while (System.currentTimeMillis() < end) {
            long now = System.currentTimeMillis();
            // a pause of the whole machine (a garbage collection) counts as one short look, not
            // as quiet: the app's threads had no time to go on either
            quiet = step() || busyInBackground() ? 0 : quiet + Math.min(now - last, 50);
            last = now;
            if (quiet > 700 && !soon()) {
                break;
            }
            sleep(15);
        }
        reportToasts();
        if (closed && stack.isEmpty()) {
            out.println("[phone] the app has no screen open");
        }
        closed = false;
    }

    public void settle() {
        settle(15000);
    }

    private Bitmap frame;

    /** Draws the window after a change, as the phone's next frame would. */
    private void frame(View root) {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        if (frame == null || frame.getWidth() < root.getWidth() || frame.getHeight() < root.getHeight()) {
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        }
        root.draw(new Canvas(frame));
    }

    /** Lets scrolling views (a pager moving to a tab's page) move on, as drawing a frame would. */
    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                computeScroll(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Whether a background thread is running app code (a request, a download, a computation). */
    private static boolean busyInBackground() {
        Thread main = Looper.getMainLooper().getThread();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            if (entry.getKey() == main || entry.getKey() == Thread.currentThread()) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("dk.daldelia.")) {
                    return true;
                }
            }
        }
        // a pool thread busy with an AsyncTask, also between the app's own frames (the task's
        // bookkeeping, the hand-on to the next one)
        return ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    private long framesSince;

    /** Main-thread messages due at or before the given uptime, in queue order. */
    private static List<android.os.Message> queued(long until) {
        List<android.os.Message> due = new ArrayList<>();
        try {
            android.os.MessageQueue queue = Looper.getMainLooper().getQueue();
            Field first = android.os.MessageQueue.class.getDeclaredField("mMessages");
            Field next = android.os.Message.class.getDeclaredField("next");
            first.setAccessible(true);
            next.setAccessible(true);
            synchronized (queue) {
                for (android.os.Message m = (android.os.Message) first.get(queue); m != null && m.getWhen() <= until;
                     m = (android.os.Message) next.get(m)) {
                    due.add(m);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return due;
    }

    /** The class of the code a message runs: its callback, else its handler ("" for a sync barrier). */
    private static String runner(android.os.Message message) {
        return message.getCallback() != null ? message.getCallback().getClass().getName()
            : message.getTarget() != null ? message.getTarget().getClass().getName() : "";
    }

    /** Whether all work due now is the drawing of frames. */
    private static boolean framesOnly() {
        for (android.os.Message m : queued(android.os.SystemClock.uptimeMillis())) {
            if (m.getTarget() == null) {
                continue; // the sync barrier before a traversal: frame work too
            }
            if (!runner(m).startsWith("android.view.Choreographer")) {
                return false;
            }
        }
        return true;
    }

    /** Whether an animation that ends is running (a fade, a row moving): its end is work still to come. */
    private static boolean animating() {
        try {
            Field callbacks = android.animation.AnimationHandler.class.getDeclaredField("mAnimationCallbacks");
            callbacks.setAccessible(true);
            for (Object callback : (List<?>) callbacks.get(android.animation.AnimationHandler.getInstance())) {
                if (callback instanceof android.animation.ValueAnimator
                    && ((android.animation.ValueAnimator) callback).getTotalDuration() != android.animation.ValueAnimator.DURATION_INFINITE) {
                    return true;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    /** Main-thread work due within two seconds (short delays the app waits for itself). */
    private boolean soon() {
        long now = android.os.SystemClock.uptimeMillis();
        for (android.os.Message m : queued(now + 1999)) {
            if (m.getWhen() > now && !periodic(m)) {
                return true;
            }
        }
        return false;
    }

    /** Work that repeats for as long as it is shown (a cursor blink, a countdown): nothing to wait for. */
    private static boolean periodic(android.os.Message message) {
        String what = runner(message);
        return what.startsWith("android.widget.Editor") || what.startsWith("android.os.CountDownTimer");
    }

    /** Lets the given time pass with the app running, as a phone lying on the table, then settles. */
    public void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            tick();
            sleep(15);
        }
        settle();
    }

    /** Keeps time running while nobody types (timers, polling, the idle logout). */
    public void tick() {
        step();
        reportToasts();
    }

    private void reportToasts() {
        int count = ShadowToast.shownToastCount();
        if (count > toastsSeen) {
            toastsSeen = count;
            out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- what is on the screen

    /** The visible windows, bottom first: the activity, then dialogs and pop-ups. */
    @SuppressWarnings("unchecked")
    public List<View> windows() {
        List<View> roots = new ArrayList<>();
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            for (View view : new ArrayList<>((List<View>) views.get(instance))) {
                if (view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE) {
                    roots.add(view);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Activity top = activity();
        if (top != null) {
            View decor = top.getWindow().getDecorView();
            // the activities' own windows: only the top one shows
            roots.removeIf(this::isActivityDecor);
            roots.removeIf(v -> belongsToOtherActivity(v, top));
            roots.add(0, decor);
        }
        return roots;
    }

    private boolean isActivityDecor(View view) {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get().getWindow().getDecorView() == view) {
                return true;
            }
        }
        return false;
    }

    private boolean belongsToOtherActivity(View view, Activity top) {
        Context context = view.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) {
            context = ((android.content.ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && context != top;
    }

    /** The `screen` text: the activity, its title and menu, each window's views, notifications. */
    public String screen() {
        StringBuilder sb = new StringBuilder();
        Activity top = activity();
        if (top == null) {
            return "(no screen)\n";
        }
        sb.append("activity: ").append(top.getClass().getName());
        CharSequence title = top.getTitle();
        if (title != null) {
            sb.append("  title: \"").append(title).append('"');
        }
        sb.append('\n');
        List<MenuItem> menu = optionsMenu(top);
        if (!menu.isEmpty()) {
            sb.append("menu:");
            for (MenuItem item : menu) {
                sb.append(" [").append(name(item.getItemId())).append(" \"").append(item.getTitle()).append("\"")
                    .append(item.isEnabled() ? "" : " disabled").append(']');
            }
            sb.append('\n');
        }
        List<View> roots = windows();
        for (int w = 0; w < roots.size(); w++) {
            sb.append(w == 0 ? "window: activity\n" : "window " + w + ": " + roots.get(w).getClass().getSimpleName() + "\n");
            describe(roots.get(w), 1, sb);
        }
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            sb.append("notification: \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append("\" ")
                .append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
        }
        return sb.toString();
    }

    private void describe(View view, int depth, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        String line = line(view);
        int childDepth = depth;
        if (line != null) {
            sb.append("  ".repeat(Math.min(depth, 12))).append(line).append('\n');
            childDepth++;
        }
        if (view instanceof android.webkit.WebView) {
            sb.append(((PhoneWebView) org.robolectric.shadow.api.Shadow.extract(view)).describe("  ".repeat(Math.min(childDepth, 12))));
        }
        if (view instanceof ViewGroup && !(view instanceof Toolbar && line == null)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onPage(group, group.getChildAt(i))) {
                    describe(group.getChildAt(i), childDepth, sb);
                }
            }
        }
    }

    /** A pager shows only its current page; the pages beside it are off the screen. */
    private static boolean onPage(ViewGroup parent, View child) {
        if (!(parent instanceof androidx.viewpager.widget.ViewPager)) {
            return true;
        }
        int left = parent.getScrollX();
        return child.getRight() > left && child.getLeft() < left + parent.getWidth();
    }

    private String line(View view) {
        String id = view.getId() != View.NO_ID ? name(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        CharSequence hint = view instanceof EditText ? ((TextView) view).getHint() : null;
        boolean item = view.getParent() instanceof AdapterView
            || view.getParent() instanceof androidx.recyclerview.widget.RecyclerView;
        if (id == null && (text == null || text.length() == 0) && !item && !view.isClickable()) {
            return null;
        }
        if (id != null && id.startsWith("android:") && (text == null || text.length() == 0) && !view.isClickable()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(item ? "- " : "").append(id != null ? id : "_").append(' ').append(view.getClass().getSimpleName());
        if (text != null && text.length() > 0) {
            sb.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
        } else if (hint != null && hint.length() > 0) {
            sb.append(" hint \"").append(hint).append('"');
        }
        if (!view.isEnabled()) {
            sb.append(" [disabled]");
        }
        if (view instanceof android.widget.CompoundButton || view instanceof android.widget.CheckedTextView
            || view instanceof com.google.android.material.button.MaterialButton && ((com.google.android.material.button.MaterialButton) view).isCheckable()) {
            sb.append(((Checkable) view).isChecked() ? " [checked]" : " [unchecked]");
        }
        if (view instanceof Toolbar) {
            for (MenuItem menuItem : items(((Toolbar) view).getMenu())) {
                sb.append(" [menu ").append(name(menuItem.getItemId())).append(" \"").append(menuItem.getTitle()).append("\"]");
            }
        }
        return sb.toString();
    }

    private String name(int id) {
        try {
            String pkg = app.getResources().getResourcePackageName(id);
            String entry = app.getResources().getResourceEntryName(id);
            return "android".equals(pkg) ? "android:" + entry : entry;
        } catch (RuntimeException e) {
            return "#" + id;
        }
    }

    // ---------------------------------------------------------------- finding and touching

    /** The view with this id name or text (id#N or text#N for the N-th), topmost window first. */
    public View find(String what) {
        int index = 1;
        int hash = what.lastIndexOf('#');
        if (hash > 0 && what.substring(hash + 1).matches("\\d+")) {
            index = Integer.parseInt(what.substring(hash + 1));
            what = what.substring(0, hash);
        }
        View found = findShown(what, index);
        if (found == null && reveal(what.toLowerCase(Locale.ROOT))) {
            found = findShown(what, index);
        }
        return found;
    }

    /**
     * A list shows only the items that fit: scrolls the first list that holds an item with this
     * text to it, as a finger would; true when one did.
     */
    private boolean reveal(String what) {
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<View> lists = new ArrayList<>();
            lists(roots.get(w), lists);
            for (View list : lists) {
                if (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() != null) {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    android.widget.Adapter adapter = adapterView.getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        View item = adapter.getView(i, null, adapterView);
                        if (holdsText(item, what)) {
                            adapterView.setSelection(i);
                            settle(3000);
                            return true;
                        }
                    }
                } else if (list instanceof androidx.recyclerview.widget.RecyclerView) {
                    androidx.recyclerview.widget.RecyclerView recycler = (androidx.recyclerview.widget.RecyclerView) list;
                    @SuppressWarnings("unchecked")
                    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter =
                        (androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>) recycler.getAdapter();
                    if (adapter == null || recycler.getLayoutManager() == null) {
                        continue;
                    }
                    for (int i = 0; i < adapter.getItemCount(); i++) {
                        androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(i));
                        adapter.bindViewHolder(holder, i);
                        if (holdsText(holder.itemView, what)) {
                            recycler.scrollToPosition(i);
                            settle(3000);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static void lists(View view, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof AdapterView || view instanceof androidx.recyclerview.widget.RecyclerView) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                lists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static boolean holdsText(View view, String what) {
        if (view instanceof TextView && ((TextView) view).getText().toString().toLowerCase(Locale.ROOT).contains(what)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holdsText(((ViewGroup) view).getChildAt(i), what)) {
                    return true;
                }
            }
        }
        return false;
    }

    private View findShown(String what, int index) {
        List<View> roots = windows();
        for (int pass = 0; pass < 3; pass++) {
            for (int w = roots.size() - 1; w >= 0; w--) {
                List<View> found = new ArrayList<>();
                collect(roots.get(w), what.toLowerCase(Locale.ROOT), pass, found);
                if (found.size() >= index) {
                    return found.get(index - 1);
                }
                if (!found.isEmpty() && pass == 0) {
                    return found.get(found.size() - 1);
                }
            }
        }
        return null;
    }

    /** pass 0: id name, 1: whole text, 2: text containing it. */
    private void collect(View view, String what, int pass, List<View> found) {
        if (!view.isShown()) {
            return;
        }
        CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        String text = shown == null ? "" : shown.toString().toLowerCase(Locale.ROOT);
        if (pass == 0 && view.getId() != View.NO_ID && name(view.getId()).equalsIgnoreCase(what)
            || pass == 1 && text.trim().equals(what)
            || pass == 2 && !text.isEmpty() && text.contains(what)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (onPage(group, group.getChildAt(i))) {
                    collect(group.getChildAt(i), what, pass, found);
                }
            }
        }
    }

    /**
     * Taps a view, a list item or a notification; one not there yet (a dialog still opening on a
     * slow machine) is waited for a few seconds.
     */
    public boolean tap(String what) {
        long end = System.currentTimeMillis() + 5000;
        View view = find(what);
        while (view == null) {
            for (View root : windows()) {
                for (android.webkit.WebView web : PhoneWebView.webViews(root, new ArrayList<>())) {
                    try {
                        if (((PhoneWebView) org.robolectric.shadow.api.Shadow.extract(web)).tap(web, what, server.port())) {
                            settle();
                            return true;
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            if (tapNotification(what)) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            tick();
            sleep(100);
            view = find(what);
        }
        boolean done = touch(view, false);
        settle();
        return done;
    }

    public boolean longTap(String what) {
        View view = find(what);
        if (view == null) {
            return false;
        }
        boolean done = touch(view, true);
        settle();
        return done;
    }

    private boolean touch(View view, boolean longPress) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                long id = list.getItemIdAtPosition(position);
                if (longPress) {
                    AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
                    return listener != null && listener.onItemLongClick(list, v, position, id);
                }
                return list.performItemClick(v, position, id);
            }
            if (longPress ? v.isLongClickable() : v.isClickable()) {
                if (!v.isEnabled()) {
                    return false; // a disabled view takes the touch and does nothing
                }
                if (longPress ? v.performLongClick() : v.performClick()) {
                    return true;
                }
                if (!longPress && !(v instanceof Checkable)) {
                    // no click listener: the view may act on the touch itself
                    fingerOn(v);
                }
                // a click on a clickable view is done even when no listener answers it
                return v.isEnabled();
            }
        }
        return view.isEnabled() && (longPress ? view.performLongClick() : view.performClick());
    }

    /** A finger down and up on the middle of the view. */
    private static void fingerOn(View view) {
        long now = android.os.SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        android.view.MotionEvent down = android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
    }

    private boolean tapNotification(String what) {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            CharSequence title = n.extras.getCharSequence(Notification.EXTRA_TITLE);
            if (title != null && title.toString().equalsIgnoreCase(what) && n.contentIntent != null) {
                Intent intent = shadowOf(n.contentIntent).getSavedIntent();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    manager.cancelAll();
                }
                launch(intent, null, -1);
                settle();
                return true;
            }
        }
        return false;
    }

    /** Types text into an edit field (or the first one inside the named view). */
    public boolean type(String what, String text) {
        View view = find(what);
        if (picker(view, text)) {
            return true;
        }
        EditText edit = view == null ? null : firstEdit(view);
        if (edit == null) {
            for (View root : windows()) {
                for (android.webkit.WebView web : PhoneWebView.webViews(root, new ArrayList<>())) {
                    if (((PhoneWebView) org.robolectric.shadow.api.Shadow.extract(web)).type(what, text)) {
                        return true;
                    }
                }
            }
            return false;
        }
        edit.requestFocus();
        // a keyboard enters one character at a time
        edit.setText("");
        for (int i = 0; i < text.length(); i++) {
            edit.getText().insert(edit.getSelectionEnd() < 0 ? edit.getText().length() : edit.getSelectionEnd(), text.substring(i, i + 1));
        }
        settle();
        return true;
    }

    /**
     * Turns the picker at or in the view as a finger would: a number picker to a value it shows (or
     * a number), a date picker or a calendar dialog's month to a day (2026-12-24). False when the
     * view holds no picker.
     */
    private boolean picker(View view, String text) {
        View picker = view == null ? null : firstPicker(view);
        if (picker instanceof android.widget.NumberPicker) {
            android.widget.NumberPicker numbers = (android.widget.NumberPicker) picker;
            String[] shown = numbers.getDisplayedValues();
            int value = text.matches("-?\\d+") ? Integer.parseInt(text) : Integer.MIN_VALUE;
            for (int i = 0; shown != null && i < shown.length; i++) {
                value = shown[i].equalsIgnoreCase(text) ? numbers.getMinValue() + i : value;
            }
            if (value < numbers.getMinValue() || value > numbers.getMaxValue()) {
                throw new IllegalArgumentException("the picker has no " + text + "; it shows "
                    + (shown != null ? String.join(" | ", shown) : numbers.getMinValue() + ".." + numbers.getMaxValue()));
            }
            try {
                // as its scrolling does: the value changes and its listener hears of it
                java.lang.reflect.Method set = android.widget.NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
                set.setAccessible(true);
                set.invoke(numbers, value, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        } else if (picker instanceof android.widget.DatePicker) {
            java.time.LocalDate day = java.time.LocalDate.parse(text);
            ((android.widget.DatePicker) picker).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        } else if (picker instanceof com.wdullaer.materialdatetimepicker.date.DayPickerView) {
            java.time.LocalDate day = java.time.LocalDate.parse(text);
            com.wdullaer.materialdatetimepicker.date.DayPickerView days = (com.wdullaer.materialdatetimepicker.date.DayPickerView) picker;
            // the calendar pages to the month, and a finger taps the day there
            days.goTo(new com.wdullaer.materialdatetimepicker.date.MonthAdapter.CalendarDay(day.getYear(), day.getMonthValue() - 1, 1), false, false, true);
            settle();
            com.wdullaer.materialdatetimepicker.date.MonthView month = days.getMostVisibleMonth();
            float[] spot = null;
            boolean shown = month.getYear() == day.getYear() && month.getMonth() == day.getMonthValue() - 1;
            for (int y = 0; shown && spot == null && y < month.getHeight(); y += 4) {
                for (int x = 0; spot == null && x < month.getWidth(); x += 4) {
                    spot = month.getDayFromLocation(x, y) == day.getDayOfMonth() ? new float[] {x, y} : null;
                }
            }
            if (spot != null) {
                finger(month, spot[0], spot[1], 0, 0, 0, 0);
            }
            com.wdullaer.materialdatetimepicker.date.MonthAdapter.CalendarDay chosen =
                ((com.wdullaer.materialdatetimepicker.date.MonthAdapter) days.getAdapter()).getSelectedDay();
            if (!day.equals(java.time.LocalDate.of(chosen.getYear(), chosen.getMonth() + 1, chosen.getDay()))) {
                throw new IllegalArgumentException("the calendar offers no " + text);
            }
        } else {
            return false;
        }
        settle();
        return true;
    }

    /** The first number picker, date picker or calendar at or in the view. */
    private static View firstPicker(View view) {
        if (view instanceof android.widget.NumberPicker || view instanceof android.widget.DatePicker
            || view instanceof com.wdullaer.materialdatetimepicker.date.DayPickerView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View picker = firstPicker(((ViewGroup) view).getChildAt(i));
            if (picker != null) {
                return picker;
            }
        }
        return null;
    }

    private static EditText firstEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = firstEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) {
                    return edit;
                }
            }
        }
        return null;
    }

    /** The activity's options menu as the action bar would show it. */
    private List<MenuItem> optionsMenu(Activity activity) {
        Toolbar shown = shownMenu(activity);
        if (shown != null) {
            return items(shown.getMenu());
        }
        MenuBuilder menu = new MenuBuilder(activity);
        try {
            if (activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu)) {
                activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
            }
        } catch (RuntimeException e) {
            return new ArrayList<>();
        }
        return items(menu);
    }

    /** The toolbar of the activity's own window that already shows its options menu, if any. */
    private static Toolbar shownMenu(Activity activity) {
        List<Toolbar> bars = new ArrayList<>();
        toolbars(activity.getWindow().getDecorView(), bars);
        for (Toolbar bar : bars) {
            if (bar.getMenu().size() > 0) {
                return bar;
            }
        }
        return null;
    }

    private static List<MenuItem> items(Menu menu) {
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                items.add(item);
                if (item.hasSubMenu()) {
                    items.addAll(items(item.getSubMenu()));
                }
            }
        }
        return items;
    }

    private boolean matches(MenuItem item, String what) {
        return name(item.getItemId()).equalsIgnoreCase(what)
            || item.getTitle() != null && item.getTitle().toString().equalsIgnoreCase(what);
    }

    /** Chooses an item of the options menu, or of a toolbar menu on the screen. */
    public boolean menu(String what) {
        Activity top = activity();
        if (top == null) {
            return false;
        }
        for (MenuItem item : optionsMenu(top)) {
            if (matches(item, what) && item.isEnabled()) {
                Toolbar shown = shownMenu(top);
                if (shown != null) {
                    shown.getMenu().performIdentifierAction(item.getItemId(), 0);
                } else {
                    top.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                }
                settle();
                return true; // chosen, whatever its listener answers
            }
        }
        List<View> roots = windows();
        for (int w = roots.size() - 1; w >= 0; w--) {
            List<Toolbar> toolbars = new ArrayList<>();
            toolbars(roots.get(w), toolbars);
            for (Toolbar toolbar : toolbars) {
                for (MenuItem item : items(toolbar.getMenu())) {
                    if (matches(item, what)) {
                        toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
                        settle();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void toolbars(View view, List<Toolbar> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof Toolbar) {
            found.add((Toolbar) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                toolbars(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Back: closes the top dialog, else goes back in the activity. */
    public void back() {
        Activity top = activity();
        Dialog dialog = null;
        for (Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown.isShowing() && !belongsToOtherActivity(shown.getWindow().getDecorView(), top)) {
                dialog = shown;
            }
        }
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (top != null) {
            top.onBackPressed();
        }
        settle();
    }

    // ---------------------------------------------------------------- the phone's other inputs

    /** A picture of the screen (Robolectric's native graphics): the activity, then each window. */
    public void shot(File file) throws Exception {
        List<View> roots = windows();
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (int i = 0; i < roots.size(); i++) {
            View root = roots.get(i);
            canvas.save();
            if (i > 0) {
                canvas.drawColor(0x66000000);
                canvas.translate(Math.max(0, (base.getWidth() - root.getWidth()) / 2f), Math.max(0, (base.getHeight() - root.getHeight()) / 2f));
            }
            root.draw(canvas);
            canvas.restore();
        }
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    /** Touches the fingerprint sensor with an enrolled (ok) or an unknown (fail) finger. */
    public void finger(boolean ok) {
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        if (ok) {
            ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).authenticationSucceeds();
        } else {
            ((org.robolectric.shadows.ShadowFingerprintManager) org.robolectric.shadow.api.Shadow.extract(fingerprints)).authenticationFails();
        }
        settle();
    }

    /** Hands a push message (its data as a JSON object) to the app's messaging service. */
    public void push(String json) throws Exception {
        JsonNode data = JSON.readTree(json);
        Bundle bundle = new Bundle();
        for (Iterator<String> it = data.fieldNames(); it.hasNext(); ) {
            String key = it.next();
            JsonNode value = data.get(key);
            bundle.putString(key, value.isTextual() ? value.asText() : value.toString());
        }
        SdcFirebaseMessagingService service = Robolectric.buildService(SdcFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage(bundle));
        settle();
    }

    /** Answers the app's open-file or camera request with the file, as the system picker would. */
    public boolean pick(File file) throws Exception {
        if (pendingPicks.isEmpty()) {
            return false;
        }
        Object[] request = pendingPicks.remove(pendingPicks.size() - 1);
        Activity caller = (Activity) request[0];
        Intent asked = (Intent) request[2];
        Intent answer = new Intent();
        Uri output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream os = app.getContentResolver().openOutputStream(output)) {
                Files.copy(file.toPath(), os);
            }
            answer.setData(output);
        } else {
            File copy = new File(app.getCacheDir(), file.getName());
            try (InputStream in = Files.newInputStream(file.toPath())) {
                Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            answer.setData(Uri.fromFile(copy));
        }
        shadowOf(caller).callOnActivityResult((Integer) request[1], Activity.RESULT_OK, answer);
        settle();
        return true;
    }
}
