// Stand-in for the MSA SDK's MdidSdk: no id provider exists here, so it reports "not supported" at once.
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdk {

    /** Result code: the device offers no advertising ids. */
    public static final int INIT_ERROR_DEVICE_NOSUPPORT = 1008612;

    public int InitSdk(Context context, IIdentifierListener listener) {
        if (listener != null) listener.OnSupport(false, null);
        return INIT_ERROR_DEVICE_NOSUPPORT;
    }
}
