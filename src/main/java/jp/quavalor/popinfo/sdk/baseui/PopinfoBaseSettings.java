/*
 * Settings screen that is loaded from the popinfo_prefs XML, then trimmed and wired according to
 * manifest meta-data and stored state. Toggles the server must know about (notifications, location
 * and location mode) are not saved directly. Their listeners return false and send the new value
 * through PopinfoBackendApiRequester. The widget is updated only when the asynchronous reply
 * reports success, and for the two on/off keys the onPreferenceChanged hook is then called.
 * Entries for undeclared features are removed, and any top-level category left empty is dropped at
 * the end. The numeric-input listener and its error toast are shared fields that subclasses can
 * reuse.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import jp.quavalor.popinfo.sdk.activation.NotificationSettings;
import jp.quavalor.popinfo.sdk.callback.PopinfoAsyncCallback;
import jp.quavalor.popinfo.sdk.common.DeviceStatus;
import jp.quavalor.popinfo.sdk.common.MetaDataReader;
import jp.quavalor.popinfo.sdk.common.PreferenceStore;

/**
 * POP/INFO アプリの設定画面を示すPreferenceActivityをカスタマイズしたクラス
 *
 */
public class PopinfoBaseSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every lookup in defaultPrefsSetting needs the inflated hierarchy, so it runs after
        // super.onCreate.
        defaultPrefsSetting();
    }

    /**
     * デフォルトの設定画面を作成するためのメソッドです。
     */
    protected final void defaultPrefsSetting() {
        // POP/INFOの設定画面を定義したXMLを設定
        addPreferencesFromResource(DeviceStatus.getResourceId(this, "popinfo_prefs", "xml"));

        // Each lookup below is null-checked, so a prefs XML without a given key just skips that
        // wiring.
        Preference enabledPref = findPreference("popinfo_enabled");
        if (enabledPref != null) {
            enabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    // 重複送信を抑制
                    if (pref instanceof CheckBoxPreference) {
                        // If the checkbox already matches the stored value, returning true lets
                        // the framework store it without sending a request.
                        if (PreferenceStore.getBooleanPref(PopinfoBaseSettings.this, "popinfo_enabled") == ((Boolean)value)) {
                            return true;
                        }
                    }
                    // The request is asynchronous. On success the checkbox is set and
                    // onPreferenceChanged reports key push_enabled. On failure the checkbox stays
                    // as it was.
                    PopinfoBackendApiRequester.requestEnabled(PopinfoBaseSettings.this, (Boolean) value, new PopinfoAsyncCallback<Boolean>() {
                        @Override
                        public void onResponse(Boolean result) {
                            if (result) {
                                onPreferenceChanged("push_enabled", (Boolean) value);
                                if (pref instanceof CheckBoxPreference) {
                                    ((CheckBoxPreference)pref).setChecked((Boolean) value);
                                }
                            }
                        }
                    });
                    // False leaves the stored value alone; the server's success sets it above.
                    return false;
                }


            });
        }

        Preference getinfoIntervalPref = findPreference("popinfo_getinfo_interval");
        if (getinfoIntervalPref != null) {
            // The number check is attached before the visibility test, so it stays on the
            // preference object even if the entry is then removed from the category.
            getinfoIntervalPref.setOnPreferenceChangeListener(mNumberChangeListener);
            // The polling interval matters only in polling mode without c2dm. Otherwise the entry
            // is removed from the popinfo_settings category.
            if (!MetaDataReader.usesPollingMode(this) || PreferenceStore.getBooleanPref(this, "popinfo_c2dm_available")) {
                PreferenceCategory settingsPref = (PreferenceCategory) findPreference("popinfo_settings");
                if (getinfoIntervalPref != null && settingsPref != null)
                    settingsPref.removePreference(getinfoIntervalPref);
            }
        }

        Preference segmentSettingsPref = findPreference("popinfo_segment_settings");
        if (segmentSettingsPref != null) {
            // The segment entry opens SegmentSettingsActivity only when the meta-data flag is on.
            // Otherwise it is taken out of the popinfo_about category.
            if (MetaDataReader.getMetaBoolean(this, "POPINFO_SHOW_SEGMENT_SETTINGS")) {
                segmentSettingsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference pref) {
                        Intent intent = new Intent(PopinfoBaseSettings.this, SegmentSettingsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                });
            } else {
                PreferenceCategory aboutCat = (PreferenceCategory) findPreference("popinfo_about");
                if (aboutCat != null)
                    aboutCat.removePreference(segmentSettingsPref);
            }
        }

        // The lock-screen entry is kept only when its meta-data flag is on.
        if (!MetaDataReader.getMetaBoolean(this, "POPINFO_SHOW_ON_LOCKSCREEN")) {
            Preference showOnLockscreenPref = findPreference("popinfo_show_on_lockscreen_enabled");
            PreferenceCategory receivePref = (PreferenceCategory) findPreference("popinfo_receive");
            if (showOnLockscreenPref != null && receivePref != null)
                receivePref.removePreference(showOnLockscreenPref);
        }

        if (MetaDataReader.usesAnyLocationSource(this)) {
            Preference locationEnabledPref = findPreference("popinfo_location_enabled");
            if (locationEnabledPref != null) {
                locationEnabledPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        // 重複送信を抑制
                        if (pref instanceof CheckBoxPreference) {
                            if (PreferenceStore.getBooleanPref(PopinfoBaseSettings.this, "popinfo_location_enabled") == ((Boolean)newValue)) {
                                return true;
                            }
                        }
                        // Uses the same request-then-confirm pattern as the notification toggle,
                        // reporting key location_enabled on success.
                        PopinfoBackendApiRequester.requestLocationEnabled(PopinfoBaseSettings.this, (Boolean) newValue, new PopinfoAsyncCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean result) {
                                if (result) {
                                    onPreferenceChanged("location_enabled", (Boolean) newValue);
                                    if (pref instanceof CheckBoxPreference) {
                                        ((CheckBoxPreference)pref).setChecked((Boolean) newValue);
                                    }
                                }
                            }
                        });
                        // Returning false keeps the stored location flag unchanged until the reply
                        // above confirms the new value.
                        return false;
                    }
                });
            }
            Preference locationModePref = findPreference("popinfo_location_mode");
            if (locationModePref != null) {
                locationModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference pref, final Object newValue) {
                        // 重複送信を抑制
                        if (pref instanceof ListPreference) {
                            String mode = newValue.toString();
                            // The new mode is compared as a string with the stored one, and a
                            // match is saved without a request.
                            if (mode.equals(PreferenceStore.getStringPref(PopinfoBaseSettings.this, "popinfo_location_mode"))) {
                                return true;
                            }
                        }
                        // Success only sets the list value; mode changes never reach
                        // onPreferenceChanged.
                        PopinfoBackendApiRequester.requestLocationMode(PopinfoBaseSettings.this, newValue.toString(), new PopinfoAsyncCallback<Boolean>() {
                            @Override
                            public void onResponse(Boolean result) {
                                if (result && pref instanceof ListPreference) {
                                    ((ListPreference)pref).setValue(newValue.toString());
                                }
                            }
                        });
                        return false;
                    }
                });
            }
        } else {
            // With no declared location source, the whole popinfo_location entry is removed from
            // the screen root.
            Preference locationPref = findPreference("popinfo_location");
            if (locationPref != null) {
                getPreferenceScreen().removePreference(locationPref);
            }
        }

        Preference aboutTokenPref = findPreference("popinfo_about_token");
        if (aboutTokenPref != null) {
            aboutTokenPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    // Shows the stored popinfo_id as the message. The dialog closes on OK or on a
                    // touch outside it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(PopinfoBaseSettings.this);
                    // ダイアログのタイトル
                    builder.setTitle(DeviceStatus.getResourceId(PopinfoBaseSettings.this, "popinfo_about_token_title", "string"));

                    // ダイアログの本文表示
                    builder.setMessage(PreferenceStore.getStringPref(PopinfoBaseSettings.this, "popinfo_id"));

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(true);

                    // ダイアログ表示
                    dialog.show();
                    return true;
                }
            });
        }

        Preference eventTrackingPref = findPreference("popinfo_event_tracking_enabled");
        if (eventTrackingPref != null) {
            eventTrackingPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object value) {
                    // The meta-data flag is checked again here. While it is off, changes are
                    // refused and nothing is stored. While it is on, the value goes to
                    // NotificationSettings and is saved.
                    if (!MetaDataReader.getMetaBoolean(PopinfoBaseSettings.this, "POPINFO_SHOW_EVENT_TRACKING_SETTINGS"))
                        return false;
                    NotificationSettings.setEventTracking(PopinfoBaseSettings.this, (Boolean) value);
                    return true;
                }
            });

            PreferenceCategory etcPref = (PreferenceCategory) findPreference("popinfo_etc");
            // The tracking entry is removed from the popinfo_etc category when the meta-data flag
            // is off.
            if (etcPref != null && !MetaDataReader.getMetaBoolean(this, "POPINFO_SHOW_EVENT_TRACKING_SETTINGS")) {
                etcPref.removePreference(eventTrackingPref);
            }
        }

        // 項目のないpreferenceカテゴリを削除
        for (int i = this.getPreferenceScreen().getPreferenceCount() - 1; i >= 0; i--) {
            // Counting down from the last index means removing a category never shifts the indices
            // still to be visited. Only direct children of the screen are checked.
            Preference pref = this.getPreferenceScreen().getPreference(i);

            if ((pref instanceof PreferenceCategory) && (((PreferenceCategory)pref).getPreferenceCount() == 0)) {
                this.getPreferenceScreen().removePreference(pref);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // カスタムpreferenceが操作されたときに呼び出されるメソッドです。
    /**
     * 値が変更された preference について変更内容を取得します。
     * オーバーライドして利用できます。
     *
     *
     * @param key 変更された Preference のキー
     * @param value 変更内容
     */
    protected void onPreferenceChanged(String key, boolean value) {
    }

    /**
     * 設定画面で入力エラーが発生した場合に呼び出されるメソッドです。
     */
    protected void onInputErrorMethod() {
        // The message is the popinfo_settings_invalid_number string resource, shown briefly as a
        // toast.
        int text = DeviceStatus.getResourceId(this, "popinfo_settings_invalid_number", "string");
        int duration = Toast.LENGTH_SHORT;

        Toast toast = Toast.makeText(this, text, duration);
        toast.show();
    }

    /**
     * 数値が入力されたことをチェックする OnPreferenceChangeListener です。
     * 数値が入力された場合は入力値が反映されます。
     */
    protected Preference.OnPreferenceChangeListener mNumberChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference pref, Object newValue) {
            // Accepts only positive whole numbers without leading zeros. For example, "15" passes,
            // while "0", "015", "-5", "1.5" and "" fail, show the error toast and are not stored.
            // The field is set up when the instance is constructed, before onCreate, so
            // defaultPrefsSetting can attach it.
            if (newValue.toString().matches("^[1-9][0-9]*$")) {
                return true;
            } else {
                onInputErrorMethod();
                return false;
            }
        }
    };
}
