// Stand-in for the Vungle SDK's VungleInitListener (not served): the outcome of init.
package com.vungle.publisher;

public interface VungleInitListener {
    void onSuccess();

    void onFailure(Throwable e);
}
