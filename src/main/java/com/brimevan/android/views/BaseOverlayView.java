/*
 * FrameLayout that adds the given view once at construction, stickerWidth pixels wide and as tall
 * as its content, and keeps a reference to it for subclasses.
 */
package com.brimevan.android.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Overlay that holds one content view, stickerWidth pixels wide.
 */
public class BaseOverlayView extends FrameLayout {

    protected View contentView;

    public BaseOverlayView(View contentView, int stickerWidth, Context context) {
        super(context);
        this.contentView = contentView;
        addView(contentView, new LayoutParams(stickerWidth, LayoutParams.WRAP_CONTENT));
    }
}
