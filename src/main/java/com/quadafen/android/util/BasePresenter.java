/*
 * Base for presenters tied to a root view. It keeps the view and its resources, and returns a
 * missing child as an empty Optional.
 */
package com.quadafen.android.util;

import android.content.res.Resources;
import android.view.View;

import com.quadafen.functional.Optional;
import com.quadafen.util.Utils;

public class BasePresenter {

    protected final String TAG = Utils.generateTagFor(this);
    protected final Resources resources;
    protected final View rootView;

    protected BasePresenter(View view) {
        // Resources are read before requireArgument runs, so a null view fails on this line and
        // not in that check.
        this.resources = view.getContext().getResources();
        this.rootView = Utils.requireArgument("view", view);
    }

    public View getRootView() {
        return rootView;
    }

    protected <T extends View> Optional<T> getChildView(int resourceId) {
        return Optional.ofNullable(rootView.findViewById(resourceId));
    }
}
