package com.misator.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valravio.library.BaseConf;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The host's part under Robolectric: runs the main looper, starts what the app starts, keeps a page stack. */
public class Host {
	public final WttApp app = (WttApp) RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> pages = new ArrayList<>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Activity> resumed = new ArrayList<>();
	private int startId;

	/** Classes whose static fields hold the app, a database helper or a singleton: one process each on a device. */
	private static final String[] HOLDERS = {"com.valravio.library.db.ConfigDbManager", "com.valravio.core.db.StickerDbManager",
			"com.misator.android.db.MessageDbManager", "com.misator.android.db.MemberDbManager", "com.misator.android.db.ChannelDbManager",
			"com.misator.android.fragment.MessageAddonFragment", "com.misator.android.media.PcmPlayer", "com.misator.android.message.Message",
			"com.misator.android.calling.CallingService", "com.misator.android.PttBluetooth", "com.valravio.core.db.CoreDbManager",
			"com.valravio.core.media.CoreStreamAudioRecorder", "com.valravio.library.BaseConf",
			"android.support.v4.content.LocalBroadcastManager"};

	public Host() {
		forEachHolderField(field -> {
			if (field.getType().isInstance(app)) {
				field.set(null, app);
			} else if (field.get(null) instanceof SQLiteOpenHelper) {
				// made before this app's fields were set, so on the last app's files
				field.set(null, null);
			}
		});
	}

	/** Robolectric keeps static fields from test to test: what the last app left there goes before the next app starts. */
	public void close() {
		// The pages close with the test: an open page's statics, such as the chat page's channel that holds back the
		// prefetch of its talks, would be the next test's otherwise.
		while (!pages.isEmpty()) {
			closePage(pages.size() - 1);
		}
		try {
			app.disconnectSocket();
		} catch (NullPointerException e) {
			// AndroidAsync's disconnect of a socket.io client whose WebSocket is not open yet
		}
		// The socket's and Ion's network threads are static too: this test's connections end with it, and the next
		// test's start a new thread, whatever this one left running there.
		for (AsyncServer network : networks()) {
			Thread stop = new Thread(network::stop);
			stop.start();
			try {
				stop.join(2000);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		forEachHolderField(field -> {
			Object value = field.get(null);
			if (value instanceof SQLiteOpenHelper) {
				((SQLiteOpenHelper) value).close();
			}
			// the app's config store goes too, so that a thread the last app left behind can't reopen it on the last app's files
			if (value instanceof SQLiteOpenHelper || value instanceof BaseConf.ConfigurableDb || field.getType() == field.getDeclaringClass()) {
				field.set(null, null);
			}
		});
	}

	/** The socket's and Ion's network threads. */
	private AsyncServer[] networks() {
		return new AsyncServer[] {AsyncServer.getDefault(), Ion.getDefault(app).getServer()};
	}

	private interface FieldAction {
		void apply(Field field) throws Exception;
	}

	private static void forEachHolderField(FieldAction action) {
		try {
			for (String holder : HOLDERS) {
				for (Field field : Class.forName(holder).getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && !field.getType().isPrimitive()
							&& field.getType() != String.class) {
						field.setAccessible(true);
						action.apply(field);
					}
				}
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** How many receivers the app's local broadcasts hold for that action. */
	@SuppressWarnings("unchecked")
	public int receivers(String action) {
		try {
			Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
			actions.setAccessible(true);
			List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(app))).get(action);
			return records == null ? 0 : records.size();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public Activity top() {
		return pages.isEmpty() ? null : pages.get(pages.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T open(Class<T> page, Intent intent) {
		if (!pages.isEmpty() && resumed.remove(top())) {
			pages.get(pages.size() - 1).pause().stop();
		}
		ActivityController<T> controller = Robolectric.buildActivity(page, intent).create();
		pages.add(controller);
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			resumed.add(controller.get());
		}
		return controller.get();
	}

	/** Makes the top page again, as a turn of the device does; returns the new one. */
	public Activity recreateTop() {
		ActivityController<? extends Activity> top = pages.get(pages.size() - 1);
		boolean wasResumed = resumed.remove(top.get());
		top.recreate();
		if (wasResumed) {
			resumed.add(top.get());
		}
		return top.get();
	}

	/** Runs queued work, starts started services and pages, and closes finished pages, until nothing is left. */
	@SuppressWarnings("unchecked")
	public void pump() {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				Class<? extends Service> type = classOf(service).asSubclass(Service.class);
				ServiceController<? extends Service> controller = services.get(type);
				if (controller == null) {
					services.put(type, controller = Robolectric.buildService(type, service).create());
				}
				controller.withIntent(service).startCommand(0, ++startId);
			}
			for (int i = pages.size() - 1; i >= 0; i--) {
				if (pages.get(i).get().isFinishing()) {
					busy = true;
					closePage(i);
					if (i == pages.size() && i > 0 && shadowOf(app).peekNextStartedActivity() == null) {
						pages.get(i - 1).start().resume();
						resumed.add(top());
					}
				}
			}
			Intent page = shadowOf(app).getNextStartedActivity();
			if (page != null) {
				busy = true;
				open(classOf(page).asSubclass(Activity.class), page);
			}
		}
	}

	/** Closes the page at that place in the stack as the system does: paused and stopped if it is resumed, then destroyed. */
	private void closePage(int i) {
		ActivityController<? extends Activity> closed = pages.remove(i);
		if (resumed.remove(closed.get())) {
			closed.pause().stop();
		}
		closed.destroy();
	}

	/** Pumps until the condition holds; fails after the given time. */
	public void waitFor(String what, long millis, BooleanSupplier condition) {
		waitFor(what, millis, condition, () -> "");
	}

	/** The same, saying what the page shows when it fails. */
	public void waitFor(String what, long millis, BooleanSupplier condition, Supplier<CharSequence> shown) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " " + shown.get());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// AndroidAsync 1.2.4's selector can miss a wakeup (its selectNow clears one), leaving a posted request unrun
			// until something else posts: a device's other network work does that, here a no-op post does.
			for (AsyncServer network : networks()) {
				if (network.isRunning()) {
					network.post(() -> { });
				}
			}
			// The main looper's clock goes on with the real one, so delayed work runs as on a device.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
