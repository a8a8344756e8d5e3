/*
 * Indeterminate ProgressBar. startLoading switches it to endless spinning and makes it visible.
 */
package com.sytetra.android.BeMakeup.libapi;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

// spinner shown in the loading dialog (AppUtil.showLoading)
public class LoadingView extends ProgressBar {

    public LoadingView(Context context) {
        super(context);
    }

    public void startLoading() {
        setIndeterminate(true);
        setVisibility(View.VISIBLE);
    }
}
