/*
 * Requests the device's OAID, VAID and AAID through MdidSdkHelper and reports them once to an
 * AppIdsUpdater. getDeviceIds clears the delivered flag, starts the SDK with this object as
 * listener, and for some result codes posts a delayed handler message that reports failure if no
 * answer has been delivered by then. OnSupport, the SDK's answer, and the handler both go through
 * the synchronized callBack, which uses isCallBack so the listener sees only the first result.
 * Each new getDeviceIds call clears the flag, so it can report once again.
 */
package com.tallario.libpush.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bun.miitmdid.core.IIdentifierListener;
import com.bun.miitmdid.core.MdidSdk;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.supplier.IdSupplier;

public class MiitHelper implements IIdentifierListener {

    private String TAG = "MiitHelper>>";

    private AppIdsUpdater _listener;

    /**
     * Set on the first delivery, after which callBack does nothing until getDeviceIds clears it.
     */
    private boolean isCallBack = false;

    private final int TAG_CALL_BACK_DELAYED = 1;
    private final int TAG_TIME_OUT = 2;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the helper must
     * be created on a thread that has one, such as the main thread; both message kinds report
     * failure.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAG_CALL_BACK_DELAYED:
                    callBack(false, null, null, null);
                    break;
                case TAG_TIME_OUT:
                    callBack(false, null, null, null);
                    break;
            }
        }
    };


    /**
     * A callback from the caller that receive the success or failure of the
     * call, and all the three IDs supported: OAID, AAID, VAID.
     */
    public interface AppIdsUpdater {
        /**
         * Arguments arrive in the order oaid, vaid, aaid, as callBack passes them.
         */
        void OnIdsAvalid(boolean support, String oaid, String vaid, String aaid);
    }

    public MiitHelper(AppIdsUpdater _listener) {
        this._listener = _listener;
    }

    /**
     * *
     * Get all the device IDs supported.
     */
    public void getDeviceIds(Context cxt) {
        isCallBack = false;
        int errCode = CallFromReflect(cxt);

        // SDK init result codes: some deliver no callback, so a fallback is scheduled
        switch (errCode) {
            // 1008612 and 1008615 get a 3-second fallback, 1008614 a 5-second one, and 1008613 and
            // 1008611 none; any other code schedules nothing and relies entirely on OnSupport.
            case 1008612:
                handler.sendEmptyMessageDelayed(TAG_CALL_BACK_DELAYED, 3000);
                break;
            case 1008613:
            case 1008611:
                break;
            case 1008614:
                handler.sendEmptyMessageDelayed(TAG_TIME_OUT, 5000);
                break;
            case 1008615:
                handler.sendEmptyMessageDelayed(TAG_CALL_BACK_DELAYED, 3000);
                break;
        }
    }

    /**
     * Initializes the SDK through MdidSdkHelper.
     */
    private int CallFromReflect(Context cxt) {
        // The result code comes back at once; the IDs arrive later through OnSupport on this
        // object.
        return MdidSdkHelper.InitSdk(cxt, true, this);
    }

    /**
     * In a direct way.
     */
    private int DirectCall(Context cxt) {
        MdidSdk sdk = new MdidSdk();
        int errRet = sdk.InitSdk(cxt, this);
        return errRet;
    }

    /**
     * With no listener nothing is delivered and isCallBack stays false.
     */
    private synchronized void callBack(boolean success, String oaId, String vaId, String aaId) {
        if (_listener != null) {
            if (!isCallBack) {
                isCallBack = true;
                _listener.OnIdsAvalid(success, oaId, vaId, aaId);
            }
        }
    }

    /**
     * Implementation for callback from SDK when this completed.
     */
    @Override
    public void OnSupport(boolean isSupport, IdSupplier _supplier) {
        // A null supplier is reported as failure with all IDs null.
        if (_supplier == null) {
            if (!isCallBack) {
                if (_listener != null) {
                    callBack(false, null, null, null);
                }
            }
            return;
        }

        String oaId = _supplier.getOAID();
        String vaId = _supplier.getVAID();
        String aaId = _supplier.getAAID();

        // All three IDs are read before shutDown, and the supplier is not used afterwards.
        _supplier.shutDown();

        if (_listener != null) {
            // isSupport is passed as the success flag even when some IDs are null.
            callBack(isSupport, oaId, vaId, aaId);
        }
    }
}
