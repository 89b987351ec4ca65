package jp.quavalor.popinfo.sdk.device;

// iBeacon の検出結果。トリガーテーブルは popinfo_trigger.db の ibeacon (info_id, uuid, major, minor, rssi)。
// The tree has no Bluetooth scanner that creates detections, so the matching and upload members
// of DetectedDevice are left to the subclass that will.
public abstract class IBeaconDevice extends DetectedDevice {
    public String proximityUuid;
    public int major;
    public int minor;
    public int proximity;
}
