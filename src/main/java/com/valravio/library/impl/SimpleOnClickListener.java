package com.valravio.library.impl;

import android.content.DialogInterface;

import java.io.Serializable;

/**
 * A dialog click listener that can travel in a Bundle, as ListDialogFragment's "listener" argument.
 */
public abstract class SimpleOnClickListener implements DialogInterface.OnClickListener, Serializable {
}
