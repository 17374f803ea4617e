/*
 * Drives the picker screens under Robolectric and checks the value each one hands back to its
 * caller. Each test opens a picker with the extras a caller would send, clicks rows or buttons,
 * and reads the result the screen set as it finished. pick clicks a row and then drains the main
 * looper, so work the click posts there runs before the test asserts. value checks that the screen
 * finished with result code 1 and returns one string extra. One test sets the static
 * AppCfg.locAddr before it opens the editor that reads it.
 */
package com.talrarex.tmi.act;

import static com.talrarex.tmi.act.NoticeScreensTest.intent;
import static com.talrarex.tmi.act.NoticeScreensTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The pickers: each returns what its callers read. */
public class PickersTest extends AppTest {

    /**
     * The click passes a null view and id 0, so the screen's listener can only act on the
     * position.
     */
    private static void pick(Activity screen, int list, int row) {
        ((ListView) screen.findViewById(list)).performItemClick(null, row, 0);
        // Idling the main looper runs whatever the click posted, such as finish or an adapter
        // refresh, before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String value(Activity screen, String key) {
        // The finishing check comes first, so a picker that sets a result but stays open fails
        // here. The expected code is 1, not Activity.RESULT_OK, which is -1.
        assertTrue(screen.isFinishing());
        assertEquals(1, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent().getStringExtra(key);
    }

    @Test
    public void listPickersReturnTheChosenNames() {
        // The type extra picks which list the dialog shows; the title assertion confirms it is the
        // payment list.
        DialogSelect pay = open(DialogSelect.class, intent(DialogSelect.class).putExtra("type", 100));
        assertEquals("支付方式", text(pay, R.id.tv_sel_title));
        // In this single-choice picker a row click alone finishes the screen, with no confirm
        // button.
        pick(pay, R.id.lv_sel_item, 1);
        assertEquals("货到付款", value(pay, "value"));

        SelectIndustry one = open(SelectIndustry.class, intent(SelectIndustry.class).putExtra("type", 1));
        pick(one, R.id.lv_select_industry, 29);
        assertEquals("银行", value(one, "value"));

        // With the buxian extra the list becomes multi-choice and stays open until btn_ok is
        // tapped.
        SelectIndustry some = open(SelectIndustry.class, intent(SelectIndustry.class).putExtra("buxian", 1));
        pick(some, R.id.lv_select_industry, 0); // 不限: all
        pick(some, R.id.lv_select_industry, 1); // 市政公用 off again
        // Two row clicks must not finish this screen, unlike the single-choice pickers above.
        assertFalse(some.isFinishing());
        tap(some, R.id.btn_ok);
        String value = value(some, "value");
        assertTrue(value, value.startsWith("房地产,教育培训,"));
        // After choosing all and then unticking one row, 44 comma-separated names are left, and
        // the value starts with the two names asserted above.
        assertEquals(44, value.split(",").length);
    }

    @Test
    public void regionPickerGoesFromProvinceToCityToArea() {
        ChoiceAreaActivity screen = open(ChoiceAreaActivity.class);
        ListView list = screen.findViewById(R.id.lv_select_industry);
        // The provinces load asynchronously, so the test waits until a known name is listed before
        // it clicks.
        waitFor(() -> shows(list, "广东"));
        // No confirm button shows, because a region is chosen by going down the levels row by row.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_ok).getVisibility());
        // The raw click does not idle the looper, so the next pick makes a second click before the
        // city list arrives. Both clicks must count as choosing the province in row 1, not as a
        // city pick.
        list.performItemClick(null, 1, 0); // tapped twice before its cities come: a province both times
        pick(screen, R.id.lv_select_industry, 1);
        waitFor(() -> shows(list, "深圳"));
        pick(screen, R.id.lv_select_industry, 1);
        waitFor(() -> shows(list, "南山区"));
        pick(screen, R.id.lv_select_industry, 0);
        // The id is the deepest level's id, while the name joins the three chosen levels with
        // spaces.
        assertEquals("2101", value(screen, "id"));
        assertEquals("广东 深圳 南山区", shadowOf(screen).getResultIntent().getStringExtra("name"));

        ChoiceAreaActivity city = open(ChoiceAreaActivity.class); // a city of its own: the name once
        ListView list2 = city.findViewById(R.id.lv_select_industry);
        waitFor(() -> shows(list2, "北京"));
        pick(city, R.id.lv_select_industry, 0);
        // This province's city level lists a single entry, which is picked next to reach its
        // areas.
        waitFor(() -> list2.getAdapter().getCount() == 1);
        pick(city, R.id.lv_select_industry, 0);
        waitFor(() -> shows(list2, "朝阳区"));
        pick(city, R.id.lv_select_industry, 1);
        assertEquals("1002", value(city, "id"));
        // The name holds only two parts, so the city-level name is not repeated after the
        // province.
        assertEquals("北京 朝阳区", shadowOf(city).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void countriesAbroadArePickedAfterChoosingAbroad() {
        DialogSelectOne where = open(DialogSelectOne.class, intent(DialogSelectOne.class).putExtra("type", 3));
        // With type 3 only two choices show, and the third button is hidden.
        assertEquals(View.GONE, where.findViewById(R.id.btn_three).getVisibility());
        tap(where, R.id.btn_two); // 国外
        // The test builds the follow-up request itself and carries the chooser's result code as
        // the resultCode extra, together with leave set to 1.
        Intent intent = intent(ChoiceAreaActivity.class).putExtra("leave", 1).putExtra("resultCode", shadowOf(where).getResultCode());
        ChoiceAreaActivity screen = open(ChoiceAreaActivity.class, intent);
        ListView list = screen.findViewById(R.id.lv_select_industry);
        // The country list arrives asynchronously, and the test waits until it holds exactly three
        // rows.
        waitFor(() -> list.getAdapter().getCount() == 3);
        pick(screen, R.id.lv_select_industry, 0);
        pick(screen, R.id.lv_select_industry, 2);
        tap(screen, R.id.btn_ok);
        // Rows 0 and 2 both stay ticked and come back comma-joined in list order.
        assertEquals("美国,新加坡", value(screen, "value"));
    }

    @Test
    public void textEditorReturnsTheTextButNoBlank() {
        // The editor starts prefilled with whitespace only.
        CommondEditActivity name = open(CommondEditActivity.class,
                intent(CommondEditActivity.class).putExtra("type", "101").putExtra("data", "  "));
        assertEquals("昵        称", text(name, R.id.tv_title));
        assertEquals(View.GONE, name.findViewById(R.id.img_loc).getVisibility());
        // Saving whitespace only is refused like empty text: a toast shows and the screen stays
        // open.
        tap(name, R.id.btn_save);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        assertFalse(name.isFinishing());

        // The editor reads this static when the location icon is tapped, so it must be set before
        // that tap.
        AppCfg.locAddr = "广州市天河区天河路1号";
        CommondEditActivity address = open(CommondEditActivity.class,
                intent(CommondEditActivity.class).putExtra("type", "106").putExtra("data", ""));
        assertEquals("地        址", text(address, R.id.tv_title));
        // Tapping the location icon fills the field from AppCfg.locAddr, and save returns that
        // text as the data extra.
        tap(address, R.id.img_loc);
        tap(address, R.id.btn_save);
        assertEquals("广州市天河区天河路1号", value(address, "data"));
    }
}
