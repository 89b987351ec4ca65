package jp.quavalor.popinfo.sdk.device;

// iBeacon の検出結果。トリガーテーブルは popinfo_trigger.db の ibeacon (info_id, uuid, major, minor, rssi)。
// No Bluetooth scanner in the SDK creates these detections, so the matching and upload members of
// DetectedDevice stay abstract here.
public abstract class IBeaconDevice extends DetectedDevice {
    public String proximityUuid;
    public int major;
    public int minor;
    public int proximity;
}
