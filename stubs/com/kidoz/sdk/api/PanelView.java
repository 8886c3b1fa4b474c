// Stand-in for the Kidoz SDK's PanelView (not served): a panel View at the top or bottom of its
// parent, with a handle, whose content expands and collapses.
package com.kidoz.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.interfaces.IOnPanelViewEventListener;
import com.kidoz.sdk.api.ui_views.panel_view.HANDLE_POSITION;
import com.kidoz.sdk.api.ui_views.panel_view.PANEL_TYPE;

public class PanelView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View content;
    private final View handle;
    private IOnPanelViewEventListener listener;

    public PanelView(Context context) {
        super(context);
        content = new View(context);
        content.setVisibility(GONE);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The handle is a blank View with no click handling, so only expandPanelView and
        // collapsePanelView move the panel, unlike the SDK's handle, which the user taps.
        handle = new View(context);
        addView(handle, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnPanelViewEventListener(IOnPanelViewEventListener listener) {
        this.listener = listener;
    }

    /** Places the panel at the top or bottom of its parent and its handle (if any) along it. */
    public void setPanelConfiguration(PANEL_TYPE type, HANDLE_POSITION position) {
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                type == PANEL_TYPE.TOP ? Gravity.TOP : Gravity.BOTTOM));
        int along = position == HANDLE_POSITION.CENTER ? Gravity.CENTER_HORIZONTAL
                : position == HANDLE_POSITION.END ? Gravity.END : Gravity.START;
        handle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, along));
        handle.setVisibility(position == HANDLE_POSITION.NONE ? GONE : VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPanelReady();
            }
        });
    }

    public boolean getIsPanelViewExpanded() {
        return content.getVisibility() == VISIBLE;
    }

    public void expandPanelView() {
        content.setVisibility(VISIBLE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPanelViewExpanded();
            }
        });
    }

    public void collapsePanelView() {
        content.setVisibility(GONE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onPanelViewCollapsed();
            }
        });
    }
}
