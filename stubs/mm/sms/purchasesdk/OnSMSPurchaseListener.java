// Stand-in for the listener interface of China Mobile's MM SMS purchase SDK
// (mm.sms.purchasesdk.OnSMSPurchaseListener), which cannot be had.
package mm.sms.purchasesdk;

import java.util.HashMap;

public interface OnSMSPurchaseListener {
    void onBillingFinish(int code, HashMap map);

    void onInitFinish(int code);
}
