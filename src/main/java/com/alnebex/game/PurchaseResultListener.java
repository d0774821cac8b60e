/*
 * Listener for the SMS purchase SDK that maps a billing result to a game action: codes 1001 and
 * 1214 grant the reward through GameContext.input, and any other code calls onPurchaseDone
 * instead. Initialisation results are ignored.
 */
package com.alnebex.game;

import java.io.FileNotFoundException;
import java.util.HashMap;

import mm.sms.purchasesdk.OnSMSPurchaseListener;

final class PurchaseResultListener implements OnSMSPurchaseListener
{
    final GMIDlet game;

    PurchaseResultListener(final GMIDlet gmiDlet) {
        this.game = gmiDlet;
    }

    public final void onBillingFinish(int code, final HashMap map) {
        String result = "订购结果：订购成功";
        if (code != 1001 && code != 1214) {
            GameContext.input.onPurchaseDone();
        } else {
            try {
                // A FileNotFoundException from granting is printed and swallowed, so the callback
                // still returns normally.
                GameContext.input.grantReward();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            // The result map is read only on the reward path, and a null map is skipped.
            if (map != null) {
                final String payCode = (String) map.get("Paycode");
                if (payCode != null && payCode.trim().length() != 0) {
                    result = String.valueOf(result) + ",Paycode:" + payCode;
                }
                final String tradeId = (String) map.get("TradeID");
                if (tradeId != null && tradeId.trim().length() != 0) {
                    result = String.valueOf(result) + ",tradeid:" + tradeId;
                }
            }
        }
    }

    public final void onInitFinish(final int code) {
    }
}
