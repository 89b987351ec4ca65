/*
 * Stand-in for Pikkel's Pikkel interface (com.github.yamamotoj:pikkel, not served by any registry
 * here): the state bundle of an activity or fragment, under the names the app calls.
 */
package com.github.yamamotoj.pikkel;

import android.os.Bundle;

public interface Pikkel {
    /* The state restored so far (saved state and, for fragments, their arguments). */
    Bundle getBundle();

    void saveInstanceState(Bundle outState);

    void restoreInstanceState(Bundle savedInstanceState);
}
