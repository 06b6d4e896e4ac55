/*
 * Drives purchases and subscriptions end to end: the page's native call in MainActivity starts
 * PurchaseActivity, which runs until it asks Play for the buy screen, and its result is then fed
 * back to MainActivity, whose dialog and WebView are checked. setUp starts GameServer, installs
 * BillingService with one consumable and one subscription SKU, and waits until SkuListTask has the
 * prices. Paid outcomes come from calling the PaymentTask step methods directly on the task read
 * out of BasePurchaseActivity.mTask. Assertions then look at GameServer's posts, what
 * BillingService still owns, the PaymentStateModel log and the Calls record.
 */
package jp.dorravel.lib.payment.v3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import host.PlayStore;
import jp.dorravel.lib.payment.common.BasePurchaseActivity;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.IabResult;
import jp.dorravel.lib.payment.v3.Inventory;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.novel.otome.AppHost;
import jp.dorravel.novel.otome.R;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import jp.dorravel.novel.otome.app.activity.PurchaseActivity;
import jp.dorravel.novel.otome.client.ad.FoxClient;
import stubs.BillingService;
import stubs.BuyActivity;
import stubs.Calls;
import stubs.GameServer;

/**
 * Job 14: purchase and subscribe from the page. MainActivity starts PurchaseActivity, which runs
 * as Android runs it with the billing stand-in. The stand-in's buyer never pays; what follows a
 * paid purchase is driven from the task step after the signature check.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * The consumable every purchase test buys; its listing title and price reach the analytics
     * event checked later.
     */
    static final String SKU = "jp.dorravel.otome.item.credit.6";
    /**
     * Subscription SKU; RestoreTest imports it along with SKU and purchaseJson.
     */
    static final String SUB = "jp.dorravel.otome.item.subscription.gold";

    private GameServer mServer;
    private BillingService mBilling;
    private ActivityController<MainActivity> mMain;
    /**
     * Kept from openPurchase so that returnToMain hands the result back under the intent
     * MainActivity started.
     */
    private Intent mPurchaseIntent;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        mBilling = PlayStore.install(AppHost.app());
        // The listings must exist before launch so that the page's price lookup finds SKU.
        mBilling.addSku("inapp", SKU, "6 credits", "\u00a5120").addSku("subs", SUB, "Gold", "\u00a5980");
        // Cleared before launch, so Calls.all later holds this test's launch and purchase calls
        // and nothing earlier.
        Calls.clear();
        mMain = AppHost.launch();
        // the page's prices (SkuListTask at JsObject start) are in before the purchase
        assertTrue(AppHost.idleUntil(() -> new SkuListTask(AppHost.app(), "").getSkuInfo(SKU) != null));
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next GameServer.start begins with no recorded posts or
        // requests.
        mServer.stop();
    }

    static String purchaseJson(String orderId, String sku, String token) {
        // Values are concatenated without escaping, so orderId, sku and token must hold no quotes;
        // purchaseState 0 marks a purchased item in Play's purchase data.
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"jp.dorravel.novel.otome\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"" + token + "\"}";
    }

    /** The page asks for the purchase; PurchaseActivity runs until it asks Play for its buy screen. */
    private ActivityController<PurchaseActivity> openPurchase(String nativeCall) throws Exception {
        // The request goes through the JsView, and MainActivity starts PurchaseActivity for a
        // result.
        AppHost.call(mMain.get(), nativeCall);
        ShadowActivity.IntentForResult started = shadowOf(mMain.get()).getNextStartedActivityForResult();
        // returnToMain relies on this being the purchase request code.
        assertEquals(MainActivity.REQUEST_CODE_PURCHASE, started.requestCode);
        mPurchaseIntent = started.intent;
        // Pause, build and set up, then stop: this is Android's order when one activity covers
        // another.
        mMain.pause();
        final ActivityController<PurchaseActivity> purchase = Robolectric.buildActivity(PurchaseActivity.class, mPurchaseIntent).setup();
        mMain.stop();
        // Ready once PurchaseActivity has sent its IntentSender request for the buy screen;
        // billing setup happens in the background before that.
        assertTrue(AppHost.idleUntil(() -> shadowOf(purchase.get()).getLastIntentSenderRequest() != null));
        return purchase;
    }

    /** PurchaseActivity ends; its result goes back to MainActivity, which comes to the front. */
    private ShadowActivity returnToMain(final ActivityController<PurchaseActivity> purchase) throws Exception {
        // Waits for the task to call finish; the result code and intent are read from the shadow
        // before destroy.
        assertTrue(AppHost.idleUntil(() -> purchase.get().isFinishing()));
        ShadowActivity result = shadowOf(purchase.get());
        purchase.pause().stop().destroy();
        // receiveResult matches mPurchaseIntent to the request MainActivity made, so its
        // onActivityResult gets REQUEST_CODE_PURCHASE.
        shadowOf(mMain.get()).receiveResult(mPurchaseIntent, result.getResultCode(), result.getResultIntent());
        // Restart, start and resume bring MainActivity back; idle runs what it posts, such as the
        // result dialog.
        mMain.restart().start().resume();
        AppHost.idle();
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends PaymentTask> T task(Activity activity) throws Exception {
        // Reads the private running task by reflection; the cast is unchecked, so naming the wrong
        // task type fails with ClassCastException at the caller's assignment.
        Field field = BasePurchaseActivity.class.getDeclaredField("mTask");
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    private String dialogMessage() {
        // Fails unless the most recent AlertDialog is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private void tapOk() {
        // After the click, idle lets the dialog's posted navigation run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void unpaidPurchaseEndsWithTheCancelDialog() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchase("/native/purchase?sku=" + SKU + "&return_path=/story/1/");
        // The request code PurchaseActivity used is sent back with the buy screen's result, so the
        // result reaches the request it answers.
        int requestCode = shadowOf(purchase.get()).getLastIntentSenderRequest().requestCode;

        // Play's buy screen (the stand-in) runs and the buyer backs out
        Intent buy = shadowOf(AppHost.app()).getNextStartedActivity();
        // BuyActivity sets its result during setup, and that code and intent are handed to
        // PurchaseActivity as the buy screen's answer.
        ActivityController<BuyActivity> screen = Robolectric.buildActivity(BuyActivity.class, buy).setup();
        shadowOf(purchase.get()).callOnActivityResult(requestCode, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());

        // Backing out ends in RESULT_CANCELED and the cancel dialog, with nothing posted to the
        // server.
        assertEquals(Activity.RESULT_CANCELED, returnToMain(purchase).getResultCode());
        assertEquals(AppHost.app().getString(R.string.payment_dialog_message_cancel), dialogMessage());
        assertTrue(mServer.posts().isEmpty());
    }

    @Test
    public void verifiedPurchaseIsConfirmedConsumedLoggedAndOpensTheReturnPath() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchase("/native/purchase?sku=" + SKU + "&return_path=/story/1/");
        String json = purchaseJson("order-1", SKU, "token-1");
        // the buyer paid: Play holds the item and hands back its data
        mBilling.addOwned("inapp", json, "sig");
        // The extras Play returns for a paid purchase: response code 0, the purchase JSON and its
        // signature.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
        // what PurchaseActivity.onActivityResult does after the helper (checked in the unverified
        // purchase test): Fox keeps the data
        new FoxClient(purchase.get()).savePurchaseData(paid);
        InAppPurchaseTask task = task(purchase.get());
        // Entering at step 2 with success skips the signature check, which "sig" would fail.
        task.onStep2StartPaymentFinished(new IabResult(0, "Success"), new PurchaseData("inapp", json));

        assertEquals(Activity.RESULT_OK, returnToMain(purchase).getResultCode());
        List<String> posts = mServer.posts();
        assertEquals(1, posts.size());
        // Exactly one post, to /api/purchase, with a non-empty purchase_data field.
        assertTrue(posts.get(0), posts.get(0).matches("/api/purchase purchase_data=.+"));
        // An empty owned list shows that the consume reached BillingService.
        assertTrue("consumed", mBilling.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        // The payment log keeps the order id and token taken from the JSON.
        List<PaymentState> log = new PaymentStateModel(AppHost.app()).all();
        assertEquals(1, log.size());
        assertEquals("order-1", log.get(0).getOrderId());
        assertEquals("token-1", log.get(0).getPurchaseToken());
        // The event text carries the order id, the SKU, the listing title and the listing's price
        // as 120.0, followed by 1.
        assertTrue(Calls.all().contains("AnalyticsManager.sendEvent \u30a2\u30a4\u30c6\u30e0\u8cfc\u5165 order-1 " + SKU + " 6 credits 120.0 1"));

        assertEquals(AppHost.app().getString(R.string.payment_dialog_message_success), dialogMessage());
        tapOk();
        // After OK, the WebView goes to the return_path from the native call.
        assertTrue(AppHost.jsView(mMain.get()).getUrl(), AppHost.jsView(mMain.get()).getUrl().contains("/story/1/"));
    }

    @Test
    public void verifiedSubscriptionIsConfirmedAtTheSubscribeUrl() throws Exception {
        ActivityController<PurchaseActivity> purchase = openPurchase("/native/subscribe?sku=" + SUB + "&return_path=/my/");
        Inventory owned = new Inventory();
        owned.addPurchase(new PurchaseData("subs", purchaseJson("order-s", SUB, "token-s")));
        SubscriptionTask task = task(purchase.get());
        // the check list after payment, once the owned subscriptions were verified
        task.onStepXCheckListFinished(CheckPosition.after_payment, new IabResult(0, "ok"), owned);

        assertEquals(Activity.RESULT_OK, returnToMain(purchase).getResultCode());
        // Subscriptions post to /api/subscribe rather than /api/purchase.
        assertTrue(mServer.posts().toString(), mServer.posts().get(0).startsWith("/api/subscribe purchase_data="));
        assertEquals("order-s", new PaymentStateModel(AppHost.app()).all().get(0).getOrderId());
        assertEquals(AppHost.app().getString(R.string.payment_dialog_message_success), dialogMessage());
    }

    @Test
    public void unverifiedPurchaseAndServerErrorEndWithTheFailureDialogAndErrorPage() throws Exception {
        // Play answers paid, but the signature does not verify with the app's key: an IAB error
        ActivityController<PurchaseActivity> purchase = openPurchase("/native/purchase?sku=" + SKU + "&return_path=/story/1/");
        int requestCode = shadowOf(purchase.get()).getLastIntentSenderRequest().requestCode;
        String json = purchaseJson("order-2", SKU, "token-2");
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig");
        // "sig" does not verify against the app's key, so the result carries the signature error.
        shadowOf(purchase.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
        // Fox keeps Play's purchase data whatever the check says
        assertEquals(json, FoxClient.pref(AppHost.app()).getString(FoxClient.KEY_PREF_INAPP_PURCHASE_DATA, null));

        ShadowActivity result = returnToMain(purchase);
        // Errors return RESULT_FIRST_USER with the message under the "error" key of the "bundle"
        // extra.
        assertEquals(Activity.RESULT_FIRST_USER, result.getResultCode());
        assertEquals(AppHost.app().getString(jp.dorravel.lib.payment.R.string.__lib_purchase_iabhelper_status_1003_signature),
                result.getResultIntent().getBundleExtra("bundle").getString("error"));
        assertTrue(mServer.posts().isEmpty());
        assertEquals(AppHost.app().getString(R.string.payment_dialog_message_failure), dialogMessage());
        tapOk();
        // After a failure, OK opens the error page instead of return_path.
        assertTrue(AppHost.jsView(mMain.get()).getUrl().contains(MainActivity.JSVIEW_ERROR_PATH));

        // behind the check, the server refuses the status check: the item stays unconsumed
        mServer.setPostStatus(500);
        // A second purchase in the same test, now with the server answering 500 to posts.
        purchase = openPurchase("/native/purchase?sku=" + SKU + "&return_path=/story/1/");
        mBilling.addOwned("inapp", json, "sig");
        InAppPurchaseTask task = task(purchase.get());
        // This time the signature step is skipped so that the server's status check is reached.
        task.onStep2StartPaymentFinished(new IabResult(0, "Success"), new PurchaseData("inapp", json));

        result = returnToMain(purchase);
        assertEquals(Activity.RESULT_FIRST_USER, result.getResultCode());
        // The message comes from the refused post; one post was made, and the item is still owned,
        // so no consume followed the failure.
        assertEquals("Server error.", result.getResultIntent().getBundleExtra("bundle").getString("error"));
        assertEquals(1, mServer.posts().size());
        assertFalse(mBilling.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        assertEquals(AppHost.app().getString(R.string.payment_dialog_message_failure), dialogMessage());
    }

    @Test
    public void ownedConsumablesAreConfirmedAndConsumedBeforeTheBuyScreen() throws Exception {
        final ActivityController<PurchaseActivity> purchase = openPurchase("/native/purchase?sku=" + SKU + "&return_path=/story/1/");
        // Kept so that a second buy-screen request can be detected by identity.
        final ShadowActivity.IntentSenderRequest first = shadowOf(purchase.get()).getLastIntentSenderRequest();
        String consumable = purchaseJson("order-3", "jp.dorravel.otome.item.credit.15", "token-3");
        mBilling.addOwned("inapp", consumable, "sig");
        Inventory owned = new Inventory();
        owned.addPurchase(new PurchaseData("inapp", consumable));
        // PurchaseActivity's filter: "unconsumable." items are kept, not checked
        owned.addPurchase(new PurchaseData("inapp", purchaseJson("order-4", "unconsumable.book", "token-4")));
        InAppPurchaseTask task = task(purchase.get());
        // before_payment: owned consumables are confirmed and consumed before the purchase goes
        // on.
        task.onStepXCheckListFinished(CheckPosition.before_payment, new IabResult(0, "ok"), owned);

        // checked, consumed, then on to Play's buy screen again
        assertTrue(AppHost.idleUntil(() -> shadowOf(purchase.get()).getLastIntentSenderRequest() != first));
        // One post, only for order-3; the filtered item is neither posted nor logged, and the
        // activity stays open for the purchase.
        assertEquals(1, mServer.posts().size());
        assertEquals(0, mBilling.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").size());
        assertEquals("order-3", new PaymentStateModel(AppHost.app()).all().get(0).getOrderId());
        assertFalse(purchase.get().isFinishing());
    }
}
