/*
 * Runs an overlay menu for a TV browser screen: seven D-pad-focusable buttons (back, forward,
 * home, refresh, address, collect, exit) plus an address bar for typing a URL or search words.
 * Each button's focus listener redraws a shared background and the button's icon through
 * ImageResourceManager, and every click goes through clickButton. show and hide switch the parent
 * view's visibility and load or free all images, while updateBackForwardImageResource supplies the
 * history flags that the back and forward buttons read. Text comes from a remote phone IME through
 * ImeReceiverPin, or from the local soft keyboard as a fallback, and urlInputDone closes
 * everything and opens the result in a new tab. initial must run after inflation and before any
 * other method, because it looks up every child view.
 */
package org.chromium.caster_receiver_apk.CustomApp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.seldanix.process_utils.ImageResourceManager;

import com.seldanix.h5runtime.BrowserNavigationDelegate;
import com.seldanix.h5runtime.PageTab;
import com.seldanix.h5runtime.PageTabsManager;
import com.seldanix.service_client.ImeReceiverPin;

import org.chromium.caster_receiver_apk.R;
import org.chromium.caster_receiver_apk.TvMainActivity;
import org.chromium.caster_receiver_apk.SubModule.SystemJsDelegate;
import org.chromium.content.browser.CurrentVersion;
import org.chromium.userlog.UserLog;

/**
 * Implements ImeReceiverPin.JavaImeCallback so a remote IME session started in startImeInput can
 * submit the address text through onAction.
 */
public class MenuLayoutView extends FrameLayout implements ImeReceiverPin.JavaImeCallback {

    private final static String TAG =  "MenuLayoutView";
    private FrameLayout mMenuLayoutContentBackground;
    private FrameLayout mInputContainer;
    private EditText mAddressInput;
    private Button mButtonOk;

    /**
     * History flags, written only by updateBackForwardImageResource. They pick the enabled or
     * disabled back and forward icons and decide whether those buttons navigate or just close the
     * menu.
     */
    private boolean mHistoryCanBack = false;
    private boolean mHistoryCanForward = false;
    private FrameLayout mBackView;
    private FrameLayout mForwardView;

    /**
     * Reflects the parent's visibility only as set by show and hide; changing the parent's
     * visibility anywhere else would leave it stale.
     */
    private boolean mIsMenuVisible = false;
    private boolean mIsInputVisible = false;

    private Context mContext;
    private TvMainActivity mActivity;
    private LinearLayout mBtnBackView;
    private LinearLayout mBtnForwardView;
    private LinearLayout mBtnHomeView;
    private LinearLayout mBtnAddressView;
    private LinearLayout mBtnCollectView;
    private LinearLayout mBtnRefreshView;
    private LinearLayout mBtnExitView;
    /**
     * Base address of the QR code image; loadImageResource adds a ver_name query parameter to it.
     */
    private static final String QRCODE_URL = "http://www.tvcast-maker.example/app/html/qrcode/download.html";

