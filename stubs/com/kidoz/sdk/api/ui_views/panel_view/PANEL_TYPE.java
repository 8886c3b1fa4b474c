// Stand-in for the Kidoz SDK's PANEL_TYPE (not served): the edge a PanelView sits on.
package com.kidoz.sdk.api.ui_views.panel_view;

public enum PANEL_TYPE { TOP, BOTTOM }
