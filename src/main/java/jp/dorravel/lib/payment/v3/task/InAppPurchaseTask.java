/*
 * Each step starts an asynchronous helper call, and its callback calls the next step, so control
 * moves from callback to callback rather than down one method. The IabHelper built in start() is
 * shared by all steps and released by the finish methods. Owned purchases pass through
 * getInventoryFilter, and the same filter decides in step4 whether the new purchase is consumed.
 * Subclasses change the chain by overriding the step hooks, as ConsumeRestoreTask does with
 * onStep1CheckListFinished.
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

/**
 * Runs an in-app (single item) purchase as a chain of asynchronous steps. Owned consumables are
 * checked with the server and consumed before payment (step1), the purchase flow runs (step2), the
 * new purchase is checked with the server (step3) and consumed when it is a consumable (step4).
 * Every path ends in finishOnSuccess, finishOnCancel or finishOnError.
 */
public class InAppPurchaseTask extends PurchaseStatusApiTask {

    public InAppPurchaseTask(Activity activity, String base64_encode_publickey) {
        super(activity, base64_encode_publickey);
    }

    @Override
    protected boolean checkTaskParameter() {
        // The && short-circuits, so the item check runs only once the base check (activity not
        // null) has passed; a false from either makes start() end with a task error before billing
        // setup.
        return super.checkTaskParameter() && checkPaymentParameter();
    }

    protected boolean checkPaymentParameter() {
        boolean ret = false;

        // Only inapp is accepted, because every later step treats the item as a single-item
        // purchase and the consume filter matches only inapp.
        if (getType() != PurchaseType.inapp) {
            // 購入タイプが単体課金じゃない
            PurchaseLog.logd("[inapp_purchase_task] The purchase type must be inapp.");
        } else if (getSku() == null) {
            // sku が null
            PurchaseLog.logd("[inapp_purchase_task] sku must not be null.");
        } else {
            ret = true;
        }

        return ret;
    }

    @Override
    protected void onStartStepAction() {
        // Called from PaymentTask.start() only after billing setup succeeded, so the helper is
        // ready here.
        step1CheckList();
    }

