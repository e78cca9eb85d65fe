/*
 * Covers the report sheet opened from the chat screen: submitting requires a category, the
 * description takes key input and back closes the sheet, and a full report reaches the backend and
 * blocks the reported partner on their next start. The second test switches the stored user-id and
 * x-token to the partner's before running the splash screen, so the backend answers as it would
 * for that partner.
 */
package com.syriza.chatr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syriza.chatr.activity.ChatActivity;
import com.syriza.chatr.activity.NotAvailableActivity;
import com.syriza.chatr.activity.SplashScreenActivity;
import com.syriza.chatr.media.AppUtils;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends TestSupport {

    @Test
    public void submitWithNoCategoryAsksForOneAndStaysOpenAndTheDescriptionTakesTypedKeys() throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        chat.findViewById(R.id.report_btn).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        LinearLayout categories = (LinearLayout) report.findViewById(R.id.report_categories);
        // Without a report_categories preference the sheet lists three categories; the second test
        // sets four.
        assertEquals(3, categories.getChildCount());
        // Clicking the same row twice selects and then unselects it, so submit finds no category,
        // shows a toast and leaves the sheet open.
        categories.getChildAt(1).performClick();
        categories.getChildAt(1).performClick();
        report.findViewById(R.id.submit_btn).performClick();
        assertEquals(chat.getString(R.string.report_select_category), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isShowing());

        EditText description = (EditText) report.findViewById(R.id.report_desc_et);
        description.requestFocus();
        // Key events reach the description only once it has focus and is laid out, hence the wait
        // before dispatching them.
        waitFor("the sheet laid out", description::isLaidOut);
        report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("a", description.getText().toString());
        report.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the sheet closed by back", () -> !report.isShowing());
    }

    @Test
    public void reportReachesTheBackendAndThePartnersNextStartIsBlocked() throws Exception {
        ChatActivity chat = startChat();
        AppUtils.setPreference("report_categories", "[\"Abusive\",\"Nudity\",\"Spammer\",\"Other\"]");
        chat.findViewById(R.id.report_btn).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        LinearLayout categories = (LinearLayout) report.findViewById(R.id.report_categories);
        categories.getChildAt(0).performClick();
        // One category is chosen by clicking its row and the other by its checkbox; the backend
        // receives both joined by a colon, in either order.
        categories.getChildAt(3).findViewById(R.id.checkbox).performClick();
        ((EditText) report.findViewById(R.id.report_desc_et)).setText("rude");
        report.findViewById(R.id.submit_btn).performClick();
        assertEquals(chat.getString(R.string.reported_chat), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isShowing());
        // Submitting also logs a report_chat event under the Answers tag.
        assertTrue(ShadowLog.getLogsForTag("Answers").stream().anyMatch(log -> log.msg.startsWith("report_chat")));

        waitFor("the report", () -> !backend.reports.isEmpty());
        Map<?, ?> got = backend.reports.get(backend.reports.size() - 1);
        assertTrue(Arrays.asList("Abusive:Other", "Other:Abusive").contains(got.get("category")));
        assertEquals(chatId, got.get("chatId"));
        assertEquals(AppUtils.getPreference("user-id", ""), got.get("reporterId"));
        assertEquals("rude", got.get("description"));

        AppUtils.setPreference("user-id", partnerUser[0]);
        AppUtils.setPreference("x-token", partnerUser[1]);
        // Signed in as the partner, the splash screen leads to NotAvailableActivity showing the
        // backend's blocked title and reason.
        Activity blocked = follow(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
        assertTrue(blocked instanceof NotAvailableActivity);
        assertEquals("Blocked", ((TextView) blocked.findViewById(R.id.title_tv)).getText().toString());
        assertEquals("You were reported in a chat.", ((TextView) blocked.findViewById(R.id.desc_tv)).getText().toString());
    }
}
