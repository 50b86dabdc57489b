/*
 * Declares three boolean-returning initialization hooks, one taking the Application.
 */
package com.wellebex.gmubase.Interface;

import android.app.Application;

public interface InitializerListener {
    boolean initOnApplicationCreate(Application application);

    boolean initAfterPrivacy();

    boolean initAfterAssetsCopy();
}
