package com.lanrimex.lovesongbollywoodoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Plays the system's part under Robolectric, which only records startService and bindService:
 * each started intent reaches a real instance of its service, and each bind gets that service's
 * binder. Background threads (IntentService workers, AsyncTasks) run on their own; {@link #run()}
 * and {@link #waitFor(Callable)} idle the main looper and deliver intents meanwhile.
 */
final class ServiceHost {
    static final String P = "com.example.lovesongbollywoodoffline.";

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric records each bind among the started intents too: these are binds only. */
    private final List<Intent> bindOnly = new ArrayList<>();
    private int startId;

    ServiceHost() {
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
        bindable(AudioCacheService.class, (String) null);
        bindOnly.add(new Intent(P + "audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = service(type);
        ComponentName component = new ComponentName(app, type);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, component, service.onBind(intent));
        }
    }

    /** The one running instance of a service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /** Delivers the started intents and runs the main looper until both are quiet for a while. */
    void run() {
        int quiet = 0;
        while (quiet < 5) {
            quiet = step() ? 0 : quiet + 1;
            pause();
        }
    }

    /** Runs as {@link #run()} does until the condition holds; fails after ten seconds. */
    void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                step();
                pause();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        run();
    }

    private boolean step() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent == null) {
            return false;
        }
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(type).onStartCommand(intent, 0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** A fresh LocalBroadcastManager (one lives per process), without earlier tests' receivers. */
    static void resetBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The local broadcasts of these actions (category DEFAULT), as they arrive. */
    List<Intent> receive(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Starts the screen and waits until its list shows two tracks or more. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        waitFor(() -> {
            RecyclerView.Adapter<?> adapter =
                    ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
            return adapter != null && adapter.getItemCount() > 1;
        });
        return controller;
    }

    /** Launches the screen with a playlist of a live stream (row 0) and a bundled track. */
    Activity launchWithStream(Class<? extends Activity> screen, String streamUrl) throws IOException {
        Playlist playlist = new Playlist.PlaylistExpander(screen.getName(), "Radio").addTracks(
                new String[] {streamUrl, "song1.ogg"}, new String[] {"Radio One", "Love Song One"},
                new String[] {"", ""}, new String[] {"stream", "asset"}).build();
        // Audio621004 adopts the service's playlist of its id; Audio621043 loads its saved file.
        service(AudioService.class).setPlaylist(playlist);
        new Playlist.PlaylistStorage(playlist).save(app, "Audio621043_playlist.json");
        Activity activity = launch(screen).get();
        assertTrue(item(activity, 0).source.isLive());
        return activity;
    }

    static AudioItem item(Activity activity, int row) {
        return ((TrackListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler))
                .getAdapter()).getItem(row);
    }

    /** The entry of the row's context menu, as the screen builds it, in the given group. */
    static MenuItem entry(Activity activity, int group, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((TrackListAdapter.OnContextMenuCreateListener) activity).onCreateContextMenu(menu, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No context menu entry in group " + group);
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Destroys the services, as the system does when the app goes away. */
    void close() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }
}
