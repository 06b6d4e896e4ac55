/*
 * Checks the two ad-related native calls by reading the Calls stub log in call order. start_noah
 * opens an offer only once a MyPageJson with an invite id has been saved. start_fox sends one
 * conversion per distinct movement.
 */
package jp.dorravel.novel.otome.client.ad;

import static jp.dorravel.novel.otome.AppHost.app;
import static jp.dorravel.novel.otome.AppHost.call;
import static jp.dorravel.novel.otome.AppHost.launch;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.dorravel.novel.otome.app.activity.MainActivity;
import jp.dorravel.novel.otome.model.json.MyPageJson;
import stubs.Calls;

/** Job 18: the ad SDKs asked for by the page. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Filters the shared call log by prefix, keeping call order, so a test can count or compare
     * one SDK's calls.
     */
    private static List<String> calls(String prefix) {
        return Calls.all().stream().filter(c -> c.startsWith(prefix)).collect(Collectors.toList());
    }

    @Test
    public void noahOffersOpenOnlyWithASavedInviteId() throws Exception {
        MainActivity activity = launch().get();
        // Cleared after launch so calls made during start-up are not counted.
        Calls.clear();
        call(activity, "/native/start_noah?banner_id=2");
        call(activity, "/native/start_noah?banner_id=1");
        // With no saved invite id, neither banner id opens an offer.
        assertEquals(0, calls("Noah.startOfferActivity").size());

        MyPageJson json = new MyPageJson();
        json.setInviteId("INV-0002");
        json.save(app());
        // Once an invite id is saved, both calls open an offer, banner id 9 included.
        call(activity, "/native/start_noah?banner_id=2");
        call(activity, "/native/start_noah?banner_id=9");
        assertEquals(2, calls("Noah.startOfferActivity").size());
    }

    @Test
    public void foxSendsEachMovementsConversionAndTheFirstDayOnce() throws Exception {
        MainActivity activity = launch().get();
        Calls.clear();
        // Six calls with five distinct movements; the repeated end_first_day_scenario is not sent
        // again, leaving values 2037 to 2041 in call order.
        for (String movement : new String[] {"tutorial_end", "end_first_day_scenario", "buy_gold", "buy_sliver",
                "buy_bronze", "end_first_day_scenario"}) {
            call(activity, "/native/start_fox?movement=" + movement);
        }
        List<String> sent = calls("LtvManager.sendLtvConversion");
        assertEquals(5, sent.size());
        for (int i = 0; i < 5; i++) {
            assertEquals("LtvManager.sendLtvConversion " + (2037 + i), sent.get(i));
        }
    }
}
