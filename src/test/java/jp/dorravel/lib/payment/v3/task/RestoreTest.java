/*
 * Checks the restore of owned items that MainActivity runs at launch, which reports through log
 * lines that launchAndRestore waits for. Each test sets what Play owns through BillingService, or
 * installs no billing at all. It then launches and checks the logged outcome of both restores,
 * GameServer's posts, what stays owned and the PaymentStateModel log. The last test drives the
 * restore tasks' check-list step by hand with an already verified inventory and collects every
 * listener outcome as a string.
 */
package jp.dorravel.lib.payment.v3.task;

import static jp.dorravel.lib.payment.v3.task.PurchaseFlowTest.SKU;
import static jp.dorravel.lib.payment.v3.task.PurchaseFlowTest.SUB;
import static jp.dorravel.lib.payment.v3.task.PurchaseFlowTest.purchaseJson;
import static jp.dorravel.novel.otome.AppHost.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PlayStore;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.novel.otome.AppHost;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.BillingService;
import stubs.GameServer;

/**
 * Job 16: the purchase restore at launch, consumables (ConsumeRestoreTask) then subscriptions
 * (SubscriptionRestoreTask), as MainActivity runs it through AppPaymentRestoreTask.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    /**
     * Built with PurchaseFlowTest's helper, so the order ids order-c and order-s identify the rows
     * in the payment log.
     */
    private static final String CONSUMABLE = purchaseJson("order-c", SKU, "token-c");
    private static final String SUBSCRIPTION = purchaseJson("order-s", SUB, "token-s");

    private GameServer mServer;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test, stopped in tearDown.
        mServer = GameServer.start();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private static MainActivity launchAndRestore() throws Exception {
        // The launch itself starts the restore; the log line awaited below marks its end, after
        // which both restores' outcome lines can be checked with logged.
        MainActivity main = AppHost.launch().get();
        assertTrue(AppHost.idleUntil(() -> logged("restore check finished")));
        return main;
    }

    private static int owned(BillingService billing, String type) {
        // Counts what BillingService still holds for an item type; the 3 passed to getPurchases is
        // the billing API version.
        return billing.getPurchases(3, "", type, null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size();
    }

    @Test
    public void withNothingOwnedBothRestoresSucceed() throws Exception {
        // Play is installed with nothing owned, so both restores succeed and nothing is posted.
        PlayStore.install(AppHost.app());
        launchAndRestore();

        assertTrue(logged("consume restore success."));
        assertTrue(logged("subscription restore success."));
        assertTrue(mServer.posts().isEmpty());
    }

    @Test
    public void withoutPlayBillingBothRestoresEndAsErrors() throws Exception {
        // With no PlayStore.install, billing is unavailable and both restores log failure.
        launchAndRestore();

        assertTrue(logged("consume restore failure."));
        assertTrue(logged("subscription restore failure."));
    }

    @Test
    public void ownedItemsWhoseSignatureFailsAreNotRestored() throws Exception {
        BillingService billing = PlayStore.install(AppHost.app());
        // "sig" fails verification, so neither item reaches the server or the log, and the
        // consumable stays owned.
        billing.addOwned("inapp", CONSUMABLE, "sig").addOwned("subs", SUBSCRIPTION, "sig");
        launchAndRestore();

        assertTrue(logged("consume restore failure."));
        assertTrue(logged("subscription restore failure."));
        assertEquals(1, owned(billing, "inapp"));
        assertTrue(mServer.posts().isEmpty());
        assertTrue(new PaymentStateModel(AppHost.app()).all().isEmpty());
    }

    @Test
    public void verifiedOwnedItemsAreLoggedButNotConsumedWithoutAStatusApi() throws Exception {
        BillingService billing = PlayStore.install(AppHost.app());
        billing.addOwned("inapp", CONSUMABLE, "sig");
        MainActivity main = launchAndRestore();
        final List<String> results = new ArrayList<>();
        // Records outcomes in the order they happen, so the final list shows how each task
        // finished.
        PaymentTask.OnPurchaseFinishListener listener = new PaymentTask.OnPurchaseFinishListener() {
            @Override
            public void onSuccess(PaymentTaskResult result) {
                results.add("success");
            }

            @Override
            public void onCancel(PaymentTaskResult result) {
                results.add("cancel");
            }

            @Override
            public void onError(PaymentTaskResult result) {
                results.add("error " + result.getMessage(AppHost.app()));
            }
        };

        // the check lists after verification, on MainActivity as at launch
        Inventory inventory = new Inventory();
        inventory.addPurchase(new PurchaseData("inapp", CONSUMABLE));
        inventory.addPurchase(new PurchaseData("subs", SUBSCRIPTION));
        // Both tasks get the same inventory with one item of each type; the log ends with one row
        // per order.
        ConsumeRestoreTask consume = new ConsumeRestoreTask(main, "");
        consume.setOnPurchaseFinishedListener(listener);
        consume.onStepXCheckListFinished(CheckPosition.before_payment, new IabResult(0, "ok"), inventory);
        SubscriptionRestoreTask subs = new SubscriptionRestoreTask(main, "");
        subs.setOnPurchaseFinishedListener(listener);
        subs.onStepXCheckListFinished(CheckPosition.before_payment, new IabResult(0, "ok"), inventory);
        // Runs whatever the tasks posted to the main looper before the results are read.
        AppHost.idle();

        // Both tasks end with the "no purchase status api." error, so nothing is posted or
        // consumed, yet the log already holds each verified item, order-c first as consume ran
        // first.
        assertEquals("[error no purchase status api., error no purchase status api.]", results.toString());
        assertTrue(mServer.posts().isEmpty());
        assertEquals(1, owned(billing, "inapp"));
        List<PaymentState> log = new PaymentStateModel(AppHost.app()).all();
        assertEquals(2, log.size());
        assertEquals("order-c", log.get(0).getOrderId());
        assertEquals("order-s", log.get(1).getOrderId());
    }
}
