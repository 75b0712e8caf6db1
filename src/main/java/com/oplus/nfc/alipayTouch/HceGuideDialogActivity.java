/*
 * Shows a lock-screen-capable bottom sheet that guides the user after a payment-tag tap, choosing
 * pay-scene or default text and artwork from the URI record of the NDEF message passed in the
 * intent. Button handlers ask the keyguard to unlock, log statistics through the recorder, and
 * switch the touch mode off on exit paths. mClickedConfirm carries the exit reason from
 * dismissDialog to the dismiss listener: when false, dismissal also finishes and removes the task;
 * when true, a keyguard callback finishes it. onNewIntent reuses the running instance to refresh
 * the content or remove the dialog.
 */
package com.oplus.nfc.alipayTouch;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.nfc.NfcService;
import com.android.nfc.R;
import androidx.annotation.Keep;
import com.coui.appcompat.panel.COUIBottomSheetDialog;
import com.coui.appcompat.theme.COUIThemeOverlay;
import com.oplus.nfc.diagnose.Log;
import com.oplus.nfc.records.AlipayTouchRecorder;

@Keep
public class HceGuideDialogActivity extends Activity {
    private static final String TAG = "HceGuideDialogActivity";
    private ViewGroup mDeviceConnectContainer;
    /**
     * Written only by dismissDialog(boolean) and read by the dismiss listener, which skips
     * finishAndRemoveTask when it is true.
     */
    private boolean mClickedConfirm;
    /**
     * Set to null after dismissal, so later dismissDialog calls do nothing.
     */
    private COUIBottomSheetDialog mQuickPayDialog;
    private static final String BRAND = Build.BRAND;
    private static final String MODEL = Build.MODEL;
    private final int MEDIUM_AND_LARGE_DIALOG_WIDTH = 418;
    private final int SMALL_LANDSCAPE_DIALOG_WIDTH = 562;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        COUIThemeOverlay.getInstance().applyThemeOverlays(this);
        final Window window = getWindow();
        // Keeps the screen on and lets the activity appear over the lock screen, so the sheet can
        // show without unlocking first.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        View decorView = window.getDecorView();
        int option = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(option);
        // Touches outside the activity window finish the activity.
        setFinishOnTouchOutside(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        mDeviceConnectContainer = (ViewGroup) inflater
                .inflate(R.layout.activity_dialog_hce_guide, null);
        mDeviceConnectContainer.findViewById(R.id.btnConfirm)
                .setOnClickListener(v -> onConfirmClick(v));
        mDeviceConnectContainer.findViewById(R.id.btnCancel)
                .setOnClickListener(v -> onCancelClick(v));
        mDeviceConnectContainer.findViewById(R.id.txtLink)
                .setOnClickListener(v -> onLinkClick(v));
        // The arrow image shares the link handler, so tapping either one opens the store page for
        // the payment app.
        mDeviceConnectContainer.findViewById(R.id.imageNext)
                .setOnClickListener(v -> onLinkClick(v));
        ((TextView) mDeviceConnectContainer.findViewById(R.id.txtLink)).setText(getString(R.string.hce_guide_link_market, getBrandName()));
        mDeviceConnectContainer.findViewById(R.id.layoutBg)
                .setBackgroundResource(AlipayTouchUtils.isTablet(this) ?
                    R.drawable.dialog_bg_tablet_shape : R.drawable.dialog_bg_shape);

        mQuickPayDialog =
                new COUIBottomSheetDialog(this, R.style.AliPayDialog);
        // With NOT_TOUCH_MODAL, touches outside the sheet go to the windows behind it;
        // WATCH_OUTSIDE_TOUCH still reports them to the dialog as outside events.
        mQuickPayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        mQuickPayDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        mQuickPayDialog.setCancelable(true);
        mQuickPayDialog.setCanceledOnTouchOutside(true);
        mQuickPayDialog.setCanPullUp(false);
        mQuickPayDialog.setContentView(mDeviceConnectContainer);
        // The sheet cannot be dragged, and its drag handle is hidden, so the only ways out are the
        // buttons, back, or an outside touch.
        mQuickPayDialog.getBehavior().setDraggable(false);
        mQuickPayDialog.getDragableLinearLayout().getDragView().setVisibility(View.GONE);
        // A transparent panel lets the layoutBg drawable chosen above supply the visible
        // background.
        mQuickPayDialog.setPanelBackground(new ColorDrawable(Color.TRANSPARENT));
        // Returning true for every key means the dialog does not handle key events itself; the
        // back key is only logged on release here.
        mQuickPayDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Log.d(TAG, "Back Pressed");
                }
            }
            return true;
        });

        mQuickPayDialog.setOnBackInvokedLocalListener(new COUIBottomSheetDialog.OnBackInvokedLocalListener() {

            @Override
            public void onBackInvokedLocal() {
                Log.d(TAG, "onBackInvokedLocal");
                AlipayTouchManager.getInstance().setAliPayTouchMode(false);
                dismissDialog();
            }
        });

        // Cancel from an outside touch or a back gesture turns the touch mode off and then
        // dismisses with mClickedConfirm false, so the task is removed.
        mQuickPayDialog.setOnCancelListener(dialog -> {
            Log.d(TAG, "OnCancelListener");
            AlipayTouchManager.getInstance().setAliPayTouchMode(false);
            dismissDialog();
        });
        // Runs for every exit path. The statistic records whether the user confirmed, and the
        // activity is finished here only when no keyguard callback will do it.
        mQuickPayDialog.setOnDismissListener(dialog -> {
            Log.d(TAG, String.format("alipay_npay_carddismiss, brand = %s, model = %s ", BRAND, MODEL));
            AlipayTouchRecorder.getInstance().recordAlipayNpayCarddismiss(mClickedConfirm);
            if (!mClickedConfirm) {
                finishAndRemoveTask();
            }
        });

        // Content is filled in before the show is recorded and the sheet is displayed, so the
        // first frame already has the right scene.
        updateDialogUi(getIntent());
        Log.d(TAG, String.format("alipay_npay_cardshow, brand = %s, model = %s", BRAND, MODEL));
        AlipayTouchRecorder.getInstance().recordAlipayNpayCardshow();
        mQuickPayDialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground dismisses without a click, so the dismiss listener finishes and
        // removes the task.
        dismissDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (NfcService.DBG) {
            Log.d(TAG, "onNewIntent. intent = " + intent);
        }
        try {
            // A true "remove_dialog" extra closes the sheet (and, through the dismiss listener,
            // the task) instead of refreshing it.
            final boolean removeDialog = intent.getBooleanExtra("remove_dialog", false);

            if (removeDialog) {
                dismissDialog();
                return;
            }
            // Counted separately from the first show, because the same instance is being reused.
            AlipayTouchRecorder.getInstance().recordAlipayNpayCardshowByReuse();
            updateDialogUi(intent);
        } catch (Exception e) {
        }
    }

    private void dismissDialog() {
        dismissDialog(false);
    }

    private void dismissDialog(boolean clicked) {
        // The flag is set before dismiss() so the dismiss listener reads the reason for this
        // dismissal.
        mClickedConfirm = clicked;
        // Calls after the first dismissal, or before the dialog is showing, leave the flag set and
        // dismiss nothing.
        if (mQuickPayDialog != null && mQuickPayDialog.isShowing()) {
            mQuickPayDialog.dismiss();
            mQuickPayDialog = null;
        }
    }

    private void updateDialogUi(Intent intent) {
        try {
            if (intent != null) {
                NdefMessage ndefMessage = intent.getParcelableExtra("alipay_touch_ndef_msg");
                String uriData = "";
                if (ndefMessage != null) {
                    NdefRecord[] ndefRecords = ndefMessage.getRecords();
                    NdefMessageParser parser = new NdefMessageParser();
                    // Only records whose parsed type is "URI" count, and when there are several,
                    // the last one wins.
                    for (NdefRecord record : ndefRecords) {
                        String type = parser.parseRecordType(record);
                        if ("URI".equalsIgnoreCase(type)) {
                            uriData = parser.parseRecordData(record);
                            if (NfcService.DBG) {
                                Log.d(TAG, "uriData = " + uriData);
                            }
                        }
                    }
                }
                // If no online content is applied, local resources are used. Example: URI data
                // containing "ulink/sn?" selects the pay-scene strings and image; an empty string
                // or any other URI selects the default scene.
                if (!setTextAndImageOnline()) {
                    setTextAndImage(!TextUtils.isEmpty(uriData) && (uriData.contains("ulink/?") || uriData.contains("ulink/sn?")));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "get url error", e);
        }
    }

    private void onCancelClick(View v) {
        Log.d(TAG, String.format("alipay_cancel_buttonclick, brand = %s, model = %s", BRAND, MODEL));
        AlipayTouchRecorder.getInstance().recordNpayCancelButtonclick();
        AlipayTouchManager.getInstance().setAliPayTouchMode(false);
        dismissDialog();
    }

    private void onConfirmClick(View v) {
        Log.d(TAG, String.format("alipay_confirm_buttonclick, brand = %s, model = %s", BRAND, MODEL));
        // The recorded value is the confirm button's current label, which differs between the pay
        // and default scenes.
        AlipayTouchRecorder.getInstance().recordNpayConfirmButtonclick((String)((Button) v).getText());
        // Without the payment app installed, confirm behaves like the store link and sends the
        // user to install it.
        if (!isAppInstalled("com.eg.android.AlipayGphone")) {
            onLinkClick(v);
            return;
        }
        // Dismissing with true keeps the dismiss listener from finishing the activity, which must
        // stay alive as the target of the keyguard request below.
        dismissDialog(true);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // Every callback finishes and removes the task. Only cancel and error turn the touch
            // mode off, while success leaves it on. An unlock result is recorded for cancel
            // (false) and success (true), but not for error.
            keyguardManager.requestDismissKeyguard(HceGuideDialogActivity.this, new KeyguardManager.KeyguardDismissCallback() {

                @Override
                public void onDismissCancelled() {
                    super.onDismissCancelled();
                    Log.d(TAG, "onDismissCancelled\uFF0C unlock cancel");
                    AlipayTouchManager.getInstance().setAliPayTouchMode(false);
                    AlipayTouchRecorder.getInstance().recordIsUserUnlocked(false);
                    finishAndRemoveTask();
                }

                /**
                 * The dismiss of the keyguard failed.
                 */
                @Override
                public void onDismissError() {
                    super.onDismissError();
                    Log.d(TAG, "onDismissError\uFF0C unlock error");
                    AlipayTouchManager.getInstance().setAliPayTouchMode(false);
                    finishAndRemoveTask();
                }

                /**
                 * The dismiss of the keyguard is successful.
                 */
                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    Log.d(TAG, "onDismissSucceeded, unlock success");
                    AlipayTouchRecorder.getInstance().recordIsUserUnlocked(true);
                    finishAndRemoveTask();
                }
            });
        }
    }

    private void onLinkClick(View v) {
        Log.d(TAG, String.format("alipay_appstore_buttonclick, brand = %s, model = %s", BRAND, MODEL));
        AlipayTouchRecorder.getInstance().recordNpayAppstoreButtonclick();
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null) {
            // The store page opens only after a successful unlock. Cancel and error just finish
            // the task.
            keyguardManager.requestDismissKeyguard(HceGuideDialogActivity.this, new KeyguardManager.KeyguardDismissCallback() {

                @Override
                public void onDismissCancelled() {
                    super.onDismissCancelled();
                    Log.d(TAG, "onDismissCancelled\uFF0c onLinkClick cancel.");
                    finishAndRemoveTask();
                }

                /**
                 * The dismiss of the keyguard failed.
                 */
                @Override
                public void onDismissError() {
                    super.onDismissError();
                    Log.d(TAG, "onDismissError\uFF0c onLinkClick cancel.");
                    finishAndRemoveTask();
                }

                /**
                 * The dismiss of the keyguard is successful.
                 */
                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    Log.d(TAG, "onDismissSucceeded, onLinkClick unlock success");
                    finishAndRemoveTask();
                    // The activity finishes before the store intent starts; NEW_TASK launches the
                    // store page in a task of its own.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("market://details?id=com.eg.android.AlipayGphone"));
                    try {
                        // Launch failures, for example when no app handles the market scheme, are
                        // logged and otherwise ignored.
                        v.getContext().startActivityAsUser(intent, UserHandle.CURRENT);
                    } catch (Exception e) {
                        Log.e(TAG, "onLinkClick", e);
                    }
                }
            });
        }
        // Runs right after the request without waiting for the keyguard result. Dismissing with
        // true leaves finishing to the callbacks above.
        AlipayTouchManager.getInstance().setAliPayTouchMode(false);
        dismissDialog(true);
    }

    /**
     * Returns null if the resource does not decode to a bitmap. Otherwise it returns an ARGB_8888
     * copy of the same size with only the top corners rounded. The radii array holds x/y pairs for
     * the top-left, top-right, bottom-right and bottom-left corners. With cornerRadius 40, the
     * first four entries round both top corners by 40 and the zeros keep the bottom square. Pixels
     * clipped away stay transparent.
     */
    public Bitmap getTopRoundedCornerBitmap(Context context, int drawId, float cornerRadius) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawId);
        if (null == bitmap) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, width, height);
        RectF rectF = new RectF(rect);

        Path path = new Path();
        path.addRoundRect(rectF, new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius,0, 0, 0, 0},Path.Direction.CW);
        canvas.clipPath(path);

        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }

    private void setTextAndImage(boolean bPayScene) {
        Log.d(TAG, "setTextAndImage exec. payScene = " +bPayScene);
        try {
            ImageView imageBg = (ImageView) mDeviceConnectContainer.findViewById(R.id.imageBg);
            Button btnConfirm = (Button) mDeviceConnectContainer.findViewById(R.id.btnConfirm);
            TextView txtTitle = (TextView) mDeviceConnectContainer.findViewById(R.id.txtTitle);
            TextView txtDesc = (TextView) mDeviceConnectContainer.findViewById(R.id.txtDesc);
            // The button label, title and description all switch on the same flag, so the three
            // texts always belong to one scene.
            btnConfirm.setText(bPayScene ? R.string.hce_guide_pay_scene_btn_confirm : R.string.hce_guide_default_scene_btn_confirm);
            txtTitle.setText(bPayScene ? R.string.hce_guide_pay_scene_title : R.string.hce_guide_default_scene_title);
            txtDesc.setText(bPayScene ? R.string.hce_guide_pay_scene_desc : R.string.hce_guide_default_scene_desc);

            int drawId = bPayScene ? R.mipmap.top_bg_scene_pay : R.mipmap.top_bg_scene_default;
            Bitmap roundBitmap = getTopRoundedCornerBitmap(this, drawId, AlipayTouchUtils.dpToPx(this, 40f));
            // Falls back to the unrounded resource when decoding fails.
            if (roundBitmap != null) {
                imageBg.setImageBitmap(roundBitmap);
            } else {
                imageBg.setImageResource(drawId);
            }
        } catch (Exception e) {
            // Any failure, such as a missing view, is logged and leaves the current content as it
            // was.
            Log.e(TAG, "setTextAndImage error, e = " + e.getMessage());
        }
    }


    /**
     * Looks the package up for the current foreground user rather than this process's user. A null
     * or empty name, or a NameNotFoundException, gives false.
     */
    public boolean isAppInstalled(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getPackageInfoAsUser(packageName, 0, ActivityManager.getCurrentUser());
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private String getBrandName() {
        String brand = Build.BRAND;
        // Uses a fixed fallback name when Build.BRAND is empty, so the link text always has a
        // brand to format in.
        return TextUtils.isEmpty(brand) ? "OPPO" : brand;
    }

    /**
     * Returning false makes updateDialogUi fall through to the local setTextAndImage content.
     */
    private boolean setTextAndImageOnline() {
        return false;
    }
}
