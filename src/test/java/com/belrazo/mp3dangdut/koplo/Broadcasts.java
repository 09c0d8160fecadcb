package com.belrazo.mp3dangdut.koplo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Records the broadcasts of the given actions as the app's receivers get them, on the main thread.
 */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(final String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        received.add(intent);
    }

    /**
     * The latest broadcast of the action, once one has come.
     */
    Intent await(final String action) {
        awaitTrue(() -> latest(action) != null);
        return latest(action);
    }

    Intent latest(final String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    int count(final String action) {
        int count = 0;
        for (Intent intent : received) {
            count += action.equals(intent.getAction()) ? 1 : 0;
        }
        return count;
    }

    void clear() {
        received.clear();
    }

    /**
     * Runs the main looper until the condition holds: background work goes on on its own threads.
     */
    static void awaitTrue(final BooleanSupplier condition) {
        final long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Starts the service that the app last asked for with its intent, as Android would.
     */
    static ServiceController<?> startNextService() throws ClassNotFoundException {
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertTrue("no service started", intent != null);
        final Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Service.class);
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }
}
