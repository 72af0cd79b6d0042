/*
 * Gates an Android activity behind an account login and a time-limited VIP term, drawing every
 * screen as a view added straight onto the activity window's decor view and talking to a JSON web
 * API whose base address is passed to show. show reads saved credentials and calls login, which on
 * success stores the session token, fetches version and notice data, starts a draggable floating
 * button and loads account info. Tapping the floating button opens the account panel, where the
 * user can redeem a card code, change the password or log out. All state lives in static fields
 * shared by every call: the overlay views, the token, the last account-info reply, the notice HTML
 * and the floating button's layout parameters, which the hide timer and the touch handler both
 * rewrite. View work reached from network callbacks is wrapped in runOnUiThread in addLogin,
 * addCenterNow, showFloatButton and updateVersion, and unescapeHtml3 turns HTML entities back into
 * characters before the notice is rendered.
 */
package com.obdalio.geffchdp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalio.geffchdp.urlhttp.eebedeek;
import com.obdalio.geffchdp.urlhttp.eifdiegh;
import com.obdalio.geffchdp.urlhttp.gibfehaf;
import com.obdalio.geffchdp.urlhttp.jijhefem;

import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Every member is static, so the session, the overlays and the floating button are shared by all
 * callers in the process rather than held per activity.
 */
public class CardCheck {
    /**
     * Floating button created by showFloatButton; clearAllControls leaves it attached,
     * addCenterNow hides it while the panel is up, and the panel's close button makes it visible
     * again. Null until the first successful login.
     */
    private static ImageView img;
    /**
     * Session token from the logon reply, sent with the info, kamiTopup and modifyPwd requests.
     * Null means logged out: logout clears it, and addCenter shows the login form instead of
     * making a request while it is null.
     */
    private static String token;
    /**
     * Whole JSON reply of the last successful info request; addCenterNow reads data.vipExpDate,
     * data.vipExpTime and data.acctno from it.
     */
    private static JSONObject userInfo;
    /**
     * Each of the four overlay views is either null or attached to the decor view;
     * clearAllControls detaches and nulls all of them, so each add method builds its view afresh.
     */
    private static ViewGroup viewLogin;
    private static ViewGroup viewReg;
    /**
     * API base address from show; endpoint names such as logon and info are appended by plain
     * concatenation, so it must already end with the separator the server expects.
     */
    private static String webRoot;
    private static ViewGroup viewCenter;
    private static ViewGroup viewPass;

    /**
     * Whether the VIP expiry parsed in addCenterNow lies after the current time; the account
     * panel's close button only dismisses the panel when this is true.
     */
    private static boolean isValid;
    /**
     * Delay in milliseconds before scheduleTimeout tucks an idle floating button to the left edge.
     */
    private final static long TIMEOUT_MILLS = 5000;
    /**
     * Bounds on the entity name length between '&' and ';' in unescapeHtml3: names shorter than 2
     * or longer than 6 characters are left as written, and 6 covers the longest names in ESCAPES
     * such as frac14.
     */
    private final static int MIN_ESCAPE = 2;
    private final static int MAX_ESCAPE = 6;
    /**
     * Notice HTML from the ini reply, possibly entity-escaped; stays empty until getinfo stores
     * non-empty content, and addCenterNow renders whatever it holds when the panel is built.
     */
    private static String NoticeContent = "";
    /**
     * Screen size in pixels, measured once in showFloatButton and used for the right and bottom
     * snap limits.
     */
    static int screen_width, screen_height;
    /**
     * Floating button sizes in pixels: width and width1 both come from 47 dp, and halfWidth (24
     * dp) is the unit for every snap and park position.
     */
    static int width, halfWidth;
    static int width1;
    /**
     * Activity saved by showFloatButton for the hide timer, whose callback receives no activity of
     * its own.
     */
    static Activity context;
    /**
     * Layout parameters of the floating button, shared by the touch handler, show and the hide
     * timer; its margins place the button inside the decor view.
     */
    static FrameLayout.LayoutParams wmParams;
    /**
     * Built when the class is initialised, so it runs callbacks on the Looper of the thread that
     * first touches the class; that thread needs a Looper, as the main thread has. It only carries
     * the hide timer, so cancel can drop every pending message.
     */
    static Handler handlerHide = new Handler();

    // HTML escaping.

