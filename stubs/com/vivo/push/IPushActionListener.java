/*
 * Stand-in for com.vivo.push.IPushActionListener (vivo's push SDK is not served by any registry):
 * state 0 is success.
 */
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
