// Stand-in for the Kidoz SDK's HANDLE_POSITION (not served): where a PanelView's handle sits, if any.
package com.kidoz.sdk.api.ui_views.panel_view;

public enum HANDLE_POSITION { START, CENTER, END, NONE }
