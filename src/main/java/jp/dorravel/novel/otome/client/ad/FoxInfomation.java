/*
 * Lists five conversion events; getnumber gives each its 1-based position in declaration order,
 * from tutorial_end as 1 to buy_bronze as 5.
 */
package jp.dorravel.novel.otome.client.ad;

/**
 * foxに送るデータの列挙型
 */
public enum FoxInfomation {
	tutorial_end, // チュートリアル終了時
	end_first_day_scenario, // 初日のシナリオ終了時
	buy_gold, // ゴールドコース購入時
	buy_sliver,// シルバーコース購入時
	buy_bronze;// ブロンズコース購入時

	public int getnumber() {
		return this.equals(tutorial_end) ? 1
				: this.equals(end_first_day_scenario) ? 2
				: this.equals(buy_gold) ? 3
				: this.equals(buy_sliver) ? 4
				: this.equals(buy_bronze) ? 5
				: 0;
	}

}
