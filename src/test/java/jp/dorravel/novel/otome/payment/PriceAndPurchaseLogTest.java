/*
 * Checks two native calls backed by the payment library. get_price answers the price string
 * billing gave for a SKU, and get_purchase_data returns the payment state log as a JSON array.
 * setUp installs the PlayStore host stub with one in-app SKU and one subscription SKU before
 * launching the activity, so the app's SKU query sees them. A GameServer runs alongside for any
 * requests the app makes.
 */
package jp.dorravel.novel.otome.payment;

import static jp.dorravel.novel.otome.AppHost.body;
import static jp.dorravel.novel.otome.AppHost.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.PlayStore;
import jp.dorravel.lib.payment.common.db.entity.PaymentState;
import jp.dorravel.lib.payment.common.db.model.PaymentStateModel;
import jp.dorravel.lib.payment.v3.PurchaseData;
import jp.dorravel.lib.payment.v3.task.SkuListTask;
import jp.dorravel.novel.otome.AppHost;
import jp.dorravel.novel.otome.app.activity.MainActivity;
import stubs.GameServer;

/** Job 15: get_price from billing's SKU details, get_purchase_data from the purchase log. */
@RunWith(RobolectricTestRunner.class)
public class PriceAndPurchaseLogTest {
    /**
     * Item ids registered with the store stub below; their prices are written with the yen sign as
     * a Unicode escape.
     */
    private static final String SKU = "jp.dorravel.otome.item.credit.6";
    private static final String SUB = "jp.dorravel.otome.item.subscription.gold";

    private GameServer mServer;
    private MainActivity mMain;

    @Before
    public void setUp() throws Exception {
        mServer = GameServer.start();
        // Installed before launch so SKU details are available when the app first asks.
        PlayStore.install(AppHost.app())
                .addSku("inapp", SKU, "6 credits", "\u00a5120")
                .addSku("subs", SUB, "Gold", "\u00a5980");
        mMain = AppHost.launch().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void pricesAreThoseBillingAnsweredAndNoneForAnUnknownSku() throws Exception {
        // SKU details arrive asynchronously; waiting until SkuListTask can read SUB's info ensures
        // prices are stored before get_price is called.
        assertTrue(AppHost.idleUntil(() -> new SkuListTask(AppHost.app(), "").getSkuInfo(SUB) != null));

        assertEquals("\u00a5120", body(call(mMain, "/native/get_price?sku=" + SKU)));
        assertEquals("\u00a5980", body(call(mMain, "/native/get_price?sku=" + SUB)));
        // in the app's list, but billing knows no such item
        assertEquals("", body(call(mMain, "/native/get_price?sku=jp.dorravel.otome.item.credit.1")));
    }

    @Test
    public void purchaseDataIsTheLogAsJsonWithOneRowPerOrder() throws Exception {
        // An empty log answers an empty JSON array, not an empty body.
        assertEquals("[]", body(call(mMain, "/native/get_purchase_data")));

        PaymentStateModel model = new PaymentStateModel(AppHost.app());
        // PaymentState.create builds a row from the purchase type and the raw purchase JSON.
        model.save(PaymentState.create(new PurchaseData("inapp",
                "{\"orderId\":\"order-1\",\"productId\":\"" + SKU + "\",\"purchaseState\":0,\"purchaseToken\":\"t1\"}")));
        // the same order again, now refunded: its row is updated, not doubled
        model.save(PaymentState.create(new PurchaseData("inapp",
                "{\"orderId\":\"order-1\",\"productId\":\"" + SKU + "\",\"purchaseState\":2,\"purchaseToken\":\"t1\"}")));
        // An order id with an apostrophe checks that it survives storage and JSON output
        // unchanged.
        model.save(PaymentState.create(new PurchaseData("subs",
                "{\"orderId\":\"o'2\",\"productId\":\"" + SUB + "\",\"purchaseState\":0,\"purchaseToken\":\"t2\"}")));

        JsonArray rows = new JsonParser().parse(body(call(mMain, "/native/get_purchase_data"))).getAsJsonArray();
        // Two rows: order-1 once, carrying its later state 2, then o'2, in the order first saved.
        assertEquals(2, rows.size());
        JsonObject first = rows.get(0).getAsJsonObject();
        assertEquals("order-1", first.get("orderId").getAsString());
        assertEquals(2, first.get("purchaseState").getAsInt());
        // originalData holds the raw purchase JSON from the latest save of that order.
        assertTrue(first.get("originalData").getAsString().contains("\"purchaseState\":2"));
        assertEquals("o'2", rows.get(1).getAsJsonObject().get("orderId").getAsString());
    }
}
