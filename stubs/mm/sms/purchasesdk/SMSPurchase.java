// Stand-in for China Mobile's MM SMS purchase SDK (mm.sms.purchasesdk.SMSPurchase), which cannot
// be had. No payment is ever made: every order is answered unpaid, unless a test has called
// answerPaid(true). Answers are posted to the main looper, like the real SDK's callbacks.
package mm.sms.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.HashMap;

public final class SMSPurchase {
    /** Code passed to onInitFinish. */
    public static final int INIT_FINISHED = 0;
    /** Code of a paid order (the game treats 1001 and 1214 as success). */
    public static final int PAID = 1001;
    /** Code of an unpaid order: not a success code. */
    public static final int NOT_PAID = -1;

    private static final SMSPurchase INSTANCE = new SMSPurchase();
    private static volatile boolean answerPaid;
    private static int tradeCount;

    private SMSPurchase() {
    }

    public static SMSPurchase getInstance() {
        return INSTANCE;
    }

    /** For tests only: makes later orders answer paid (true) or unpaid (false, the default). */
    public static void answerPaid(boolean paid) {
        answerPaid = paid;
    }

    public void setAppInfo(String appId, String appKey) {
    }

    public void smsInit(Context context, final OnSMSPurchaseListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onInitFinish(INIT_FINISHED);
            }
        });
    }

    public void smsOrder(Context context, String payCode, final OnSMSPurchaseListener listener) {
        final boolean paid = answerPaid;
        final HashMap<String, String> map = new HashMap<String, String>();
        if (paid) {
            map.put("Paycode", payCode);
            map.put("TradeID", "stand-in-" + (++tradeCount));
        }
        post(new Runnable() {
            public void run() {
                listener.onBillingFinish(paid ? PAID : NOT_PAID, paid ? map : null);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
