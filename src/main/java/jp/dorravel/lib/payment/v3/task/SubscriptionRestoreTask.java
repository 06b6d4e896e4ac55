package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

/**
 * Restore at launch: the before-payment check list of SubscriptionTask alone. Owned subscriptions
 * are checked with the server (checkPurchaseStatus) one after another; no purchase is made. With
 * nothing owned the task succeeds at once.
 */
public class SubscriptionRestoreTask extends SubscriptionTask {

    public SubscriptionRestoreTask(Activity activity, String base64_encode_publickey) {
        super(activity, base64_encode_publickey);
    }

    /**
     * A restore has no item to buy, so there is no type or sku to check.
     */
    @Override
    protected boolean checkPaymentParameter() {
        return true;
    }

    @Override
    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        finishOnSuccess(PaymentTaskResult.success());
    }
}
