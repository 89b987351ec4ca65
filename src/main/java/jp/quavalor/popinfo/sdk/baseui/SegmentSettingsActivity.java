/*
 * Segment settings screen. It fetches every segment value on a background thread, then lists them
 * as checkable "key: value" rows, with the stored choices checked. Rows of a single-value key act
 * like radio buttons. OK groups the checked value_ids by key_id and saves each key on a background
 * thread, then finishes on full success or shows a dialog otherwise.
 */
package jp.quavalor.popinfo.sdk.baseui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.quavalor.popinfo.sdk.activation.MessageActions;
import jp.quavalor.popinfo.sdk.common.DialogFactory;

/**
 * セグメント設定画面です。
 * すべてのセグメントの値を一覧にし、設定済みの値にチェックを付けて表示します。OK でキーごとにサーバーへ保存します。
 */
public class SegmentSettingsActivity extends Activity {

    /** 一覧の各行のセグメント (key_id, key_name, value_id, value_name, is_set, is_multiple ...) */
    private List<HashMap<String, String>> segments;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the thread starts, so it shows during the fetch. The null checks below
        // cover createDialog returning none.
        final AlertDialog progress = DialogFactory.createDialog(this, 4);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The fetch runs off the main thread, and the result returns through runOnUiThread
                // because views may only be touched there.
                final List<HashMap<String, String>> loaded = MessageActions.getSegments(SegmentSettingsActivity.this, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        showSegments(loaded);
                    }
                });
            }
        }).start();
    }

    /**
     * An empty list means the fetch failed (or there is nothing to set): the error dialog then
     * closes the screen.
     */
    private void showSegments(List<HashMap<String, String>> loaded) {
        if (loaded.isEmpty()) {
            DialogFactory.createDialog(this, 7);
            return;
        }
        // The field is set only on this path, and the OK button that calls save is created only
        // here, so save never sees a null list. Row positions in listView match indices in
        // segments.
        segments = loaded;

        List<String> labels = new ArrayList<String>();
        for (HashMap<String, String> segment : segments) {
            labels.add(segment.get("key_name") + ": " + segment.get("value_name"));
        }
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        for (int i = 0; i < segments.size(); i++) {
            // A row starts checked only when is_set is exactly the string "true". A missing or
            // other value leaves it clear.
            listView.setItemChecked(i, "true".equals(segments.get(i).get("is_set")));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A key that takes one value keeps only the value just checked.
                HashMap<String, String> checked = segments.get(position);
                // Only a row that has just become checked prunes the others, and a key whose
                // is_multiple is "true" is left alone. Example: rows 0 and 2 share key_id K and
                // row 0 is checked; tapping row 2 unchecks row 0.
                if (listView.isItemChecked(position) && !"true".equals(checked.get("is_multiple"))) {
                    for (int i = 0; i < segments.size(); i++) {
                        if (i != position && checked.get("key_id").equals(segments.get(i).get("key_id"))) {
                            listView.setItemChecked(i, false);
                        }
                    }
                }
            }
        });

        Button saveButton = new Button(this);
        saveButton.setText(android.R.string.ok);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Height 0 with weight 1 gives the list only the space left after the button, so OK stays
        // visible below a long list.
        layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(saveButton);
        setContentView(layout);
    }

    /**
     * Every key shown is sent with its checked values, so a key with none checked is cleared.
     */
    private void save() {
        // LinkedHashMap keeps keys in the order they first appear, so requests go out in display
        // order.
        final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
        for (int i = 0; i < segments.size(); i++) {
            String key = segments.get(i).get("key_id");
            if (!values.containsKey(key)) {
                values.put(key, new ArrayList<String>());
            }
            if (listView.isItemChecked(i)) {
                values.get(key).add(segments.get(i).get("value_id"));
            }
        }

        final AlertDialog progress = DialogFactory.createDialog(this, 9);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved = true;
                for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                    // Each key gets its own request. The non-short-circuit &= still sends later
                    // keys after a failure, and any failure makes the result false.
                    saved &= MessageActions.setSegments(SegmentSettingsActivity.this, entry.getKey(),
                            entry.getValue().toArray(new String[0]));
                }
                final boolean success = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null) {
                            progress.dismiss();
                        }
                        if (success) {
                            // Only full success finishes the screen. On any failed key the
                            // activity stays open behind the dialog.
                            finish();
                        } else {
                            DialogFactory.createDialog(SegmentSettingsActivity.this, 10);
                        }
                    }
                });
            }
        }).start();
    }
}
