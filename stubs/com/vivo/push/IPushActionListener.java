// Stand-in for the vivo push SDK's IPushActionListener: the state code of a client call (0 = done).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
