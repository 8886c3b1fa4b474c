// Stand-in for the SFBX consent SDK's OnPresentNoticeListener (not served): hears how a shown notice ended.
package com.sfbx.appconsentv3.ui.listener;

public interface OnPresentNoticeListener {
    void presentConsentError(Throwable e);

    void presentConsentGiven();
}
