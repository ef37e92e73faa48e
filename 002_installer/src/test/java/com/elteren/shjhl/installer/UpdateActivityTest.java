/*
 * Builds UpdateActivity under Robolectric and walks its view tree. The walk gathers the visible
 * texts and counts the disabled buttons, clicking each one. The test expects the retired-entry
 * notice, at least two disabled buttons, and OperationState.BUSY left false after those clicks.
 */
package com.elteren.shjhl.installer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Test
    public void retiredEntryOnlyShowsItsNoticeWithBothButtonsDisabled() {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        StringBuilder texts = new StringBuilder();
        int disabled = walk(activity.getWindow().getDecorView(), texts);
        assertTrue(texts.toString().contains("此入口只支持旧单文件更新"));
        assertTrue(disabled >= 2);
        // BUSY is still false after the disabled buttons were clicked, so those clicks started no
        // operation.
        assertFalse(OperationState.BUSY.get());
    }

    /**
     * Button is tested before TextView because Button extends TextView. As a result, button labels
     * are counted but never added to texts.
     */
    private static int walk(View view, StringBuilder texts) {
        int disabled = 0;
        if (view instanceof Button) {
            if (!view.isEnabled()) {
                disabled++;
                view.performClick(); // a click still reaches the listener, which must do nothing
            }
        } else if (view instanceof TextView) {
            texts.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                disabled += walk(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return disabled;
    }
}
