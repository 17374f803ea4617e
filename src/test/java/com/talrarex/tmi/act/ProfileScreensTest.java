/*
 * Exercises the personal profile editor ModifyUserInfo and the company or 三农 editor
 * CompanyCenterActivity, whose mode follows AppCfg.type, against the test server, and reads stored
 * profiles back through backend.Profiles. Helpers answer the screens an editor starts for result:
 * edit runs CommondEditActivity and hands its result back, choose answers the picture chooser with
 * the gallery or the camera, and crop answers a crop request with a solid bitmap. openLoaded
 * clears the cached name and photos so a test can wait for the server's profile to arrive.
 * AppCfg.type is set before each editor opens. Native graphics mode gives real pixels, which the
 * colour checks and the QR decoding rely on.
 */
package com.talrarex.tmi.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.talrarex.tmi.AppTest;
import com.talrarex.tmi.R;
import com.talrarex.tmi.app.AppCfg;
import com.talrarex.tmi.model.UserBean;
import com.talrarex.tmi.tools.MediaScanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;


import backend.Profiles;

/** The personal and the company / 三农 profile editors: texts, photos, avatar; the QR code and the user's pages. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileScreensTest extends AppTest {

    /** Edits a row's text in CommondEditActivity, started with the row's type code, and hands the result back. */
    private static void edit(Activity screen, int row, String type, String text) {
        // Tapping a row starts the text editor for result with that row's type code.
        tap(screen, row);
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(type, started.intent.getStringExtra("type"));
        CommondEditActivity editor = open(CommondEditActivity.class, started.intent);
        type(editor, R.id.et_content, text);
        tap(editor, R.id.btn_save);
        // The editor's own result code and intent are handed back to the screen unchanged, as the
        // system would.
        shadowOf(screen).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /** Answers the chooser "修改头像" with 手机相册 (1) or 相机拍摄 (0), then the gallery or camera with the file. */
    private static void choose(Activity screen, int item, File file) throws Exception {
        // The chooser is found as the latest AlertDialog, so it must be the last dialog shown
        // before this call.
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("修改头像", chooser.getTitle().toString());
        MediaScanner.register();
        chooser.clickOnItem(item);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // Item 1 is the gallery, which returns the file's Uri as data.
        if (item == 1) {
            assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } else {
            assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
            // The camera is told where to write through EXTRA_OUTPUT. The test copies the file to
            // that path and returns no data, as a camera that writes to the given uri does.
            Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // REPLACE_EXISTING lets the copy succeed when the output file already exists.
            Files.copy(file.toPath(), new File(out.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        }
    }

    /** Answers the crop asked for: a square of the asked size in the colour, as return-data. */
    private static void crop(Activity screen, int color) {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", asked.intent.getAction());
        // The crop must be requested with request code 3.
        assertEquals(3, asked.requestCode);
        // The bitmap is as wide and tall as the screen's outputX asks for.
        int side = asked.intent.getIntExtra("outputX", 0);
        Bitmap cropped = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(color);
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** Opens the editor and waits for the server's profile (the cached one cleared first, to see it come). */
    private static <T extends Activity> T openLoaded(Class<T> editor, UserBean user, String name) {
        // Emptying the cached name makes the nickname field differ until the server's profile is
        // shown, so the wait below cannot pass on cached data.
        user.setName("");
        user.setPhotos(new ArrayList<Map>());
        T screen = open(editor);
        waitFor(() -> text(screen, R.id.tv_nickname).equals(name));
        return screen;
    }

    /** Taps the grid's last cell, the add cell while there is room. */
    private static void tapAddCell(Activity screen) {
        AdapterView<?> grid = screen.findViewById(R.id.gv_pics);
        int add = grid.getAdapter().getCount() - 1;
        // A freshly built view of the last cell is passed as the clicked view, and the position
        // doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(add, null, grid), add, add);
    }

    private static Map cell(Activity screen, int position) {
        return (Map) ((AdapterView<?>) screen.findViewById(R.id.gv_pics)).getAdapter().getItem(position);
    }

    private static int cells(Activity screen) {
        return ((AdapterView<?>) screen.findViewById(R.id.gv_pics)).getAdapter().getCount();
    }

    private static JSONObject profile(UserBean user, String type) {
        // The stored profile of the given type is read straight from the server tables by the
        // user's uid, without going through the app.
        return Profiles.profile(server, server.find("users", "uid", user.getUid()), type);
    }

    /** The middle pixel of the view's bitmap, once it shows one. */
    private static int shownColor(ImageView view) {
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The pixel in the middle of the bitmap is sampled; for a 60×60 bitmap that is pixel (30,
        // 30).
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    private static boolean near(int expected, int actual) {
        // Each colour channel may differ by at most 15, which allows for rounding when the image
        // is scaled or re-encoded.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 16 && Math.abs(Color.green(expected) - Color.green(actual)) < 16
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 16;
    }

    @Test
    public void editsThePersonalProfileWithAPhotoAndReloadsItFromTheServer() throws Exception {
        AppCfg.type = "1";
        UserBean user = loggedIn("13800000081", "secret1");
        ModifyUserInfo screen = openLoaded(ModifyUserInfo.class, user, user.getUserName());
        // A new profile shows one cell, the add cell alone.
        assertEquals(1, cells(screen));
        edit(screen, R.id.rl_nickname, "101", "小海");
        edit(screen, R.id.ll_qm, "102", "看海的人");
        edit(screen, R.id.rl_shdz, "103", "海边路1号");
        assertEquals("小海", text(screen, R.id.tv_nickname));
        tapAddCell(screen);
        choose(screen, 1, picture("photo.png", 0x3366cc));
        // The picked photo sits first with type 1, and the add cell that follows it has type 0.
        assertEquals("1", cell(screen, 0).get("type"));
        assertEquals("0", cell(screen, 1).get("type"));

        tap(screen, R.id.tv_save);
        // After saving, the screen reloads and the photo's type changes from 1 to 2.
        waitFor(() -> cells(screen) == 2 && "2".equals(cell(screen, 0).get("type")));
        JSONObject saved = profile(user, "1");
        assertEquals("小海", saved.getString("name"));
        assertEquals("看海的人", saved.getString("intro"));
        assertEquals("海边路1号", saved.getString("address"));
        // The server stores the three texts and exactly one photo.
        assertEquals(1, saved.getJSONArray("photos").length());

        ModifyUserInfo again = openLoaded(ModifyUserInfo.class, user, "小海");
        assertEquals(2, cells(again));
        assertEquals("看海的人", text(again, R.id.tv_qm));
        assertEquals("海边路1号", text(again, R.id.tv_shdz));
        // The reopened editor's first cell carries the stored photo's id.
        assertEquals(saved.getJSONArray("photos").getJSONObject(0).getString("id"), cell(again, 0).get("id"));
        AdapterView<?> grid = again.findViewById(R.id.gv_pics);
        ImageView photo = grid.getAdapter().getView(0, null, grid).findViewById(R.id.img_pics);
        // The shown photo has the colour of the uploaded picture.
        assertTrue(near(0x3366cc, shownColor(photo)));
    }

    @Test
    public void changesTheAvatarFromTheGalleryCroppedAndShowsTheUploadedOne() throws Exception {
        UserBean user = loggedIn("13800000082", "secret1");
        for (String type : new String[] {"1", "2"}) {
            AppCfg.type = type;
            // Type 1 opens the personal editor and type 2 the company one, and the avatar flow
            // must work the same in both.
            Class<? extends Activity> editor = type.equals("1") ? ModifyUserInfo.class : CompanyCenterActivity.class;
            Activity screen = openLoaded(editor, user, user.getUserName());
            // a name and a photo not saved yet stay through the avatar's upload; the gallery's pictures stay as they were
            edit(screen, R.id.rl_nickname, type.equals("1") ? "101" : "104", "小海");
            File photo = picture("photo.png", 0x3366cc);
            File avatar = picture("avatar.png", 0x33aa55);
            byte[] photoBytes = Files.readAllBytes(photo.toPath());
            byte[] avatarBytes = Files.readAllBytes(avatar.toPath());
            tapAddCell(screen);
            choose(screen, 1, photo);
            // The avatar url from before the change lets the wait below detect the new one.
            String before = user.getUserPhoto();
            tap(screen, R.id.img_head);
            choose(screen, 1, avatar);
            // The crop comes back red, unlike the avatar file's colour, so a red avatar proves the
            // crop was uploaded rather than the file.
            crop(screen, Color.RED);
            ImageView head = screen.findViewById(R.id.img_head);
            // The cropped bitmap is shown at once; the wait below needs a different bitmap, the
            // one loaded after the upload.
            Bitmap local = ((BitmapDrawable) head.getDrawable()).getBitmap();
            // the reload shows the server's avatar: the crop, 60dp square
            waitFor(() -> !before.equals(AppCfg._instance.getCurrentUser().getUserPhoto())
                    && ((BitmapDrawable) head.getDrawable()).getBitmap() != local);
            assertEquals(profile(user, type).getString("userphoto"), AppCfg._instance.getCurrentUser().getUserPhoto());
            // The 60dp avatar comes out 60 pixels wide at the test's screen density.
            assertEquals(60, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
            assertTrue(near(Color.RED, shownColor(head)));
            // The unsaved name and the unsaved photo, still type 1, survive the reload that
            // follows the avatar upload.
            assertEquals("小海", text(screen, R.id.tv_nickname));
            assertEquals("1", cell(screen, 0).get("type"));
            // Neither picked file is overwritten by the upload.
            assertTrue(Arrays.equals(photoBytes, Files.readAllBytes(photo.toPath())));
            assertTrue(Arrays.equals(avatarBytes, Files.readAllBytes(avatar.toPath())));
        }
    }

    @Test
    public void editsTheCompanyOrFarmCentreOfItsTypeWithKeywords() throws Exception {
        UserBean user = loggedIn("13800000083", "secret1");
        AppCfg.type = "3";
        // The farm centre opens with AppCfg.type 3 without waiting for a load; only its labels are
        // checked.
        CompanyCenterActivity farm = open(CompanyCenterActivity.class);
        assertEquals("三农中心", text(farm, R.id.tv_title));
        assertEquals("农场Logo", text(farm, R.id.tv_tmp0));
        assertEquals("农场名称", text(farm, R.id.tv_tmp1));
        assertEquals("农场简介", text(farm, R.id.tv_tmp3));
        assertEquals("农场形象照", text(farm, R.id.tv_tmp4));

        AppCfg.type = "2";
        CompanyCenterActivity company = openLoaded(CompanyCenterActivity.class, user, user.getUserName());
        assertEquals("企业中心", text(company, R.id.tv_title));
        assertEquals("企业Logo", text(company, R.id.tv_tmp0));
        assertEquals("企业名称", text(company, R.id.tv_tmp1));
        assertEquals("企业简介", text(company, R.id.tv_tmp3));
        assertEquals("商铺展", text(company, R.id.tv_tmp4));
        edit(company, R.id.rl_nickname, "104", "海风公司");
        edit(company, R.id.ll_qm, "105", "卖海产");
        edit(company, R.id.rl_shdz, "106", "港口路2号");
        // Keywords are edited through type code 108 on the rl_gjc row.
        edit(company, R.id.rl_gjc, "108", "鱼 虾");
        tapAddCell(company);
        // A camera picture for the grid goes through the crop request before it lands in the grid.
        choose(company, 0, picture("photo.png", 0xcc3333));
        crop(company, Color.BLUE);
        assertEquals("1", cell(company, 0).get("type"));
        tap(company, R.id.btn_save);
        waitFor(() -> "2".equals(cell(company, 0).get("type")));
        assertEquals("鱼 虾", text(company, R.id.tv_gjc));

        JSONObject saved = profile(user, "2");
        assertEquals("海风公司", saved.getString("name"));
        assertEquals("卖海产", saved.getString("intro"));
        // The company intro is stored both as intro and as shopdesc.
        assertEquals("卖海产", saved.getString("shopdesc"));
        assertEquals("港口路2号", saved.getString("address"));
        assertEquals("鱼 虾", saved.getString("keywords"));
        assertEquals(1, saved.getJSONArray("photos").length());
        // The personal and farm profiles keep the phone number as their name, so only the type-2
        // profile changed.
        assertEquals("13800000083", profile(user, "1").getString("name"));
        assertEquals("13800000083", profile(user, "3").getString("name"));
    }

    @Test
    public void aFullGridOfSixPhotosIsUploadedAndKeptWhole() throws Exception {
        UserBean user = loggedIn("13800000084", "secret1");
        AppCfg.type = "2";
        CompanyCenterActivity company = openLoaded(CompanyCenterActivity.class, user, user.getUserName());
        edit(company, R.id.rl_nickname, "104", "六图公司");
        for (int i = 0; i < 6; i++) {
            tapAddCell(company);
            // Each photo gets a different colour: 0x102030 for the first and 0x102030 × 6 =
            // 0x60c120 for the sixth.
            choose(company, 1, picture("photo.png", 0x102030 * (i + 1)));
        }
        // With six photos there is no add cell, and the sixth cell is a photo of type 1.
        assertEquals(6, cells(company));
        assertEquals("1", cell(company, 5).get("type"));
        tap(company, R.id.tv_save);
        waitFor(() -> cells(company) == 6 && "2".equals(cell(company, 5).get("type")));
        JSONArray photos = profile(user, "2").getJSONArray("photos");
        // All six photos are stored, not just the first few.
        assertEquals(6, photos.length());

        // saved again, the six stored photos are all kept (and the screen has reloaded them)
        user.setPhotos(new ArrayList<Map>());
        tap(company, R.id.tv_save);
        // The test waits until the stored array has been rewritten and the screen has reloaded all
        // six photos into the user.
        waitFor(() -> profile(user, "2").optJSONArray("photos") != photos && user.getPhotos().size() == 6);
        // The rewritten list is identical to the first one, with the same ids in the same order.
        assertEquals(photos.toString(), profile(user, "2").getJSONArray("photos").toString());
    }

    @Test
    public void refusesAnEmptyNameAndTellsOfAFailedSave() throws Exception {
        AppCfg.type = "1";
        UserBean user = loggedIn("13800000085", "secret1");
        ModifyUserInfo screen = openLoaded(ModifyUserInfo.class, user, user.getUserName());
        ((TextView) screen.findViewById(R.id.tv_nickname)).setText(" ");
        // A nickname of only a space is refused before anything is sent.
        tap(screen, R.id.btn_save);
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.tv_nickname)).setText("新名字");
        // the account has logged in elsewhere since: the old token is refused
        server.find("users", "uid", user.getUid()).put("token", "other");
        tap(screen, R.id.btn_save);
        // The server refuses the stale token, and the screen shows a failure toast.
        waitForToast("操作失败");
        // The stored name stays the phone number after the refused save.
        assertEquals("13800000085", profile(user, "1").getString("name"));
    }

    @Test
    public void eitherEditorShowsTheQrCodeAndOpensTheUsersPageAndPosts() throws Exception {
        UserBean user = loggedIn("13800000086", "secret1");
        AppCfg.type = "1";
        // Each editor is opened right after its AppCfg.type is set, so the two screens open in
        // different modes.
        ModifyUserInfo personal = open(ModifyUserInfo.class);
        AppCfg.type = "2";
        CompanyCenterActivity company = open(CompanyCenterActivity.class);
        for (Activity screen : new Activity[] {personal, company}) {
            tap(screen, R.id.rl_erweima);
            Intent qr = shadowOf(screen).getNextStartedActivity();
            assertEquals(QRCodeActivity.class.getName(), qr.getComponent().getClassName());
            QRCodeActivity code = open(QRCodeActivity.class, qr);
            Bitmap shown = ((BitmapDrawable) ((ImageView) code.findViewById(R.id.img_qr_code)).getDrawable()).getBitmap();
            int[] pixels = new int[shown.getWidth() * shown.getHeight()];
            shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
            // The QR bitmap's pixels are decoded with ZXing and must read as the user's uid.
            String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(shown.getWidth(), shown.getHeight(), pixels)))).getText();
            assertEquals(user.getUid(), read);

            tap(screen, R.id.rl_grzy);
            Intent page = shadowOf(screen).getNextStartedActivity();
            assertEquals(PersonPageActivity.class.getName(), page.getComponent().getClassName());
            // The personal page is started with the uid in the id extra.
            assertEquals(user.getUid(), page.getStringExtra("id"));
            PersonPageActivity home = open(PersonPageActivity.class, page);
            // The page loads asynchronously, and its title becomes the user's name, here the phone
            // number.
            waitFor(() -> text(home, R.id.tv_title).equals("13800000086"));
            tap(screen, R.id.rl_grdt);
            Intent posts = shadowOf(screen).getNextStartedActivity();
            assertEquals(UserNewsActivity.class.getName(), posts.getComponent().getClassName());
            // The posts screen is started with the uid in the userid extra, the same extra
            // UserNewsActivity is opened with in the feed tests.
            assertEquals(user.getUid(), posts.getStringExtra("userid"));
            assertEquals("个人动态", text(open(UserNewsActivity.class, posts), R.id.tv_title));
        }
    }
}
