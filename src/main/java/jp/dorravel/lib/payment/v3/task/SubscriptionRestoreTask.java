/*
 * Runs only the step-1 check list of the subscription flow and then ends the task with success,
 * needing no purchase parameters.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

/**
 * Restore at launch: the before-payment check list of SubscriptionTask alone; no purchase is made.
 * It runs on MainActivity, which has no purchase status API: the first owned subscription goes to the
 * purchase log (PaymentState) and its check ends the task as an error ("no purchase status api."),
 * so nothing is confirmed. With nothing owned the task succeeds at once.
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
