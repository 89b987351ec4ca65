/*
 * Stand-in for Pikkel's PikkelDelegate (com.github.yamamotoj:pikkel, not served by any registry
 * here): keeps the state bundle. Restoring merges a bundle into it (a key found again takes the new
 * value, so restoring twice is harmless); saving copies it into the outgoing bundle, whose own
 * entries, written just now by the caller or the framework, win over older ones.
 */
package com.github.yamamotoj.pikkel;

import android.os.Bundle;

public class PikkelDelegate implements Pikkel {
    private final Bundle bundle = new Bundle();

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        if (outState != null) {
            Bundle state = new Bundle(bundle);
            state.putAll(outState);
            outState.putAll(state);
        }
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
    }
}