    /*=================================================================================================
     * step1 : owned consumables are checked and consumed
     =================================================================================================*/
    public void step1CheckList() {
        logStepMessage("[step1] check list start");
        // The callback hands the result to onStepXCheckListFinished tagged before_payment, so the
        // shared handler knows which check finished.
        getIabHelper().queryInventoryAsync(
                false,
                null,
                new IabListener.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                        onStepXCheckListFinished(CheckPosition.before_payment, result, inventory);
                    }
                }
        );
    }

    protected void onStepXCheckListFinished(CheckPosition position, IabResult result, Inventory inventory) {
        logStepMessage("[stepX][%s] check list end", position);

        // A failed query ends the task with the billing code wrapped, before the inventory is
        // read; the listener contract allows a null inventory on failure.
        if (result.isFailure()) {
            // 取得エラー
            finishOnError(PaymentTaskResult.create(result));
        } else {
            // A null inventory becomes a null list, which stepYPurchaseStatusCheck treats the same
            // as an empty one.
            List<PurchaseData> list = (inventory != null) ? inventory.getFilteredPurchases(getInventoryFilter()) : null;
            stepYPurchaseStatusCheck(list);
        }
    }

    /**
     * 所持している消費型アイテムを一件ずつ順番に確認して消費する。
     * Each item is checked with checkPurchaseStatus and then consumed; the next item is checked
     * only after the consume ends. The first failure ends the task.
     */
    protected void stepYPurchaseStatusCheck(final List<PurchaseData> list) {
        logStepMessage("[stepY] purchase status check start");

        // With nothing to consume the step1 ending is called at once, so a first purchase goes
        // straight to step2.
        if (list == null || list.isEmpty()) {
            PurchaseLog.logd("[purchase][stepY] no consumable list found.");
            onStep1CheckListFinished();
            return;
        }

        // One callback object serves every item of the list: it records the state, then consumes
        // only on server success, passing along the listener it was given so the consume result
        // reaches the counting listener below.
        final PurchaseStatusCallback purchaseStatusCallback = new PurchaseStatusCallback() {
            @Override
            public void onResult(PaymentTaskResult result, PurchaseData data, IabListener.OnConsumeFinishedListener consume_listener) {
                // The state is logged before the branch, so a rejected purchase is also kept in
                // the payment state log.
                logState(data);
                if (result.isSuccess()) {
                    PurchaseLog.logd("[purchase][stepY] PurchaseStatus onSuccess, consume %s", data.getSku());
                    // consume_listener is the listener handed to checkPurchaseStatus, which here
                    // is the counting listener, so the chain continues from its callback.
                    getIabHelper().consumeAsync(data, consume_listener);
                } else {
                    PurchaseLog.logd("[purchase][stepY] PurchaseStatus onFalse");
                    finishOnError(result);
                }
            }
        };
        // Holds the position in the list across callbacks; because it passes itself as the next
        // consume listener, the same count field is used for every item.
        IabListener.OnConsumeFinishedListener consumeFinishedListener = new IabListener.OnConsumeFinishedListener() {

            // Counts consumed items, so it is both the number done and the index of the next item
            // to check.
            private int count = 0;

            @Override
            public void onConsumeFinished(PurchaseData purchase, IabResult result) {
                if (result.isFailure()) {
                    // 消費失敗
                    finishOnError(PaymentTaskResult.create(result));
                    return;
                }
                // Example with three items: after the first consume count is 1, so item 1 is
                // checked; after the third consume count is 3, which equals the size, and step1
                // ends.
                count++;
                if (count >= list.size()) {
                    // 最後まで終わった
                    onStep1CheckListFinished();
                } else {
                    // 続き
                    checkPurchaseStatus(list.get(count), purchaseStatusCallback, this);
                }
            }
        };
        // Only the first item is started here; every later item is started from the consume
        // callback, so no two checks or consumes run at once.
        checkPurchaseStatus(list.get(0), purchaseStatusCallback, consumeFinishedListener);
    }

    protected void onStep1CheckListFinished() {
        logStepMessage("[step1] check list end");
        // Uses the item from setPurchaseItem; the payload comes from getDeveloperPayload, which is
        // empty unless a subclass overrides it.
        step2StartPayment(getType(), getSku(), getDeveloperPayload());
    }


    /*=================================================================================================
     * step2 : start payment
     =================================================================================================*/
    protected void step2StartPayment(PurchaseType type, String sku, String developer_payload) {
        logStepMessage("[step2] start payment start");
        IabListener.OnIabPurchaseFinishedListener listener = new IabListener.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, PurchaseData purchase) {
                onStep2StartPaymentFinished(result, purchase);
            }
        };
        // The request code must also reach the helper through the activity's onActivityResult, or
        // this listener is never called.
        getIabHelper().launchPurchaseFlow(getActivity(), sku, type.toString(), getRequestCode(), listener, developer_payload);
    }

    /**
     * Reached with a success only for a purchase whose signature was verified.
     */
    protected void onStep2StartPaymentFinished(IabResult result, PurchaseData purchase) {
        logStepMessage("[step2] start payment end");

        // Order matters: isAlreadyOwned and isCancel are failures too, so success is tested first
        // and the two special cases before the general error branch.
        if (result.isSuccess()) {
            PurchaseLog.logd("[purchase][step2] payment success");
            step3PurchaseStatusCheck(purchase);
        } else if (result.isAlreadyOwned()) {
            // すでに所有している (消費しないアイテム)
            PurchaseLog.logd("[purchase][step2] payment already owned");
            // Already owned is reported as a cancel, not an error, so the caller gets no new
            // purchase and no failure.
            finishOnCancel(PaymentTaskResult.create(result));
        } else if (result.isCancel()) {
            PurchaseLog.logd("[purchase][step2] payment cancel");
            finishOnCancel(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[purchase][step2] payment failure");
            finishOnError(PaymentTaskResult.create(result));
        }
    }

    /*=================================================================================================
     * step3 : purchase status check
     =================================================================================================*/
    protected void step3PurchaseStatusCheck(PurchaseData purchase) {
        logStepMessage("[step3] purchase status check start");
        // The consume listener argument is null because step4 sets up its own consume after the
        // callback; nothing is consumed when the server check fails.
        checkPurchaseStatus(purchase, new PurchaseStatusCallback() {
            @Override
            public void onResult(PaymentTaskResult result, PurchaseData data, IabListener.OnConsumeFinishedListener consume_listener) {
                logStepMessage("[step3] purchase status check end");
                logState(data);
                if (result.isSuccess()) {
                    step4Consume(data);
                } else {
                    finishOnError(result);
                }
            }
        }, null);
    }

    /*=================================================================================================
     * step4 : consume
     =================================================================================================*/
    protected void step4Consume(PurchaseData purchase) {
        logStepMessage("[step4] consume start");
        // A purchase that does not match the filter (not inapp, or null) is treated as
        // non-consumable, and the task succeeds without a consume.
        if (!getInventoryFilter().isMatch(purchase)) {
            // 消費しないアイテム
            PurchaseLog.logd("[purchase] congratulations all flow passed successfully!!");
            finishOnSuccess(PaymentTaskResult.success());
            return;
        }
        // The purchase passed into the callback is ignored; only the result decides the end.
        getIabHelper().consumeAsync(purchase, new IabListener.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(PurchaseData purchase, IabResult result) {
                onStep4ConsumeFinished(result);
            }
        });
    }

    /**
     * A failed consume ends the task with an error even though the payment and server check
     * passed.
     */
    protected void onStep4ConsumeFinished(IabResult result) {
        logStepMessage("[step4] consume end");
        if (result.isFailure()) {
            finishOnError(PaymentTaskResult.create(result));
        } else {
            PurchaseLog.logd("[purchase] congratulations all flow passed successfully!!");
            finishOnSuccess(PaymentTaskResult.success());
        }
    }


    /**
     * The consumables: in-app items. Null entries are excluded.
     */
    @Override
    protected Inventory.InventoryFilter getInventoryFilter() {
        return new Inventory.InventoryFilter() {
            @Override
            public boolean isMatch(PurchaseData data) {
                // Compares the stored item type string with the enum name, so only purchases
                // created with the type "inapp" are consumables; a null entry never matches.
                return (data != null) ? PurchaseType.inapp.toString().equals(data.getItemType()) : false;
            }
        };
    }
}