    /**
     * The Java map backing the ISO 8859-1 Html escape standard.
     */
    private static final String[][] ESCAPES = { { "\"", "quot" }, // " - double-quote
            { "&", "amp" }, // & - ampersand
            { "<", "lt" }, // < - less-than
            { ">", "gt" }, // > - greater-than

            // Mapping to escape ISO-8859-1 characters to their named HTML 3.x equivalents.
            { "\u00A0", "nbsp" }, // non-breaking space
            { "\u00A1", "iexcl" }, // inverted exclamation mark
            { "\u00A2", "cent" }, // cent sign
            { "\u00A3", "pound" }, // pound sign
            { "\u00A4", "curren" }, // currency sign
            { "\u00A5", "yen" }, // yen sign = yuan sign
            { "\u00A6", "brvbar" }, // broken bar = broken vertical bar
            { "\u00A7", "sect" }, // section sign
            { "\u00A8", "uml" }, // diaeresis = spacing diaeresis
            { "\u00A9", "copy" }, // © - copyright sign
            { "\u00AA", "ordf" }, // feminine ordinal indicator
            { "\u00AB", "laquo" }, // left-pointing double angle quotation mark = left pointing guillemet
            { "\u00AC", "not" }, // not sign = angled dash
            { "\u00AD", "shy" }, // soft hyphen = discretionary hyphen
            { "\u00AE", "reg" }, // ® - registered trademark sign
            { "\u00AF", "macr" }, // macron = spacing macron = overline = APL overbar
            { "\u00B0", "deg" }, // degree sign
            { "\u00B1", "plusmn" }, // plus-minus sign = plus-or-minus sign
            { "\u00B2", "sup2" }, // superscript two = superscript digit two = squared
            { "\u00B3", "sup3" }, // superscript three = superscript digit three = cubed
            { "\u00B4", "acute" }, // acute accent = spacing acute
            { "\u00B5", "micro" }, // micro sign
            { "\u00B6", "para" }, // pilcrow sign = paragraph sign
            { "\u00B7", "middot" }, // middle dot = Georgian comma = Greek middle dot
            { "\u00B8", "cedil" }, // cedilla = spacing cedilla
            { "\u00B9", "sup1" }, // superscript one = superscript digit one
            { "\u00BA", "ordm" }, // masculine ordinal indicator
            { "\u00BB", "raquo" }, // right-pointing double angle quotation mark = right pointing guillemet
            { "\u00BC", "frac14" }, // vulgar fraction one quarter = fraction one quarter
            { "\u00BD", "frac12" }, // vulgar fraction one half = fraction one half
            { "\u00BE", "frac34" }, // vulgar fraction three quarters = fraction three quarters
            { "\u00BF", "iquest" }, // inverted question mark = turned question mark
            { "\u00C0", "Agrave" }, // À - uppercase A, grave accent
            { "\u00C1", "Aacute" }, // Á - uppercase A, acute accent
            { "\u00C2", "Acirc" }, // Â - uppercase A, circumflex accent
            { "\u00C3", "Atilde" }, // Ã - uppercase A, tilde
            { "\u00C4", "Auml" }, // Ä - uppercase A, umlaut
            { "\u00C5", "Aring" }, // Å - uppercase A, ring
            { "\u00C6", "AElig" }, // Æ - uppercase AE
            { "\u00C7", "Ccedil" }, // Ç - uppercase C, cedilla
            { "\u00C8", "Egrave" }, // È - uppercase E, grave accent
            { "\u00C9", "Eacute" }, // É - uppercase E, acute accent
            { "\u00CA", "Ecirc" }, // Ê - uppercase E, circumflex accent
            { "\u00CB", "Euml" }, // Ë - uppercase E, umlaut
            { "\u00CC", "Igrave" }, // Ì - uppercase I, grave accent
            { "\u00CD", "Iacute" }, // Í - uppercase I, acute accent
            { "\u00CE", "Icirc" }, // Î - uppercase I, circumflex accent
            { "\u00CF", "Iuml" }, // Ï - uppercase I, umlaut
            { "\u00D0", "ETH" }, // Ð - uppercase Eth, Icelandic
            { "\u00D1", "Ntilde" }, // Ñ - uppercase N, tilde
            { "\u00D2", "Ograve" }, // Ò - uppercase O, grave accent
            { "\u00D3", "Oacute" }, // Ó - uppercase O, acute accent
            { "\u00D4", "Ocirc" }, // Ô - uppercase O, circumflex accent
            { "\u00D5", "Otilde" }, // Õ - uppercase O, tilde
            { "\u00D6", "Ouml" }, // Ö - uppercase O, umlaut
            { "\u00D7", "times" }, // multiplication sign
            { "\u00D8", "Oslash" }, // Ø - uppercase O, slash
            { "\u00D9", "Ugrave" }, // Ù - uppercase U, grave accent
            { "\u00DA", "Uacute" }, // Ú - uppercase U, acute accent
            { "\u00DB", "Ucirc" }, // Û - uppercase U, circumflex accent
            { "\u00DC", "Uuml" }, // Ü - uppercase U, umlaut
            { "\u00DD", "Yacute" }, // Ý - uppercase Y, acute accent
            { "\u00DE", "THORN" }, // Þ - uppercase THORN, Icelandic
            { "\u00DF", "szlig" }, // ß - lowercase sharps, German
            { "\u00E0", "agrave" }, // à - lowercase a, grave accent
            { "\u00E1", "aacute" }, // á - lowercase a, acute accent
            { "\u00E2", "acirc" }, // â - lowercase a, circumflex accent
            { "\u00E3", "atilde" }, // ã - lowercase a, tilde
            { "\u00E4", "auml" }, // ä - lowercase a, umlaut
            { "\u00E5", "aring" }, // å - lowercase a, ring
            { "\u00E6", "aelig" }, // æ - lowercase ae
            { "\u00E7", "ccedil" }, // ç - lowercase c, cedilla
            { "\u00E8", "egrave" }, // è - lowercase e, grave accent
            { "\u00E9", "eacute" }, // é - lowercase e, acute accent
            { "\u00EA", "ecirc" }, // ê - lowercase e, circumflex accent
            { "\u00EB", "euml" }, // ë - lowercase e, umlaut
            { "\u00EC", "igrave" }, // ì - lowercase i, grave accent
            { "\u00ED", "iacute" }, // í - lowercase i, acute accent
            { "\u00EE", "icirc" }, // î - lowercase i, circumflex accent
            { "\u00EF", "iuml" }, // ï - lowercase i, umlaut
            { "\u00F0", "eth" }, // ð - lowercase eth, Icelandic
            { "\u00F1", "ntilde" }, // ñ - lowercase n, tilde
            { "\u00F2", "ograve" }, // ò - lowercase o, grave accent
            { "\u00F3", "oacute" }, // ó - lowercase o, acute accent
            { "\u00F4", "ocirc" }, // ô - lowercase o, circumflex accent
            { "\u00F5", "otilde" }, // õ - lowercase o, tilde
            { "\u00F6", "ouml" }, // ö - lowercase o, umlaut
            { "\u00F7", "divide" }, // division sign
            { "\u00F8", "oslash" }, // ø - lowercase o, slash
            { "\u00F9", "ugrave" }, // ù - lowercase u, grave accent
            { "\u00FA", "uacute" }, // ú - lowercase u, acute accent
            { "\u00FB", "ucirc" }, // û - lowercase u, circumflex accent
            { "\u00FC", "uuml" }, // ü - lowercase u, umlaut
            { "\u00FD", "yacute" }, // ý - lowercase y, acute accent
            { "\u00FE", "thorn" }, // þ - lowercase thorn, Icelandic
            { "\u00FF", "yuml" }, // ÿ - lowercase y, umlaut
    };
    /**
     * Reverse of ESCAPES, mapping an entity name such as amp to the character it stands for;
     * lookups are case-sensitive, so Agrave and agrave are different keys.
     */
    private final static HashMap<String, CharSequence> lookupMap;
    static {
        lookupMap = new HashMap<String, CharSequence>();
        for (final String[] seq : ESCAPES) {
            // seq[1] is the name and seq[0] the character, so the table is inverted here; for
            // example the pair of "<" and "lt" becomes key lt with value <.
            lookupMap.put(seq[1], seq[0]);
        }
    }

