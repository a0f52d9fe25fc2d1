package com.misator.android;

import android.content.Intent;

import com.valravio.core.CoreInterComm;

/**
 * Adds the authentication failure intent to CoreInterComm's.
 */
public class InterComm extends CoreInterComm {
    public static final Intent AUTHEN_FAILED = new Intent("wt.AUTHEN_FAILED");

}
