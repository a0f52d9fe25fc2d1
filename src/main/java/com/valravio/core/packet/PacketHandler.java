/*
 * Base for packet handlers. Stores the owning CoreService and takes the application context from
 * the singleton at construction.
 */
package com.valravio.core.packet;

import android.content.Context;

import com.valravio.core.CoreApp;
import com.valravio.core.CoreService;

public abstract class PacketHandler {

    protected Context context;
    public CoreService service;

    protected CoreApp app = CoreApp.getInstance();

    public PacketHandler(CoreService service) {
        this.context = this.app.getApplicationContext();
        this.service = service;
    }
}
