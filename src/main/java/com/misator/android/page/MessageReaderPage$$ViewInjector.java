/*
 * Binds MessageReaderPage's wrapper layout, readers text and time text to their views by id,
 * casting each found view to the type of its field. findRequiredView names the quoted field in its
 * error when an id is not found. reset sets the three fields back to null after unbinding.
 */
package com.misator.android.page;

import android.view.View;

import butterknife.ButterKnife;

import com.misator.ict.android.R;

public class MessageReaderPage$$ViewInjector<T extends com.misator.android.page.MessageReaderPage>
        implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.message_wrapper, "field 'viewWrapper'");
        target.viewWrapper = finder.castView(view, R.id.message_wrapper, "field 'viewWrapper'");
        view = finder.findRequiredView(source, R.id.message_readers, "field 'readersTextView'");
        target.readersTextView = finder.castView(view, R.id.message_readers, "field 'readersTextView'");
        view = finder.findRequiredView(source, R.id.message_time, "field 'messageTimeView'");
        target.messageTimeView = finder.castView(view, R.id.message_time, "field 'messageTimeView'");
    }

    @Override
    public void reset(T target) {
        target.viewWrapper = null;
        target.readersTextView = null;
        target.messageTimeView = null;
    }
}
