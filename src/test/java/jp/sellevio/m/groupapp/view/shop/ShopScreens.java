package jp.sellevio.m.groupapp.view.shop;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.quavalor.popinfo.sdk.Popinfo;
import jp.quavalor.popinfo.sdk.PopinfoService;
import jp.sellevio.m.groupapp.R;
import jp.sellevio.m.groupapp.view.top.MainActivity;
import jp.sellevio.m.groupapp.view.top.Screens;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the shop tests share beside Screens: what a screen shows, the popinfo id, what the server kept. */
public final class ShopScreens {

    private ShopScreens() {
    }

    /** MainActivity as the splash opens it, with the stand-in server up, and what its start opened taken. */
    public static MainActivity startMain() {
        MainActivity activity = Screens.startMain(null);
        Screens.started();
        return activity;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The rows a list shows. */
    public static List<View> rows(View root, int listId) {
        RecyclerView list = root.findViewById(listId);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The GoogleMap of the R.id.map fragment among fragments. */
    public static GoogleMap map(FragmentManager fragments) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragments.findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        Screens.idle();
        return map[0];
    }

    /**
     * Runs the popinfo-id request the push SDK's start (MainActivity's Popinfo.start) sent to its
     * service, as the service does: the id is issued and activated by the server and stored.
     */
    public static String issuePopinfoId() {
        Intent request;
        while ((request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && !"jp.quavalor.popinfo.sdk.action.GET_POPINFO_ID".equals(request.getAction())) {
            // other service actions of the start
        }
        assertNotNull("Popinfo.start asked for no popinfo id", request);
        Robolectric.buildIntentService(PopinfoService.class, request).create().handleIntent();
        String id = Popinfo.getPopinfoId(RuntimeEnvironment.getApplication());
        assertNotNull("no popinfo id stored", id);
        return id;
    }

    /** What the stand-in server kept under name (mystore, segments, ...). */
    public static JsonObject kept(String name) {
        try (InputStreamReader in = new InputStreamReader(new URL("http://127.0.0.1:18080/standin/" + name).openStream(),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
