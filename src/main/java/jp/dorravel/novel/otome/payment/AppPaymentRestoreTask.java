/*
 * Restores earlier purchases in two chained stages. A ConsumeRestoreTask runs first, and any of
 * its three outcomes (success, cancel or error) starts a SubscriptionRestoreTask. Every outcome of
 * that second task leads to end(). Both tasks take the same public key from PaymentSettings.
 * Control passes through listener callbacks, so run() returns as soon as the first task has been
 * started.
 */
package jp.dorravel.novel.otome.payment;

import android.app.Activity;

import jp.dorravel.framework.maidengine.util.AppLog;
import jp.dorravel.lib.payment.v3.task.ConsumeRestoreTask;
import jp.dorravel.lib.payment.v3.task.PaymentTask;
import jp.dorravel.lib.payment.v3.task.PaymentTaskResult;
import jp.dorravel.lib.payment.v3.task.SubscriptionRestoreTask;

public class AppPaymentRestoreTask {

    public AppPaymentRestoreTask() { }

    public void run(final Activity activity) {
        AppLog.logd("[app_payment_restore_task] preparePurchase");

        // The subscription task is built and wired before the consume task because the consume
        // listener must capture it; it is not started here.
        final SubscriptionRestoreTask subsTask = new SubscriptionRestoreTask(activity, PaymentSettings.getBase64PublicKey(activity.getApplicationContext()));
        subsTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {

            @Override
            public void onSuccess(PaymentTaskResult result) {
                AppLog.logd("[app_payment_restore_task] subscription restore success.");
                end();
            }

            @Override
            public void onCancel(PaymentTaskResult result) {
                AppLog.loge("[app_payment_restore_task] subscription restore canceled.");
                end();
            }

            @Override
            public void onError(PaymentTaskResult result) {
                AppLog.loge("[app_payment_restore_task] subscription restore failure.");
                end();
            }
        });

        final ConsumeRestoreTask consumeTask = new ConsumeRestoreTask(activity, PaymentSettings.getBase64PublicKey(activity.getApplicationContext()));
        consumeTask.setOnPurchaseFinishedListener(new PaymentTask.OnPurchaseFinishListener() {

            @Override
            public void onSuccess(PaymentTaskResult result) {
                AppLog.logd("[app_payment_restore_task] consume restore success.");
                // Subscription restore starts on every consume outcome, so a cancelled or failed
                // consume restore never stops it from running.
                subsTask.start();
            }

            @Override
            public void onCancel(PaymentTaskResult result) {
                AppLog.loge("[app_payment_restore_task] consume restore canceled.");
                subsTask.start();
            }

            @Override
            public void onError(PaymentTaskResult result) {
                AppLog.loge("[app_payment_restore_task] consume restore failure.");
                subsTask.start();
            }
        });

        // Only the consume task is started here; starting both would run the two stages at the
        // same time instead of one after the other.
        consumeTask.start();
    }

    /**
     * Only logs; every subscription outcome ends here, so it is the single point that sees the
     * whole chain finish.
     */
    public void end() {
        AppLog.logd("[app_payment_restore_task] end");
    }
}
