/*
 * Callbacks for one ad: a click, an error and a finished load.
 */
package com.galvotor.proguard;

import com.galvotor.CarpError;

public interface AdEventListener {
    void onClicked();

    void onError(CarpError error);

    void onLoaded();
}
