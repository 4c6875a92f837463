/*
 * Callback by which an offer screen asks its host to navigate, passing arguments.
 */
package com.cynovia.engine.offerbank.ui.activity;

import android.os.Bundle;

public interface OfferNavigationListener {
    void onNavigationEvent(NavigationEvent event, Bundle args);

    enum NavigationEvent {
        ON_NEXT_SELECTED
    }
}