    /**
     * Layout-inflation constructor. Children are not looked up here; initial does that after
     * inflation has finished.
     */
    public MenuLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    public void initial(TvMainActivity activity) {
        mActivity = activity;
        mMenuLayoutContentBackground = (FrameLayout) findViewById(R.id.menu_layout_content_background);
        mInputContainer= (FrameLayout) findViewById(R.id.input_container);
        // The address bar starts hidden and only appears through showAddressBar.
        mInputContainer.setVisibility(View.GONE);
        mAddressInput = (EditText) findViewById(R.id.address_input);
        mButtonOk = (Button) findViewById(R.id.input_ok);
        initialAddressInputView();

        mBtnBackView = (LinearLayout) findViewById(R.id.btn_icon_back);
        // Each button's focus listener paints the shared background with the drawable for that
        // button's position and swaps its own icon between focus and default images.
        mBtnBackView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left);
                    changeImageResource(mBackView, R.drawable.tv_webview_back_focus);
                }
                else {
                    // When focus leaves, back shows its disabled icon if there is no history, so
                    // the image keeps matching what a click would do.
                    if (mHistoryCanBack) {
                        changeImageResource(mBackView, R.drawable.tv_webview_back_default);
                    }
                    else {
                        changeImageResource(mBackView, R.drawable.tv_webview_back_disable);
                    }

                }
            }

        });
        // mBackView is assigned after its listener is registered, which works because the listener
        // only runs later, on a focus change.
        mBackView = (FrameLayout) findViewById(R.id.icon_back);
        mBtnForwardView = (LinearLayout) findViewById(R.id.btn_icon_forward);
        mBtnForwardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right);
                    changeImageResource(mForwardView, R.drawable.tv_webview_forward_focus);
                }
                else {
                    if (mHistoryCanForward) {
                        changeImageResource(mForwardView, R.drawable.tv_webview_forward_default);
                    }
                    else {
                        changeImageResource(mForwardView, R.drawable.tv_webview_forward_disable);
                    }

                }
            }

        });
        mForwardView = (FrameLayout) findViewById(R.id.icon_forward);


        // Home, exit, refresh, address and collect have no enabled state, so focus loss always
        // restores their default icon.
        mBtnHomeView = (LinearLayout) findViewById(R.id.btn_icon_home);
        mBtnHomeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                // The icon frame is looked up again on each focus change instead of being kept in
                // a field.
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_home);
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_center);
                    changeImageResource(imv, R.drawable.tv_webview_gohome_focus);
                }
                else {
                    changeImageResource(imv, R.drawable.tv_webview_gohome_default);
                }

            }

        });

        mBtnExitView = (LinearLayout) findViewById(R.id.btn_icon_exit);
        mBtnExitView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_exit);
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left_down);
                    changeImageResource(imv, R.drawable.tv_webview_return_focus);
                }
                else {
                    changeImageResource(imv, R.drawable.tv_webview_return_default);
                }

            }
        });

        mBtnRefreshView = (LinearLayout) findViewById(R.id.btn_icon_refresh);
        mBtnRefreshView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_refresh);
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right_down);
                    changeImageResource(imv, R.drawable.tv_webview_reload_focus);
                }
                else {
                    changeImageResource(imv, R.drawable.tv_webview_reload_default);
                }

            }
        });

        mBtnAddressView = (LinearLayout) findViewById(R.id.btn_icon_address);
        mBtnAddressView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_address);
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_left_top);
                    changeImageResource(imv, R.drawable.tv_webview_input_focus);
                }
                else {
                    changeImageResource(imv, R.drawable.tv_webview_input_default);
                }
            }
        });

        mBtnCollectView = (LinearLayout) findViewById(R.id.btn_icon_collect);
        mBtnCollectView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            @SuppressLint("NewApi")
            public void onFocusChange(View v, boolean hasFocus) {
                FrameLayout imv = (FrameLayout) findViewById(R.id.icon_collect);
                if (hasFocus) {
                    changeImageResource(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_right_top);
                    changeImageResource(imv, R.drawable.tv_webview_nocollect_focus);
                }
                else {
                    changeImageResource(imv, R.drawable.tv_webview_nocollect_default);
                }
            }
        });

        // One shared listener sends all seven buttons to clickButton, which tells them apart by
        // identity.
        View.OnClickListener click_listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickButton(v);
            }
        };
        for (View button : new View[] {mBtnBackView, mBtnForwardView, mBtnHomeView, mBtnRefreshView,
                mBtnAddressView, mBtnCollectView, mBtnExitView}) {
            button.setOnClickListener(click_listener);
        }
    }

    /** A menu button's action; each one that ends in the page hides the menu and gives the page the focus. */
    private void clickButton(View button) {
        Log.d(TAG, "clickButton(): " + button.getId());
        // The navigation delegate and active tab are fetched on every click, although only some
        // branches use them.
        BrowserNavigationDelegate navigation = mActivity.getRuntimeProxy().getNavigation();
        PageTab tab = mActivity.getRuntimeProxy().getModuleHub().quickGet(PageTabsManager.class).getActiveTab();
        // Exit and address return early so the menu stays up: exit leaves it to the activity, and
        // the address bar lives inside the menu.
        if (button == mBtnExitView) {
            mActivity.prepareToExit();
            return;
        } else if (button == mBtnAddressView) {
            showAddressBar();
            return;
        } else if (button == mBtnBackView && mHistoryCanBack) {
            navigation.navBack();
        } else if (button == mBtnForwardView && mHistoryCanForward) {
            navigation.navGoForward();
        } else if (button == mBtnHomeView) {
            navigation.navBackToHomePage();
        } else if (button == mBtnRefreshView) {
            // Refresh reloads only the page inside the iframe, by running script in the content
            // view, not the whole outer page.
            mActivity.getRuntimeProxy().getContentViewProxy().evaluateJavaScript(
                    "iframe_page_cast_.contentWindow.location.reload()");
        } else if (button == mBtnCollectView) {
            // Collect logs the active tab's URL and title as a favorite action, then shows a
            // toast.
            UserLog.packUserLogMessage(UserLog.USER_ACTION_COLLECT_FAVORITE, 0, tab.getWebView().getUrl(),
                    tab.getWebTitle(), "", true);
            Toast.makeText(mContext, R.string.site_collected, Toast.LENGTH_SHORT).show();
        }
        // Back, forward, home, refresh and collect all end here, so each closes the menu and hands
        // focus back to the page.
        hideToPage();
    }

    /**
     * Closes the menu and asks the UtilsHelper module to move focus onto the iframe, so D-pad
     * input goes back to the page.
     */
    private void hideToPage() {
        hide();
        mActivity.getModule("UtilsHelper", SystemJsDelegate.class).requestFocusOnIframe();
    }

    /**
     * Wires the address field and the OK button. The field is kept at TYPE_NULL except while input
     * runs, so merely focusing it never raises the soft keyboard.
     */
    private void initialAddressInputView() {

        mAddressInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                Log.i(TAG,"KLM: -------url input done, actionid="+actionId);
                // Only GO and SEND submit. startImeInput adds IME_ACTION_GO to the field's
                // options, so the keyboard's action key lands here.
                if(actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_GO) {
                    urlInputDone(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        //处理地址输入框掉按键
        mAddressInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A key-up for Enter or D-pad center is swallowed so that only the key-down starts
                // input and the release triggers nothing more.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            return true;
                    }
                    return false;
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                        startImeInput(v);
                        return true;
                    }
                    return false;
                }
                return false;
            }

        });

        mAddressInput.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.i(TAG, "KLM: focus changed on address input, isFocused=" + hasFocus);
                // Losing focus ends any remote IME session and turns the field back to TYPE_NULL,
                // undoing what startImeInput set.
                if(!hasFocus){
                    ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);
                    if (ime_receiver_pin != null) {
                        ime_receiver_pin.stopRemoteIme();
                    }
                    mAddressInput.setInputType(InputType.TYPE_NULL);
                }
            }
        });

        // A finger release on the field starts input. The synthetic release in startImeInput goes
        // to onTouchEvent, not through this listener, so it does not loop back here.
        mAddressInput.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if( event.getAction() == MotionEvent.ACTION_UP) {
                    startImeInput(view);
                    return true;
                }

                return false;
            }
        });

        // highlight the ok button while it has focus
        mButtonOk.setOnFocusChangeListener(new OnFocusChangeListener() {

            @SuppressLint("NewApi")
            public void onFocusChange(View v,boolean isFocused){
                Button bv = (Button)v;
                // Focused: opaque blue (alpha 255, rgb 0,100,255). Unfocused: dark teal at alpha
                // 200, about 78% opaque.
                if(isFocused){
                    bv.setBackgroundColor(Color.argb(255, 0, 100, 255));
                }else{
                    bv.setBackgroundColor(Color.argb(200, 0, 100, 100));
                }
            }
        });

        //处理确定按钮的点击事件
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            public void onClick(View v) {
                urlInputDone(mAddressInput.getText().toString());
            }
        });

        // no soft keyboard until input is started explicitly
        mAddressInput.setInputType(InputType.TYPE_NULL);
    }


    /**
     * Reports the flag kept by show and hide, not the parent's actual visibility.
     */
    public boolean isMenuVisible() {
        return mIsMenuVisible;
    }

    /**
     * Loads images before the parent is made visible, so the menu appears fully drawn; hide frees
     * them again.
     */
    public void show() {
        loadImageResource();
        Log.d(TAG,"klm: menu show");
        ((View)getParent()).setVisibility(View.VISIBLE);

        mIsMenuVisible = true;
    }

    /**
     * Toggle: hiding also gives the page focus, and showing puts focus on the home button.
     */
    public void troggleMenu() {
        if (mIsMenuVisible) {
            hideToPage();
        } else {
            show();
            setDefaultFocusOnMenu();
        }
    }

    /**
     * Hides the parent container, not this view alone, then frees the images loadImageResource
     * loaded.
     */
    public void hide() {
        Log.d(TAG, "klm: menu hide");

        ((View)getParent()).setVisibility(View.GONE);

        mIsMenuVisible = false;

        unloadImageResource();
    }

    /**
     * Shows the bar, focuses the field and starts input straight away, so the user can type at
     * once.
     */
    public void showAddressBar() {
        mInputContainer.setVisibility(View.VISIBLE);
        mAddressInput.requestFocus();
        mIsInputVisible = true;

        startImeInput(mAddressInput);
    }

    /**
     * Closes the bar. If the menu is still open, focus returns to the address button that opened
     * it.
     */
    public void hideAddressBar() {
        mInputContainer.setVisibility(View.GONE);
        mAddressInput.clearFocus();
        mIsInputVisible = false;

        if (mIsMenuVisible) {
            requestFocus();
            mBtnAddressView.requestFocus();
        }
    }

    public boolean isAddressBarVisible() {
        return mIsInputVisible;
    }

    /**
     * Home is the default focus, which matches loadImageResource drawing the home icon in its
     * focus state and the center background.
     */
    public void setDefaultFocusOnMenu() {
        mBtnHomeView.requestFocus();
    }

    /**
     * Submits typed text. The keyboard, the address bar and the menu are always closed first, even
     * when the text is empty or no navigation delegate exists.
     */
    public void urlInputDone(String url) {

        Log.d(TAG, "KLM: url=" + url);

        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAddressInput.getWindowToken(), 0);

        // The address bar is closed before hide, so the brief refocus of the address button
        // happens while the menu is still flagged visible.
        hideAddressBar();
        hide();

        // Empty input only logs and navigates nowhere.
        if (url.length() == 0) {

            Log.d(TAG, "klm: user input nothing");
        }
        else {
            // Non-empty input is logged as a user-input action before any check on navigation.
            UserLog.packUserLogMessage(
                    UserLog.USER_ACTION_USER_INPUT, 0,
                    "", "", url, true);
            BrowserNavigationDelegate navigation = mActivity.getRuntimeProxy().getNavigation();
            // With no browser yet the input is logged but no tab is opened.
            if (navigation != null) {
                // Text without a dot counts as search words: "cats" becomes the search URL with
                // wd=cats and ie=utf-8. That URL already holds "http:", so the next step leaves it
                // unchanged.
                if (!url.contains(".")) {
                    url = "http://www.baidu.com/s?wd=" + url + "&ie=utf-8";
                }
                if (!url.contains("http:") && !url.contains("https:")) {
                    url = "http://" + url;
                }
                // The result always opens in a new tab, not the current one.
                navigation.navToUrlInNewTab(url, null);
                Log.i(TAG,"I want see the url "+url);
            }
        }
    }

    /**
     * The flags are stored even before initial has run, when the views are still null, so a later
     * loadImageResource draws the right icons. The icons always get their default or disabled
     * image, never the focus image.
     */
    public void updateBackForwardImageResource(boolean can_back,
                                               boolean can_forward) {

        mHistoryCanBack = can_back;
        mHistoryCanForward = can_forward;

        if (mBackView != null && mForwardView != null) {
            if (can_back) {
                changeImageResource(mBackView, R.drawable.tv_webview_back_default);
            } else {
                changeImageResource(mBackView, R.drawable.tv_webview_back_disable);
            }

            if (can_forward) {
                changeImageResource(mForwardView, R.drawable.tv_webview_forward_default);
            } else {
                changeImageResource(mForwardView, R.drawable.tv_webview_forward_disable);
            }
        }
    }

    public boolean canNavigateBack() { return mHistoryCanBack; }
    public boolean canNavigateForward() { return mHistoryCanForward; }


    /**
     * Called back by the remote IME session started in startImeInput; it submits the field's
     * current text just as the OK button does.
     */
    @Override
    public void onAction(int action_code) {
        urlInputDone(mAddressInput.getText().toString());
    }

    /**
     * Loads every image the menu shows; it is called from show before the parent becomes visible.
     */
    private void loadImageResource() {

        ImageResourceManager image_manager = ImageResourceManager.getInstance();

        // Starts with the center background, matching home, which is where setDefaultFocusOnMenu
        // puts focus.
        image_manager.loadImage(mMenuLayoutContentBackground, R.drawable.tv_webview_bg_center);

        // Back and forward icons come from the stored history flags, not fixed drawables.
        updateBackForwardImageResource(mHistoryCanBack, mHistoryCanForward);

        FrameLayout imv_home = (FrameLayout) findViewById(R.id.icon_home);
        // Home gets its focus image because it takes the default focus when the menu opens.
        image_manager.loadImage(imv_home, R.drawable.tv_webview_gohome_focus);

        FrameLayout imv_address = (FrameLayout) findViewById(R.id.icon_address);
        image_manager.loadImage(imv_address, R.drawable.tv_webview_input_default);

        FrameLayout imv_collect = (FrameLayout) findViewById(R.id.icon_collect);
        image_manager.loadImage(imv_collect, R.drawable.tv_webview_nocollect_default);

        FrameLayout imv_exit = (FrameLayout) findViewById(R.id.icon_exit);
        image_manager.loadImage(imv_exit, R.drawable.tv_webview_return_default);

        FrameLayout imv_refresh = (FrameLayout) findViewById(R.id.icon_refresh);
        image_manager.loadImage(imv_refresh, R.drawable.tv_webview_reload_default);

        FrameLayout imv_qrcode_1 = (FrameLayout) findViewById(R.id.icon_qrcode_1);
        // Both QR code frames load the same remote image, with ver_name taken from CurrentVersion,
        // and get a white background behind it.
        image_manager.loadImageFromUrl(imv_qrcode_1, QRCODE_URL+"?ver_name="+CurrentVersion.getVerName(mContext));
        imv_qrcode_1.setBackgroundColor(Color.WHITE);

        FrameLayout imv_qrcode_2 = (FrameLayout) findViewById(R.id.icon_qrcode_2);
        image_manager.loadImageFromUrl(imv_qrcode_2, QRCODE_URL+"?ver_name="+CurrentVersion.getVerName(mContext));
        imv_qrcode_2.setBackgroundColor(Color.WHITE);

    }

    /**
     * Frees every image loadImageResource loaded, including back and forward, once the menu is
     * hidden.
     */
    private void unloadImageResource() {

        ImageResourceManager image_manager = ImageResourceManager.getInstance();

        image_manager.unloadImage(mBackView, false);

        image_manager.unloadImage(mForwardView, false);

        FrameLayout imv_home = (FrameLayout) findViewById(R.id.icon_home);
        image_manager.unloadImage(imv_home, false);

        FrameLayout imv_address = (FrameLayout) findViewById(R.id.icon_address);
        image_manager.unloadImage(imv_address, false);

        FrameLayout imv_collect = (FrameLayout) findViewById(R.id.icon_collect);
        image_manager.unloadImage(imv_collect, false);

        FrameLayout imv_exit = (FrameLayout) findViewById(R.id.icon_exit);
        image_manager.unloadImage(imv_exit, false);

        FrameLayout imv_refresh = (FrameLayout) findViewById(R.id.icon_refresh);
        image_manager.unloadImage(imv_refresh, false);

        FrameLayout imv_qrcode_1 = (FrameLayout) findViewById(R.id.icon_qrcode_1);
        image_manager.unloadImage(imv_qrcode_1, false);

        FrameLayout imv_qrcode_2 = (FrameLayout) findViewById(R.id.icon_qrcode_2);
        image_manager.unloadImage(imv_qrcode_2, false);

        // The shared background is freed last, and unlike the icons it is passed true.
        image_manager.unloadImage(mMenuLayoutContentBackground, true);

    }

    /**
     * Swaps a frame's image by freeing the old one before loading the new one. If there is no
     * manager instance it logs and leaves the frame unchanged.
     */
    private void changeImageResource(FrameLayout img_frame, int res_id) {

        ImageResourceManager img_manager = ImageResourceManager.getInstance();
        if (img_manager == null) {
            Log.e(TAG, "ImageResourceManager is null");
            return;
        }

        img_manager.unloadImage(img_frame, false);
        img_manager.loadImage(img_frame, res_id);
    }

    /**
     * Starts text entry on the given view, which must be a TextView. A remote phone IME is tried
     * first, and the local soft keyboard is used when there is none or it fails to start.
     */
    public void startImeInput(View view) {
        ImeReceiverPin ime_receiver_pin = ImeReceiverPin.getInstance(mContext);

        boolean phone_ime_started = false;

        TextView text_view = (TextView) view;
        // Focus is taken before the remote session starts, so focus-loss handling in the field
        // only fires later, when the user leaves.
        text_view.requestFocus();

        // The remote IME gets the field's Editable and this as its callback, so remote typing
        // edits the field and remote submit reaches onAction.
        if(ime_receiver_pin != null){
            phone_ime_started = ime_receiver_pin.startRemoteJavaIme(text_view.getEditableText(), this);
        }

        if(!phone_ime_started){

            // fall back to the local soft keyboard by faking a touch release
            long current_time = System.currentTimeMillis();
            MotionEvent upEvent = MotionEvent.obtain(current_time, current_time,
                    MotionEvent.ACTION_UP, 0, 0, 0);

            // A URI text type replaces TYPE_NULL so the soft keyboard can attach. The focus-loss
            // listener resets it.
            text_view.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            // Adds GO to the existing options, so the keyboard's action key triggers the editor
            // action listener and urlInputDone.
            text_view.setImeOptions(text_view.getImeOptions() | EditorInfo.IME_ACTION_GO);

            // The synthetic release is handed straight to the view's own touch handling, at
            // position 0,0 with no meta state.
            text_view.onTouchEvent(upEvent);

            // MotionEvent objects come from a shared pool, so the synthetic event goes back once
            // it has been handled.
            upEvent.recycle();
        }
    }

}
