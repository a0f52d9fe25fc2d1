/*
 * Callback pair for the start and end of a held talk gesture.
 */
package com.valravio.library.listener;

public interface OnTalkListener {
	void onTalkStart();

	void onTalkEnd();
}
