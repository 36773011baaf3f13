// Stand-in for the MSA SDK's MdidSdkHelper: initialises the id SDK (see MdidSdk: reports "not supported").
package com.bun.miitmdid.core;

import android.content.Context;

public class MdidSdkHelper {
    public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
        return new MdidSdk().InitSdk(context, listener);
    }
}
