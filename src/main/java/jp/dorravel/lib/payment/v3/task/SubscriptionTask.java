/*
 * Runs a subscription purchase as a chain of asynchronous steps, each started from the callback of
 * the one before: check the owned subscriptions, launch the purchase flow, then check the owned
 * subscriptions again. The checks query the inventory, keep only subscription purchases and pass
 * each one, one at a time, to checkPurchaseStatus. The CheckPosition carried through the check
 * decides whether finishing it leads into payment or into success. A failed query, status check or
 * payment ends the task through finishOnError, while a cancelled or already-owned purchase ends it
 * through finishOnCancel.
 */
package jp.dorravel.lib.payment.v3.task;

import android.app.Activity;

import java.util.List;

import jp.dorravel.lib.payment.common.PurchaseLog;
import jp.dorravel.lib.payment.v3.IabListener;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.PurchaseType;

public class SubscriptionTask extends PurchaseStatusApiTask {
    /**
     * Returned by getPurchaseActivity, which supplies the activity that launches the purchase
     * flow.
     */
    private Activity mActivity;

    public SubscriptionTask(Activity activity, String base64_encode_publickey) {
        super(activity, base64_encode_publickey);
        mActivity = activity;
    }

    @Override
    protected boolean checkTaskParameter() {
        // Short-circuit: the payment parameters are only checked once the inherited checks pass.
        return super.checkTaskParameter() && checkPaymentParameter();
    }

    protected boolean checkPaymentParameter() {
        boolean ret = false;

        // Checks run in order (type, sku, activity), and only the first one that fails is logged;
        // ret stays false unless all three pass.
        if (getType() != PurchaseType.subs) {
            // 購入タイプが定期購入じゃない
            PurchaseLog.logd("[subscription_task] The purchase type must be subs.");
        } else if (getSku() == null) {
            // sku が null
            PurchaseLog.logd("[subscription_task] sku must not be null.");
        } else if (getPurchaseActivity() == null) {
            // activity が null
            PurchaseLog.logd("[subscription_task] activity must not be null.");
        } else {
            ret = true;
        }

        return ret;
    }

    @Override
    protected void onStartStepAction() {
        // Entry point of the chain, so the owned subscriptions are always checked before any
        // payment starts.
        step1CheckList();
    }

