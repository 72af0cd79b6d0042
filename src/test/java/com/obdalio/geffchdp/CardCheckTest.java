package com.obdalio.geffchdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalio.geffchdp.urlhttp.gibfehaf;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.CardKeyServer;

/** The jobs of CardCheck, driven as a host app drives them, against the card-key server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardCheckTest {
    private CardKeyServer server;
    /** CardCheck keeps the notice across tests: each server announces its own. */
    private final long noticeNumber = System.nanoTime();
    private Activity activity;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void start(long clockSkew, String version) throws Exception {
        server = new CardKeyServer(0, clockSkew, version, "新版本说明", "http://localhost/new.apk",
                "<b>公告</b> &amp; &#169;" + noticeNumber);
        show();
    }

    private void show() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        CardCheck.show(activity, "http://localhost:" + server.port() + "/");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("waited in vain for " + what);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    private void waitForToast(String text) throws InterruptedException {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private AlertDialog waitForDialog(String text) throws InterruptedException {
        waitFor("dialog " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && (text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
                        || text.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void waitForCentre() throws InterruptedException {
        waitFor("the user centre", () -> view(R.id.tv_info) != null
                && ((TextView) view(R.id.tv_info)).getText().length() > 0);
    }

    private void login(String account, String password) {
        type(R.id.edit_accountname, account);
        type(R.id.edit_password, password);
        click(R.id.btn_login);
    }

    private void fillRegister(String account, String password, String password1) {
        type(R.id.edit_accountname, account);
        type(R.id.edit_password, password);
        type(R.id.edit_password1, password1);
        click(R.id.btn_reg);
    }

    /** From the login screen: registers and so logs in, then waits for the user centre. */
    private void register(String account, String password) throws InterruptedException {
        click(R.id.tv_register);
        fillRegister(account, password, password);
        waitForCentre();
    }

    private String info() {
        return ((TextView) view(R.id.tv_info)).getText().toString();
    }

    @Test
    public void exampleHostLaysLoginAndSwitchesToRegister() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        idle();
        assertNotNull(view(R.id.btn_login));
        click(R.id.tv_register);
        assertNotNull(view(R.id.btn_reg));
        assertNull(view(R.id.btn_login));
        click(R.id.tv_gologin);
        assertNotNull(view(R.id.btn_login));
    }

    @Test
    public void showLogsInSilentlyWithTheSavedAccount() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        show();
        assertNull(view(R.id.btn_login));
        waitForCentre();
        assertTrue(info(), info().contains("alice"));
    }

    @Test
    public void loginChecksItsFieldsBeforeAnyRequest() throws Exception {
        start(0, "1.0");
        login("", "pw");
        assertEquals("请输入登录帐号", ShadowToast.getTextOfLatestToast());
        login("alice", "");
        assertEquals("请输入登录密码", ShadowToast.getTextOfLatestToast());
        login("al'ice", "pw");
        assertEquals("帐号不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
        login("alice", "p“w");
        assertEquals("密码不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithWrongThenRightPassword() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        logout();
        show();
        login("alice", "wrong");
        waitForToast("帐号或密码错误");
        assertNotNull(view(R.id.btn_login));
        login("alice", "pw1");
        waitForCentre();
        assertEquals("alice", gibfehaf.getConfig(activity, "userName", ""));
        assertNotNull(floatButton());
    }

    @Test
    public void loginDialogsForAPhoneClockOffAndAnUnreachableServer() throws Exception {
        start(120, "1.0");
        click(R.id.tv_register);
        fillRegister("alice", "pw1", "pw1");
        waitForDialog("您手机的时间不正确，请校正后继续");
        server.stop();
        show();
        waitForDialog("网络错误或者接口地址有误，请联系商家解决");
    }

    @Test
    public void registerChecksItsFieldsAndRefusesATakenAccount() throws Exception {
        start(0, "1.0");
        click(R.id.tv_register);
        String[][] cases = {
                { "", "pw", "pw", "请输入登录帐号" },
                { "bob", "", "", "请输入登录密码" },
                { "bob", "pw", "px", "请确保两次输入的密码一致" },
                { "b\"ob", "pw", "pw", "帐号不能包含引号等特殊符号，请重新输入" },
                { "bob", "p＇w", "p＇w", "密码不能包含引号等特殊符号，请重新输入" } };
        for (String[] c : cases) {
            fillRegister(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        click(R.id.tv_gologin);
        register("bob", "pw");
        assertEquals("pw", gibfehaf.getConfig(activity, "passWord", ""));
        logout();
        click(R.id.tv_register);
        fillRegister("bob", "other", "other");
        waitForToast("该帐号已被注册");
        assertNotNull(view(R.id.btn_reg));
    }

    private static void toggles(EditText field, CheckBox eye) {
        int hidden = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        assertEquals(hidden, field.getInputType());
        eye.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType());
        eye.performClick();
        assertEquals(hidden, field.getInputType());
    }

    @Test
    public void eyeBoxesShowAndHideEachPassword() throws Exception {
        start(0, "1.0");
        toggles(view(R.id.edit_password), view(R.id.cb_eye));
        click(R.id.tv_register);
        toggles(view(R.id.edit_password), view(R.id.cb_eye));
        toggles(view(R.id.edit_password1), view(R.id.cb_eye1));
        click(R.id.tv_gologin);
        register("alice", "pw1");
        click(R.id.btn_updatepwd);
        toggles(view(R.id.edit_password), view(R.id.cb_eye));
        toggles(view(R.id.edit_password1), view(R.id.cb_eye1));
        toggles(view(R.id.edit_password2), view(R.id.cb_eye2));
    }

    private ImageView floatButton() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = decor.getChildCount() - 1; i >= 0; i--) {
            if (decor.getChildAt(i) instanceof ImageView) {
                return (ImageView) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void floatingButtonSnapsToEdgesTucksAwayAndOpensTheCentre() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        ImageView button = floatButton();
        assertNotNull(button.getDrawable());
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) button.getLayoutParams();
        int half = Common.dp2px(24, activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, 3 * width, 0);
        touch(button, MotionEvent.ACTION_UP, 3 * width, 0);
        assertEquals(width - half, p.leftMargin);
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_MOVE, -1.5f * width, -300);
        touch(button, MotionEvent.ACTION_UP, -1.5f * width, -300);
        assertTrue(p.leftMargin > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(-half, p.leftMargin);
        click(R.id.btn_updatepwd);
        assertNull(view(R.id.tv_info));
        touch(button, MotionEvent.ACTION_DOWN, 5, 5);
        touch(button, MotionEvent.ACTION_UP, 5, 5);
        waitForCentre();
    }

    @Test
    public void userCentreShowsAccountVipAndNotice() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        assertTrue(info(), info().startsWith("欢迎【alice】，您目前尚无VIP使用权限"));
        assertEquals(View.VISIBLE, view(R.id.btn_charge).getVisibility());
        String notice = "公告 & ©" + noticeNumber;
        waitFor("the notice", () -> notice.equals(((TextView) view(R.id.tv_noticecontent)).getText().toString()));
    }

    @Test
    public void cardKeyIsRefused() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        click(R.id.btn_charge);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("ANY-KEY-1234");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("卡密充值失败，请联系商户解决");
    }

    private void changePassword(String old, String password, String password1) {
        type(R.id.edit_password2, old);
        type(R.id.edit_password, password);
        type(R.id.edit_password1, password1);
        click(R.id.btn_pass);
    }

    @Test
    public void changePasswordChecksRefusesAWrongOldOneAndTheNewOneLogsIn() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        click(R.id.btn_updatepwd);
        Thread.sleep(300); // the centre's notice, rendered on a thread, lands after the centre is gone
        idle();
        changePassword("", "pw2", "pw2");
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        changePassword("pw1", "", "");
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        changePassword("pw1", "pw2", "pw3");
        assertEquals("请确保两次输入的密码一致", ShadowToast.getTextOfLatestToast());
        changePassword("pw1", "p\\w", "p\\w");
        assertEquals("密码不能包含引号等特殊符号，请重新输入", ShadowToast.getTextOfLatestToast());
        changePassword("bad", "pw2", "pw2");
        waitForToast("旧密码错误");
        changePassword("pw1", "pw2", "pw2");
        waitForToast("密码修改成功");
        waitForCentre();
        logout();
        login("alice", "pw1");
        waitForToast("帐号或密码错误");
        login("alice", "pw2");
        waitForCentre();
    }

    private void logout() {
        click(R.id.btn_unlogin);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您确定要注销登录吗？", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void logoutClearsTheSavedAccount() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        logout();
        assertEquals("", gibfehaf.getConfig(activity, "userName", "-"));
        assertEquals("", gibfehaf.getConfig(activity, "passWord", "-"));
        assertNotNull(view(R.id.btn_login));
        assertNull(view(R.id.tv_info));
    }

    @Test
    public void closingTheCentreWithoutVipOffersToCloseTheApp() throws Exception {
        start(0, "1.0");
        register("alice", "pw1");
        click(R.id.btn_close);
        AlertDialog dialog = waitForDialog("您目前尚无VIP使用权限，请联系商家充值，您也可以点击确定关闭应用");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, view(R.id.tv_info).getVisibility());
    }

    @Test
    public void anotherVersionOpensTheUpdateDialogWhoseOkDownloads() throws Exception {
        start(0, "2.0");
        register("alice", "pw1");
        AlertDialog dialog = waitForDialog("新版本检测");
        assertEquals("新版本说明", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager dm = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://localhost/new.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
    }

    @Test
    public void unescapeHtml3UnescapesNamedAndNumericEntitiesOnly() {
        assertEquals("a<b> © ©©", CardCheck.unescapeHtml3("a&lt;b&gt; &copy; &#169;&#xA9;"));
        assertEquals("&unknown; & &#zz; plain", CardCheck.unescapeHtml3("&unknown; & &#zz; plain"));
    }
}
