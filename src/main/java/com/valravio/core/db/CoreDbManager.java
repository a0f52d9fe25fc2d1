/*
 * Base for database managers. The application singleton is fetched once, when the class loads,
 * into a static field shared by every subclass.
 */
package com.valravio.core.db;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.valravio.core.CoreApp;
import com.valravio.library.db.BaseDbManager;

import java.lang.ref.WeakReference;

public abstract class CoreDbManager<T> extends BaseDbManager {
    protected static CoreApp app;
    /**
     * Held weakly so the activity can still be collected. It stays null when the Context
     * constructor is used.
     */
    protected WeakReference<FragmentActivity> activityRef;

    static {
        app = CoreApp.getInstance();
    }

    public CoreDbManager(Context context) {
        super(context);
    }

    public CoreDbManager(FragmentActivity activity) {
        super(activity);
        this.activityRef = new WeakReference<>(activity);
    }
}