    /*=================================================================================================
     * step1 : common check list start
     =================================================================================================*/
    public void step1CheckList() {
        logStepMessage("[step1] check list start");
        // before_payment makes the end of the check continue into step 2 through
        // onStepYPurchaseStatusCheckFinished.
        stepXCheckList(CheckPosition.before_payment);
    }

    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        step2StartPayment(getType(), getSku(), getDeveloperPayload());
    }


    /*=================================================================================================
     * step2 : start payment
     =================================================================================================*/
    protected void step2StartPayment(PurchaseType type, String sku, String developer_payload) {
        logStepMessage("[step2] start payment start");
        Activity activity = getPurchaseActivity();
        int requestCode = getRequestCode();
        // Bridges the helper's asynchronous purchase result back into this task's step chain.
        IabListener.OnIabPurchaseFinishedListener listener = new IabListener.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, PurchaseData purchase) {
                onStep2StartPaymentFinished(result, purchase);
            }
        };
        // The purchase flow is launched with the request code from getRequestCode, and its result
        // arrives later through the listener.
        getIabHelper().launchPurchaseFlow(activity, sku, type.toString(), requestCode, listener, developer_payload);
    }

    protected void onStep2StartPaymentFinished(IabResult result, PurchaseData purchase) {
        logStepMessage("[step2] start payment end");

        // An already-owned subscription is reported as a cancel, not an error, and only results
        // matching none of the three cases count as failures.
        if (result.isSuccess()) {
            // 正常動作
            PurchaseLog.logd("[purchase][step2] payment success");
            // Success does not finish the task yet; the owned purchases are checked again first.
            step3CheckList();
        } else if (result.isAlreadyOwned()) {
            // すでに所有している
            PurchaseLog.logd("[purchase][step2] payment already owned");
            finishOnCancel(PaymentTaskResult.create(result));
        } else if (result.isCancel()) {
            // 購入キャンセル
            PurchaseLog.logd("[purchase][step2] payment cancel");
            finishOnCancel(PaymentTaskResult.create(result));
        } else {
            // 購入失敗
            PurchaseLog.logd("[purchase][step2] payment failure");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    /*=================================================================================================
     * step3 : common check list start
     =================================================================================================*/
    public void step3CheckList() {
        logStepMessage("[step3] check list start");
        stepXCheckList(CheckPosition.after_payment);
    }

    protected void onStep3CheckListFinished() {
        logStepMessage("[step3] check list end");
        PurchaseLog.logd("[purchase] congratulations all flow passed successfully!!");
        // Reached only when the purchase and both checks have passed.
        finishOnSuccess(PaymentTaskResult.success());
    }


    /*=================================================================================================
     * stepX : common check list start
     =================================================================================================*/
    public void stepXCheckList(final CheckPosition position) {
        logStepMessage("[stepX][%s] check list start", position.toString());
        // The callback captures position, so both the pre- and post-payment checks share this code
        // and still continue to the right step.
        getIabHelper().queryInventoryAsync(
                true,
                null,
                new IabListener.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result,
                                                         final Inventory inventory) {
                        onStepXCheckListFinished(position, result, inventory);
                    }
                }
        );
    }

    protected void onStepXCheckListFinished(CheckPosition position, IabResult result, final Inventory inventory) {
        logStepMessage("[stepX][%s] check list end", position);

        final List<PurchaseData> list;

        // A failed inventory query ends the task here, so step Y never runs.
        if (result.isFailure()) {
            // 取得エラー
            finishOnError(PaymentTaskResult.create(result));
        } else {
            // step Y に進む
            if (inventory != null) {
                PurchaseLog.logd("[purchase][stepX] inventory is not null");
                // getInventoryFilter keeps only purchases whose item type is subs.
                list = inventory.getFilteredPurchases(getInventoryFilter());
            } else {
                // A null inventory is treated like an empty list, so step Y finishes at once.
                list = null;
            }
            stepYPurchaseStatusCheck(position, list);
        }
    }

    /**
     * 定期購入を一件ずつ順番に checkPurchaseStatus で確認する
     */
    protected void stepYPurchaseStatusCheck(final CheckPosition position, final List<PurchaseData> list) {
        logStepMessage("[stepY][%s] purchase status check start", position.toString());

        // Nothing to check: the position's next step runs straight away.
        if (list == null || list.isEmpty()) {
            PurchaseLog.logd("[purchase][stepY][%s] no subscription list found.", position.toString());
            onStepYPurchaseStatusCheckFinished(position);
        } else {
            final PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {

                // Index of the purchase being checked. With three purchases, each success raises
                // it (1, 2, 3), and at 3 >= 3 the check ends; until then the same callback is
                // reused for list.get(count).
                private int count = 0;

                @Override
                public void onResult(final PaymentTaskResult result, PurchaseData data, IabListener.OnConsumeFinishedListener consume_listener) {
                    logState(data);
                    if (result.isSuccess()) {
                        // 成功
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onSuccess %d", position.toString(), count);
                        count++;
                        if (count >= list.size()) {
                            // 最後まで終わった
                            onStepYPurchaseStatusCheckFinished(position);
                        } else {
                            // 続き
                            checkPurchaseStatus(list.get(count), this, null); // 再帰呼び出し
                        }
                    } else {
                        // 失敗
                        PurchaseLog.logd("[purchase][stepY][%s] PurchaseStatus onFalse", position.toString());
                        // The first failed status ends the whole task, and the rest of the list is
                        // not checked.
                        finishOnError(result);
                    }
                }
            };
            // Only the first purchase is started here; the callback chains the rest, so the checks
            // run one after another, never in parallel.
            checkPurchaseStatus(list.get(0), purchaseStatusCallback, null);
        }
    }

    protected void onStepYPurchaseStatusCheckFinished(CheckPosition position) {
        logStepMessage("[stepY][%s] purchase status check end", position.toString());

        // Routes back to the step that started this check: before_payment goes to payment,
        // after_payment goes to success.
        if (position == CheckPosition.before_payment) {
            onStep1CheckListFinished();
        } else if (position == CheckPosition.after_payment) {
            onStep3CheckListFinished();
        } else {
            PurchaseLog.loge("[purchase][stepY][%s] purchase status check callback position is illegal.", position.toString());
            finishOnError(PaymentTaskResult.taskError("program logic error."));
        }
    }


    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return new Inventory.InventoryFilter() {
            @Override
            public boolean isMatch(PurchaseData data) {
                // A null entry never matches; otherwise the item type must equal the subs name
                // exactly.
                return (data != null) ? PurchaseType.subs.toString().equals(data.getItemType()) : false;
            }
        };
    }


    protected Activity getPurchaseActivity() {
        return mActivity;
    }

}