    /**
     * Entry point: records the API base address and tries an automatic login with the credentials
     * saved by an earlier login or registration; with no saved user name, login shows the login
     * form instead.
     */
    public static void show(Activity context,String apiurl) {
        webRoot = apiurl;
        String userName = gibfehaf.getConfig(context, "userName", "");
        String passWord = gibfehaf.getConfig(context, "passWord", "");
        // isauto is true so an empty saved user name opens the form quietly instead of producing
        // the enter-account toast.
        login(context, userName, passWord, true);
    }

    /**
     * Shows the login form. Everything runs through runOnUiThread because this is reached from
     * network callbacks via logout and addCenter.
     */
    private static void addLogin(Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearAllControls(context);
                if (viewReg != null) {
                    viewReg.setVisibility(View.GONE);
                }
                if (viewCenter != null) {
                    viewCenter.setVisibility(View.GONE);
                }
                // clearAllControls has just nulled viewLogin, so a new login view is inflated and
                // attached on every call.
                if (viewLogin == null) {
                    viewLogin = (ViewGroup) LinearLayout.inflate(context,
                            Common.getResourceId(context, "R.layout.kami_mine_login"), null);
                    ((ViewGroup) context.getWindow().getDecorView()).addView(viewLogin);
                    EditText etAccountName = viewLogin
                            .findViewById(Common.getResourceId(context, "R.id.edit_accountname"));
                    EditText etPassword = viewLogin.findViewById(Common.getResourceId(context, "R.id.edit_password"));
                    Button btnLogin = viewLogin.findViewById(Common.getResourceId(context, "R.id.btn_login"));
                    TextView tvRegister = viewLogin.findViewById(Common.getResourceId(context, "R.id.tv_register"));
                    CheckBox cbEye = viewLogin.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
                    // Field values are trimmed before login, so surrounding spaces are never sent;
                    // isauto is false so an empty field produces a toast.
                    btnLogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String accountName = etAccountName.getText().toString().trim();
                            String password = etPassword.getText().toString().trim();
                            login(context, accountName, password, false);
                        }
                    });
                    tvRegister.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addReg(context);
                        }
                    });
                    cbEye.setChecked(false);
                    // The eye box switches the field between plain text and the password
                    // variation, which shows or masks the typed characters.
                    cbEye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (isChecked) {
                                etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                            }
                            else {
                                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Detaches every overlay view from the decor view and nulls its field, so the next add method
     * rebuilds it; the floating button img is not touched and stays on screen. Must run on the UI
     * thread, since it changes the view tree.
     */
    private static void clearAllControls(Activity context) {
        ViewGroup vg = (ViewGroup) context.getWindow().getDecorView();
        if (viewReg != null) {
            vg.removeView(viewReg);
            viewReg = null;
        }
        if (viewCenter != null) {
            vg.removeView(viewCenter);
            viewCenter = null;
        }
        if (viewLogin != null) {
            vg.removeView(viewLogin);
            viewLogin = null;
        }
        if (viewPass != null) {
            vg.removeView(viewPass);
            viewPass = null;
        }
    }

    /**
     * Builds the account panel from userInfo. Reached from the info reply through addCenter, so
     * all view work is posted with runOnUiThread; the floating button is hidden while the panel is
     * shown.
     */
    private static void addCenterNow(Activity context) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearAllControls(context);
                if (img != null) {
                    img.setVisibility(View.GONE);
                }
                if (viewCenter == null) {
                    ViewGroup vg = (ViewGroup) context.getWindow().getDecorView();
                    viewCenter = (ViewGroup) LinearLayout.inflate(context,
                            Common.getResourceId(context, "R.layout.kami_mine_center"), null);
                    vg.addView(viewCenter);
                    Button btnCharge = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_charge"));
                    Button btnUnlogin = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_unlogin"));
                    Button btnUpdatePwd = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_updatepwd"));
                    ImageView btnClose = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_close"));
                    // Closing is only allowed for a valid VIP term; otherwise a non-cancellable
                    // dialog offers to exit the process or to stay on the panel.
                    btnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isValid) {
                                clearAllControls(context);
                                img.setVisibility(View.VISIBLE);
                            }
                            else {
                                AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示")
                                        .setMessage("您目前尚无VIP使用权限，请联系商家充值，您也可以点击确定关闭应用").setCancelable(false)
                                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                System.exit(0);
                                                dialog.dismiss();
                                            }
                                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        }).create();
                                ad.setCancelable(false);
                                ad.setInverseBackgroundForced(false);
                                ad.show();
                            }
                        }
                    });
                    // Asks for a card code in a three-line field inside a dialog and sends the
                    // untrimmed text to kamiTopup.
                    btnCharge.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final EditText tvCard = new EditText(context);
                            tvCard.setLayoutParams(
                                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200));
                            tvCard.setLines(3);
                            tvCard.setHint("请输入卡密");
                            AlertDialog ad = new AlertDialog.Builder(context).setView(tvCard)
                                    .setMessage("请联系商家获取卡密并在下面输入，来获得Vip使用时长").setTitle("请输入卡密")
                                    .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String kami = tvCard.getText().toString();
                                            kamiTopup(context, kami);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            ad.setCancelable(false);
                            ad.setInverseBackgroundForced(false);
                            ad.show();
                        }
                    });

                    // Hides the panel and opens the password form; addPass then clears all
                    // overlays, this panel included.
                    btnUpdatePwd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewCenter.setVisibility(View.GONE);
                            addPass(context);
                        }
                    });

                    // Logging out needs confirmation; logout wipes the saved credentials, so the
                    // next show stops at the login form.
                    btnUnlogin.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog ad = new AlertDialog.Builder(context).setTitle("您确定要注销登录吗？")
                                    .setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            logout(context);
                                            dialog.dismiss();
                                        }
                                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            ad.setCancelable(false);
                            ad.setInverseBackgroundForced(false);
                            ad.show();
                        }
                    });

                }

                // Local copy of the panel for the background thread, so the notice is written to
                // the view built in this pass even if viewCenter is cleared or replaced before the
                // HTML is ready.
                final ViewGroup center = viewCenter;
                new Thread() {
                    public void run() {
                        // The notice is unescaped first, so markup delivered as entities such as
                        // &lt;b&gt; becomes real tags, then parsed on this worker thread because
                        // the ImageGetter downloads each img source over the network.
                        final Spanned sp = Html.fromHtml(unescapeHtml3(NoticeContent), new Html.ImageGetter() {
                            @Override
                            public Drawable getDrawable(String source) {
                                // Each img src is fetched with URL.getContent and decoded; bounds
                                // equal to the intrinsic size draw the image at its natural size.
                                try {
                                    URL url = new URL(source);
                                    InputStream inputStream = (InputStream) url.getContent();
                                    Drawable d = Drawable.createFromStream(inputStream, "src");
                                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                                    inputStream.close();
                                    return d;
                                }
                                catch (Exception e) {
                                    // Any failure, such as a bad URL, a network error or
                                    // undecodable data, yields a null drawable for that image
                                    // instead of ending the thread.
                                    return null;
                                }
                            }
                        }, null);
                        // Setting the text must happen on the UI thread, so the parsed Spanned is
                        // handed back through runOnUiThread.
                        context.runOnUiThread(new Runnable() {
                            public void run() {
                                TextView tvnoticecontent = center
                                        .findViewById(Common.getResourceId(context, "R.id.tv_noticecontent"));
                                tvnoticecontent.setText(sp);
                            }
                        });

                    }
                }.start();

                // Reads the info reply's data object; a missing key, an unparseable date or a null
                // userInfo throws, is printed, and leaves the info text and button as they were.
                try {

                    TextView tvInfo = viewCenter.findViewById(Common.getResourceId(context, "R.id.tv_info"));
                    String data = userInfo.get("data").toString();
                    JSONObject donjson = new JSONObject(data);
                    String vipExpDate = donjson.get("vipExpDate").toString();
                    String expTime = donjson.get("vipExpTime").toString();
                    String acctno = donjson.get("acctno").toString();
                    // Dashes become slashes before the deprecated Date(String) constructor parses
                    // the value; text it cannot read throws IllegalArgumentException, caught
                    // below.
                    Date ddate = new Date(vipExpDate.replace("-", "/"));

                    // Valid only when the expiry instant is strictly later than now; an expiry
                    // equal to now counts as expired.
                    isValid = ddate.after(new Date());

                    // When vipExpTime equals this value the code treats the term as eternal: the
                    // permanent label replaces the date and the top-up button is hidden.
                    boolean iseternal = "9999999999".equals(expTime);
                    String showdate = iseternal ? "永久" : vipExpDate;
                    tvInfo.setText("欢迎【" + acctno + "】，" + (isValid ? "您的VIP使用期限为：" + showdate + "，" : "您目前尚无VIP使用权限，")
                            + (iseternal ? "您可尊享使用本软件提供的全部功能。" : "您可以点击下面的卡密充值按钮进行使用期限的充值，充值后即可尊享使用本软件提供的全部功能。"));

                    Button btnCharge = viewCenter.findViewById(Common.getResourceId(context, "R.id.btn_charge"));
                    // Top-up is hidden only for an eternal term; expired and dated accounts keep
                    // the button.
                    btnCharge.setVisibility(iseternal ? View.GONE : View.VISIBLE);

                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Redeems a card code by posting it with the token and a millisecond timestamp to kamiTopup;
     * on code 200 addCenter refetches info and rebuilds the panel so the new term shows, and any
     * other code produces a failure toast.
     */
    private static void kamiTopup(Activity context, String kami) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("time", (new Date().getTime()) + "");
        params.put("kami", kami);
        // post sends the params to webRoot plus the endpoint name; only onParseResponse acts on
        // the reply, the other two callbacks are empty.
        jijhefem.post(webRoot + "kamiTopup", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);
                Log.e("======>", str + "");
                // An empty body returns null without a toast; a parsed non-200 reply or a parse
                // error returns true.
                if (!"".equals(str)) {
                    try {
                        JSONObject json1 = new JSONObject(str);
                        String msg = json1.get("msg").toString();
                        String code = json1.get("code").toString();
                        if ("200".equals(code)) {
                            addCenter(context);
                            return null;
                        }
                        gibfehaf.showToast(context, "卡密充值失败，请联系商户解决");
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Forgets the session and the saved credentials, then shows the login form; with the saved
     * user name now empty, the next show stops at the form instead of logging in.
     */
    private static void logout(Activity context) {
        token = null;
        userInfo = null;
        gibfehaf.setConfig(context, "userName", "");
        gibfehaf.setConfig(context, "passWord", "");
        addLogin(context);
    }

    private static void addCenter(Activity context) {
        addCenter(context, true);
    }

    /**
     * Fetches account info with the current token. With showCenter true the reply rebuilds the
     * account panel; with false it only refreshes userInfo, which login uses so the data is ready
     * without the panel appearing. Without a token the login form is shown and no request is made.
     */
    private static void addCenter(Activity context, boolean showCenter) {
        if (token == null) {
            addLogin(context);
            return;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("time", (new Date().getTime()) + "");
        jijhefem.post(webRoot + "info", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);
                Log.e("======>", str + "");
                if (!"".equals(str)) {
                    try {
                        JSONObject json1 = new JSONObject(str);
                        String msg = json1.get("msg").toString();
                        String code = json1.get("code").toString();
                        // On success the reply replaces userInfo whole; any other code logs out
                        // and toasts the server's msg.
                        if ("200".equals(code)) {
                            userInfo = json1;
                            if (showCenter) {
                                addCenterNow(context);
                            }
                            return null;
                        }
                        logout(context);
                        gibfehaf.showToast(context, msg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Validates the registration form and posts account, password, device id and timestamp to reg.
     * Checks run in order and stop at the first failure: empty account, empty password, mismatched
     * confirmation, then special characters in account or password as judged by
     * Common.HasSpecialChar.
     */
    private static void reg(Activity context, String accountName, String password, String password1) {
        if (accountName.equals("")) {
            gibfehaf.showToast(context, "请输入登录帐号");
            return;
        }
        if (password.equals("")) {
            gibfehaf.showToast(context, "请输入登录密码");
            return;
        }
        if (!password.equals(password1)) {
            gibfehaf.showToast(context, "请确保两次输入的密码一致");
            return;
        }
        if (Common.HasSpecialChar(accountName)) {
            gibfehaf.showToast(context, "帐号不能包含引号等特殊符号，请重新输入");
            return;
        }
        if (Common.HasSpecialChar(password)) {
            gibfehaf.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", accountName);
        params.put("password", password);
        // The device id from gibfehaf.getUniqueId travels with both registration and login
        // requests.
        params.put("udid", gibfehaf.getUniqueId(context));
        params.put("time", (new Date().getTime()) + "");

        jijhefem.post(webRoot + "reg", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);
                Log.e("======>", str + "");
                if (!"".equals(str)) {
                    try {
                        JSONObject json1 = new JSONObject(str);
                        String msg = json1.get("msg").toString();
                        String code = json1.get("code").toString();
                        // Registration success saves the credentials and logs in with them
                        // straight away; isauto false keeps the normal form checks.
                        if ("200".equals(code)) {
                            gibfehaf.setConfig(context, "userName", accountName);
                            gibfehaf.setConfig(context, "passWord", password);
                            login(context, accountName, password, false);
                            return null;
                        }
                        gibfehaf.showToast(context, msg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Changes the password. Parameters are new password, confirmation and old password, in that
     * order, and only the new one is checked for special characters. The request sends the old
     * password as password and the new one as newPassword.
     */
    private static void pass(Activity context, String password, String password1, String password2) {
        if (password2.equals("")) {
            gibfehaf.showToast(context, "请输入旧密码");
            return;
        }
        if (password.equals("")) {
            gibfehaf.showToast(context, "请输入新密码");
            return;
        }
        if (!password.equals(password1)) {
            gibfehaf.showToast(context, "请确保两次输入的密码一致");
            return;
        }

        if (Common.HasSpecialChar(password)) {
            gibfehaf.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", token);
        params.put("password", password2);
        params.put("newPassword", password);
        params.put("time", (new Date().getTime()) + "");

        jijhefem.post(webRoot + "modifyPwd", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            // A failed request goes back to the account panel through addCenter.
            @Override
            public void onFailure(int statusCode, String error_msg) {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addCenter(context);
                    }
                });
            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);
                Log.e("======>", str + "");
                if (!"".equals(str)) {
                    try {
                        JSONObject json1 = new JSONObject(str);
                        String msg = json1.get("msg").toString();
                        String code = json1.get("code").toString();
                        // Code 200 rebuilds the account panel; no return follows, so the server
                        // msg is toasted for success and failure alike.
                        if ("200".equals(code)) {
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    addCenter(context);
                                }
                            });

                        }
                        gibfehaf.showToast(context, msg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });
    }

    /**
     * Validates credentials and posts them with device id and timestamp to logon. With isauto true
     * an empty account opens the login form instead of a toast, which is how show handles a first
     * run; the remaining checks mirror reg without the confirmation field.
     */
    private static void login(Activity context, String accountName, String password, boolean isauto) {

        if (isauto && "".equals(accountName)) {
            addLogin(context);
            return;
        }
        if (accountName.equals("")) {
            gibfehaf.showToast(context, "请输入登录帐号");
            return;
        }
        if (password.equals("")) {
            gibfehaf.showToast(context, "请输入登录密码");
            return;
        }

        if (Common.HasSpecialChar(accountName)) {
            gibfehaf.showToast(context, "帐号不能包含引号等特殊符号，请重新输入");
            return;
        }
        if (Common.HasSpecialChar(password)) {
            gibfehaf.showToast(context, "密码不能包含引号等特殊符号，请重新输入");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("account", accountName);
        params.put("password", password);
        params.put("udid", gibfehaf.getUniqueId(context));
        params.put("time", (new Date().getTime()) + ""); // 时间戳

        jijhefem.post(webRoot + "logon", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            // A transport failure shows a dialog that cannot be cancelled and whose only button
            // exits the process.
            @Override
            public void onFailure(int statusCode, String error_msg) {
                AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示")
                        .setMessage("网络错误或者接口地址有误，请联系商家解决").setCancelable(false)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                System.exit(0);
                                dialog.dismiss();
                            }
                        }).create();
                ad.setCancelable(false);
                ad.setInverseBackgroundForced(false);
                ad.show();

            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);

                if (!"".equals(str)) {
                    try {
                        JSONObject json = new JSONObject(str);
                        String msg = json.get("msg").toString();
                        String code = json.get("code").toString();
                        // Every reply must carry time; one without it throws before code is
                        // checked, so neither the success path nor logout runs and the catch
                        // returns true.
                        String serverTime = json.get("time").toString();
                        if ("200".equals(code)) {
                            // Server seconds times 1000 are compared with the device clock in
                            // milliseconds, and more than 60000 ms apart blocks login. For example
                            // server time 1000 s is 1,000,000 ms; a device clock of 1,075,000 ms
                            // is 75,000 ms off, so the exit-only dialog appears and nothing is
                            // saved.
                            if ((Math.abs((Long.parseLong(serverTime) * 1000) - (new Date().getTime())) > 60000)) {
                                context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog ad = new AlertDialog.Builder(context).setTitle("提示")
                                                .setMessage("您手机的时间不正确，请校正后继续").setCancelable(false)
                                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        System.exit(0);
                                                        dialog.dismiss();
                                                    }
                                                }).create();
                                        ad.setCancelable(false);
                                        ad.setInverseBackgroundForced(false);
                                        ad.show();
                                    }
                                });
                                return null;
                            }
                            // After a good login the credentials are saved for the next automatic
                            // login, then version and notice data are requested; that request is
                            // independent of the ones below, so its reply may arrive before or
                            // after them.
                            gibfehaf.setConfig(context, "userName", accountName);
                            gibfehaf.setConfig(context, "passWord", password);
                            getinfo(context);
                            // loginSuccess must run before addCenter, since it stores the token
                            // and addCenter falls back to the login form while token is null;
                            // addCenter(false) then loads userInfo without showing the panel.
                            loginSuccess(context, json);
                            addCenter(context, false);
                            return null;
                        }
                        // Any non-200 code, including a bad saved password during automatic login,
                        // wipes the saved credentials and shows the form with the server message.
                        logout(context);
                        gibfehaf.showToast(context, msg);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                }
                return null;
            }
        });

    }

    /**
     * Requests ini with no parameters and no token, so it works before a session exists. From data
     * it reads bb as the version, new_content and new_url for the update dialog, and
     * notice.content for the account panel.
     */
    private static void getinfo(Activity context) {
        Map<String, Object> params = new HashMap<String, Object>();
        jijhefem.post(webRoot + "ini", params, new eifdiegh() {
            @Override
            public void onResponse(Object response) {
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {

            }

            @Override
            public Object onParseResponse(eebedeek response) {
                String str = super.getRetString(response.inputStream);
                Log.e("======>info:", str);
                if (!"".equals(str)) {
                    try {
                        JSONObject jmain = new JSONObject(str);
                        String code = jmain.get("code").toString();
                        if ("200".equals(code)) {
                            try {
                                String data = jmain.get("data").toString();
                                JSONObject json1 = new JSONObject(data);
                                String version = json1.get("bb").toString();
                                String new_content = json1.get("new_content").toString();
                                String new_url = json1.get("new_url").toString();

                                // getJSONObject throws when notice is missing or not an object;
                                // the inner catch then skips both the notice and the version
                                // check.
                                JSONObject njson = json1.getJSONObject("notice");
                                String content = njson.get("content").toString();
                                // A JSON null renders as the text null through toString, so that
                                // string is treated like an empty notice and the previous
                                // NoticeContent is kept.
                                if (content != null && !"".equals(content) && !"null".equals(content)) {
                                    NoticeContent = content;
                                }
                                updateVersion(context, version, new_content, new_url);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Returns true for a non-200 code or an unparseable body, and null
                            // otherwise, including after an inner parse failure.
                            return true;
                        }

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }
                return null;
            }

        });

    }

    /**
     * Offers an update whenever the server version differs from gibfehaf.getVersionName in either
     * direction; equal strings show nothing. Confirm passes new_url to gibfehaf.download, cancel
     * just closes the dialog.
     */
    private static void updateVersion(Activity context, String version, String new_content, String new_url) {
        if (version != null && !version.equals(gibfehaf.getVersionName(context))) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog ad = new AlertDialog.Builder(context).create();
                    ad.setTitle("新版本检测");
                    ad.setMessage(new_content);// 设置升级提示的内容
                    ad.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gibfehaf.download(context, new_url);
                            dialog.dismiss();
                        }
                    });
                    ad.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    ad.setCancelable(false);
                    // setCancelable(false) stops Back from closing the dialog, and the search key
                    // is consumed here; other keys fall through.
                    ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            }
                            return false;
                        }
                    });
                    ad.show();

                }
            });

        }

    }

    /**
     * Reads data.token and data.info from the logon reply and stores the token first, then starts
     * the floating button; a valid term gets a welcome toast, while an expired one opens the
     * account panel at once so the user can top up.
     */
    private static void loginSuccess(Activity context, JSONObject json) {
        try {
            String data = json.get("data").toString();
            JSONObject donjson = new JSONObject(data);
            token = donjson.get("token").toString();

            JSONObject infojson = donjson.getJSONObject("info");
            String vipExpDate = infojson.get("vipExpDate").toString();
            String acctno = infojson.get("acctno").toString();
            String vipExpTime = infojson.get("vipExpTime").toString();
            // Same dash-to-slash parse as addCenterNow; a failure here lands in the catch before
            // the floating button is started, so neither the button nor the toast appears.
            Date ddate = new Date(vipExpDate.replace("-", "/"));
            showFloatButton(context);
            if (ddate.after(new Date())) {
                gibfehaf.showToast(context,
                        "欢迎【" + acctno + "】" + "，您的VIP使用期限为：" + (("9999999999".equals(vipExpTime) ? "永久" : vipExpDate)));
            }
            else {
                addCenter(context);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the registration form. Unlike addLogin it changes views directly, so it relies on
     * being called from a click handler already on the UI thread.
     */
    private static void addReg(Activity context) {
        // Clears all overlays first, including the login form that opened this one.
        clearAllControls(context);
        if (viewReg == null) {
            viewReg = (ViewGroup) LinearLayout.inflate(context,
                    Common.getResourceId(context, "R.layout.kami_mine_reg"), null);
            ((ViewGroup) context.getWindow().getDecorView()).addView(viewReg);

            EditText etAccountName = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_accountname"));
            Button btnReg = viewReg.findViewById(Common.getResourceId(context, "R.id.btn_reg"));
            TextView tvGologin = viewReg.findViewById(Common.getResourceId(context, "R.id.tv_gologin"));
            final CheckBox cb_eye = viewReg.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
            final EditText etPassword = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_password"));
            CheckBox cb_eye1 = viewReg.findViewById(Common.getResourceId(context, "R.id.cb_eye1"));
            final EditText etPassword1 = viewReg.findViewById(Common.getResourceId(context, "R.id.edit_password1"));
            cb_eye.setChecked(false);
            cb_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else {
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
            cb_eye1.setChecked(false);
            cb_eye1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else {
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            // All three fields are trimmed before reg compares and sends them.
            btnReg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String accountName = etAccountName.getText().toString().trim();
                    String password = etPassword.getText().toString().trim();
                    String password1 = etPassword1.getText().toString().trim();
                    reg(context, accountName, password, password1);
                }
            });
            tvGologin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addLogin(context);
                }
            });
        }
    }

    /**
     * Shows the password change form. Its close button goes back through addCenter, which
     * refetches info before rebuilding the panel. Called from a click handler, so it already runs
     * on the UI thread.
     */
    private static void addPass(Activity context) {
        clearAllControls(context);
        if (viewPass == null) {
            viewPass = (ViewGroup) LinearLayout.inflate(context,
                    Common.getResourceId(context, "R.layout.kami_mine_pass"), null);
            ((ViewGroup) context.getWindow().getDecorView()).addView(viewPass);
            Button btnPass = viewPass.findViewById(Common.getResourceId(context, "R.id.btn_pass"));
            CheckBox cb_eye = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye"));
            final EditText etPassword = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password"));
            CheckBox cb_eye1 = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye1"));
            final EditText etPassword1 = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password1"));
            CheckBox cb_eye2 = viewPass.findViewById(Common.getResourceId(context, "R.id.cb_eye2"));
            final EditText etPassword2 = viewPass.findViewById(Common.getResourceId(context, "R.id.edit_password2"));
            ImageView btnClose = viewPass.findViewById(Common.getResourceId(context, "R.id.btn_close"));
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addCenter(context);
                }
            });
            cb_eye.setChecked(false);
            cb_eye.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else {
                        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
            cb_eye1.setChecked(false);
            cb_eye1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else {
                        etPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });
            cb_eye2.setChecked(false);
            cb_eye2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        etPassword2.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                    else {
                        etPassword2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            });

            btnPass.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Field order matters: edit_password is the new password, edit_password1 its
                    // confirmation and edit_password2 the old one, matching pass's parameters.
                    String password = etPassword.getText().toString().trim();
                    String password1 = etPassword1.getText().toString().trim();
                    String password2 = etPassword2.getText().toString().trim();
                    pass(context, password, password1, password2);
                }
            });
        }
    }

    /**
     * Creates the floating button on the decor view at a 47 dp inset from the top-left, wires
     * dragging, edge snapping and tap-to-open, then parks it half hidden on the left edge. The
     * activity is stored in a static field for the hide timer.
     */
    private static void showFloatButton(final Activity context) {
        CardCheck.context = context;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (viewLogin != null) {
                    viewLogin.setVisibility(View.GONE);
                }
                if (viewReg != null) {
                    viewReg.setVisibility(View.GONE);
                }
                // Sizes are pixels from Common.dp2px; halfWidth drives every snap offset below.
                width = Common.dp2px(47, context); // 小球宽度
                width1 = Common.dp2px(47, context); // 大球宽度
                halfWidth = Common.dp2px(24, context); // 一半小球的宽度
                int statusHeight = Common.dp2px(47, context);
                WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                // Full display size in pixels, read once; a later rotation does not update the
                // snap limits.
                screen_height = wmManager.getDefaultDisplay().getHeight(); // 得到屏幕高度
                screen_width = wmManager.getDefaultDisplay().getWidth(); // 得到屏幕宽度
                // statusHeight serves as both the button's height and its starting top and left
                // margins.
                wmParams = new FrameLayout.LayoutParams(width1, statusHeight, Gravity.LEFT | Gravity.TOP);
                wmParams.setMargins(statusHeight, statusHeight, 0, 0);
                img = new ImageView(context);
                img.setImageResource(Common.getResourceId(context, "R.drawable.kami_floatbutton")); // 中间点图片
                if (img.getParent() != null) {
                    return;
                }
                ((ViewGroup) context.getWindow().getDecorView()).addView(img, wmParams);
                img.bringToFront();

                // Brings the button to the front at the start and about one second in, then once
                // more when the two-second timer finishes, so views added to the decor view just
                // after it do not cover it.
                new CountDownTimer(2000, 1000) { // 调整计时器，每隔1秒，保证悬浮球在顶层
                    @Override
                    public void onTick(long arg0) {
                        if (img != null) {
                            img.bringToFront(); // 设置在最顶层
                        }
                    }

                    @Override
                    public void onFinish() {
                        if (img != null) {
                            img.bringToFront(); // 设置在最顶层
                        }
                    }
                }.start();

                // A gesture whose margins end within 20 px of where they began counts as a tap and
                // opens the account panel; a larger move drags and may snap to an edge. Returning
                // true for every event, ACTION_DOWN included, keeps the rest of the gesture coming
                // to this listener.
                img.setOnTouchListener(new View.OnTouchListener() {
                    // tag 0 means the next event records the starting margins for the tap test; a
                    // move sets it to 1, and only a drag's ACTION_UP resets it.
                    int oldOffsetX, oldOffsetY, tag = 0;// 悬浮球所需成员变量
                    float lastX, lastY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        int action = event.getAction();
                        float x = event.getX();
                        float y = event.getY();
                        // Starting margins are captured on the first event of a gesture while tag
                        // is 0, normally ACTION_DOWN.
                        if (tag == 0) {
                            oldOffsetX = wmParams.leftMargin; // 偏移量
                            oldOffsetY = wmParams.topMargin;
                        }
                        if (action == MotionEvent.ACTION_DOWN) {
                            lastX = x;
                            lastY = y;
                        }
                        else if (action == MotionEvent.ACTION_MOVE) {
                            // Each move adds a third of the distance from the down point, both in
                            // the view's own coordinates; the float is cut to int before the
                            // division, so a delta of 8.9 px gives 8 / 3 = 2 px.
                            wmParams.leftMargin += (int) (x - lastX) / 3; // 减小偏移量
                            wmParams.topMargin += (int) (y - lastY) / 3; // 减小偏移量
                            tag = 1;
                            img.setLayoutParams(wmParams);
                        }
                        else if (action == MotionEvent.ACTION_UP) {
                            // Margins before any snapping, used by the tap test below.
                            int newOffsetX = wmParams.leftMargin;
                            int newOffsetY = wmParams.topMargin;
                            // Restart the idle timer on every release, before snapping.
                            scheduleTimeout(); // 发起定时，在规定时间内隐藏
                            // loc records which edge the button snapped to; when several checks
                            // match the last one wins, so a release in the bottom-right corner
                            // gives 4.
                            int loc = 0;
                            // Within 10 px of the top, the button moves up by half a width so only
                            // its lower half shows.
                            if (wmParams.topMargin <= 10) // 上贴边
                            {
                                wmParams.topMargin = -1 * (halfWidth);
                                show(false, context, 1);
                                loc = 1;
                            }
                            if (wmParams.leftMargin <= 10) // 左贴边
                            {
                                wmParams.leftMargin = -1 * (halfWidth);
                                show(false, context, 2);
                                loc = 2;
                            }
                            // The right snap starts three half-widths before the screen edge and
                            // leaves one half-width visible; with halfWidth 72 on a 1080 px
                            // screen, any left margin from 864 snaps to 1008.
                            if (wmParams.leftMargin >= screen_width - (halfWidth * 3)) // 右贴边
                            {
                                wmParams.leftMargin = screen_width - (halfWidth);
                                show(false, context, 3);
                                loc = 3;
                            }
                            // The bottom limit is also the bottom resting place, five half-widths
                            // above the screen height, so the button is clamped there rather than
                            // half hidden.
                            if (wmParams.topMargin >= screen_height - (halfWidth * 5)) // 下贴边
                            {
                                wmParams.topMargin = screen_height - (halfWidth * 5);
                                show(false, context, 4);
                                loc = 4;
                            }
                            // The tap test compares margins from the start of the gesture with
                            // those before snapping; within 20 px on both axes it pulls the button
                            // out from the snapped edge and opens the account panel.
                            if ((Math.abs(oldOffsetX - newOffsetX) <= 20) && (Math.abs(oldOffsetY - newOffsetY) <= 20)) {
                                show(true, context, loc);
                                addCenter(context);
                            }
                            else {
                                // Only a drag clears tag, so the next gesture records fresh
                                // starting margins.
                                tag = 0;
                            }
                        }
                        return true;
                    }
                });
                // Start the idle timer, then park the button at the left edge, thirteen
                // half-widths down.
                scheduleTimeout(); // 发起定时，在规定时间内隐藏
                show(true, context, 5);
            }
        });

    }

    /**
     * True while a session token is held.
     */
    private static boolean isLogin() {
        if (token == null) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Replaces any pending hide with one that runs TIMEOUT_MILLS later. Reads img, so it must not
     * run before showFloatButton has created the button.
     */
    public static void scheduleTimeout() {
        cancel();
        handlerHide.postDelayed(() -> {
            // Syncs the shared params with the view before checking its position.
            wmParams = (FrameLayout.LayoutParams) img.getLayoutParams();
            // Only a button resting away from all four snapped positions is tucked away; one
            // already at an edge is left alone.
            if (wmParams.topMargin != -1 * (halfWidth) && wmParams.leftMargin != -1 * (halfWidth)
                    && wmParams.leftMargin != screen_width - (halfWidth)
                    && wmParams.topMargin != screen_height - (halfWidth * 5)) {
                show(false, context, 5);
                cancel();
            }
        }, TIMEOUT_MILLS);
    }

    public static void cancel() {
        // A null token removes every callback and message on handlerHide, which only ever holds
        // the hide timer.
        handlerHide.removeCallbacksAndMessages(null);
    }

    /**
     * Moves and resizes the floating button. isShow true pulls it out from the edge given by loc
     * (1 top, 2 left, 3 right, 4 bottom); loc 5 parks it half hidden on the left edge thirteen
     * half-widths down; loc 0 means no edge. Ends by applying wmParams to img, so callers only
     * change margins.
     */
    private static void show(boolean isShow, Activity context, int loc) {
        if (isShow) {
            scheduleTimeout();
            if (loc == 1) {
                wmParams.topMargin = halfWidth;
            }
            if (loc == 2) {
                wmParams.leftMargin = halfWidth;
            }
            if (loc == 3) {
                // Pulled out from the right, the left margin becomes ten half-widths short of the
                // screen width; with halfWidth 72 on a 1080 px screen that is 360.
                wmParams.leftMargin = screen_width - halfWidth * 10;
            }
            if (loc == 4) {
                wmParams.topMargin = screen_height - halfWidth * 5;
            }
            // An edge tap cancels the timer scheduled above; the edge check below arms it again if
            // the button now sits away from every edge.
            if (loc != 0 && loc != 5) {
                cancel();
            }
        }
        // Edge means the exact margin values written by the snap code; any other position counts
        // as free and gets an idle timer.
        boolean isEdge = (wmParams.topMargin == -1 * (halfWidth)) || (wmParams.leftMargin == -1 * (halfWidth))
                || (wmParams.leftMargin == screen_width - (halfWidth))
                || (wmParams.topMargin == screen_height - (halfWidth * 5));
        if (!isEdge) {
            scheduleTimeout();
        }
        // Parking overrides both margins regardless of isShow.
        if (loc == 5) {
            wmParams.topMargin = 13 * halfWidth;
            wmParams.leftMargin = -1 * halfWidth;
        }
        // width and width1 are both set from 47 dp in showFloatButton, so both branches give the
        // same width there.
        if (!isShow) {
            wmParams.width = width1;
        }
        else {
            wmParams.width = width;
        }
        img.setLayoutParams(wmParams);
    }

    /**
     * Replaces named entities from ESCAPES and decimal or hexadecimal numeric entities with their
     * characters, leaving anything unrecognised as written. The output is built lazily: if nothing
     * is replaced the input object itself is returned, and a null input throws
     * NullPointerException on length(). For example a&lt;b&#65; becomes a<bA.
     */
    public static final String unescapeHtml3(final String input) {
        StringWriter writer = null;
        int len = input.length();
        // i always points one past the candidate '&', so charAt(i - 1) is the ampersand and
        // charAt(i) the first name character; st marks the start of text not yet copied.
        int i = 1;
        int st = 0;
        while (true) {
            // look for '&'
            while (i < len && input.charAt(i - 1) != '&') {
                i++;
            }
            // Reaching len means no '&' followed by at least one character remains.
            if (i >= len) {
                break;
            }

            // found '&', look for ';'
            int j = i;
            // Scan at most MAX_ESCAPE + 1 characters for the closing ';'.
            while (j < len && j < i + MAX_ESCAPE + 1 && input.charAt(j) != ';') {
                j++;
            }
            // Skip this '&' when no ';' comes before the end, the name is shorter than MIN_ESCAPE,
            // or no ';' appears within MAX_ESCAPE characters; in &x; the name has length 1 and
            // stays literal.
            if (j == len || j < i + MIN_ESCAPE || j == i + MAX_ESCAPE + 1) {
                i++;
                continue;
            }

            // found escape
            if (input.charAt(i) == '#') {
                // numeric escape
                int k = i + 1;
                // A leading x or X after '#' switches to base 16, so &#x41; and &#65; both give A.
                int radix = 10;

                final char first = input.charAt(k);
                if (first == 'x' || first == 'X') {
                    k++;
                    radix = 16;
                }

                try {
                    // Digits run up to the ';'; empty or invalid digits, as in &#x;, throw
                    // NumberFormatException and the text is left as written.
                    int entityValue = Integer.parseInt(input.substring(k, j), radix);

                    if (writer == null) {
                        writer = new StringWriter(input.length());
                    }
                    writer.append(input.substring(st, i - 1));

                    // Code points above 0xFFFF need a surrogate pair, written as two chars.
                    if (entityValue > 0xFFFF) {
                        final char[] chrs = Character.toChars(entityValue);
                        writer.write(chrs[0]);
                        writer.write(chrs[1]);
                    }
                    else {
                        // write(int) writes the value as a single UTF-16 char.
                        writer.write(entityValue);
                    }

                } catch (NumberFormatException ex) {
                    // Move past this '&' and keep scanning; st is unchanged, so the skipped text
                    // is copied with the next replacement or at the end.
                    i++;
                    continue;
                }
            }
            else {
                // named escape
                CharSequence value = lookupMap.get(input.substring(i, j));
                // Names missing from lookupMap, including wrong case, are left as written.
                if (value == null) {
                    i++;
                    continue;
                }

                if (writer == null) {
                    writer = new StringWriter(input.length());
                }
                writer.append(input.substring(st, i - 1));

                writer.append(value);
            }

            // skip escape
            st = j + 1;
            // Resume after the ';'; text from st on has not been copied yet.
            i = st;
        }

        // Copy the tail after the last replaced entity.
        if (writer != null) {
            writer.append(input.substring(st, len));
            return writer.toString();
        }
        // Nothing was replaced, so the original string is returned unchanged.
        return input;
    }
}
