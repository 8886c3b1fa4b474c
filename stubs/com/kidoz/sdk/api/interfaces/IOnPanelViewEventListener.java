// Stand-in for the Kidoz SDK's IOnPanelViewEventListener (not served): what a PanelView reports.
package com.kidoz.sdk.api.interfaces;

public interface IOnPanelViewEventListener {
    void onPanelViewCollapsed();

    void onPanelViewExpanded();

    void onPanelReady();
}
