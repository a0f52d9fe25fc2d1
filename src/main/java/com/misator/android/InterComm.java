package com.misator.android;

import com.valravio.core.CoreInterComm;

/**
 * Adds nothing to CoreInterComm; it only gives the type this package.
 */
public class InterComm extends CoreInterComm {

}
