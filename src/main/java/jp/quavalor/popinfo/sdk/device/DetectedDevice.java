package jp.quavalor.popinfo.sdk.device;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

// スキャンで検出したデバイス (Wi-Fi, BLU300, iBeacon) の共通部分
public abstract class DetectedDevice {

    // このデバイスに合うトリガーのうち、まだ送信していない info_id を取得
    public abstract HashMap<Integer, DetectedDevice> queryInfoIds(Context context);

    // サーバーに送信する JSON オブジェクト
    public abstract JSONObject toJson() throws JSONException;

    // popinfo_event.db の whitelist を絞り込む条件文字列
    public abstract String toWhereClause();

    // popinfo_trigger.db のトリガーテーブル名
    public abstract String getTableName();

    // サーバーに送信するクエリーパラメータ形式の文字列
    public abstract String toQueryString();

    public abstract int getRssi();
}
