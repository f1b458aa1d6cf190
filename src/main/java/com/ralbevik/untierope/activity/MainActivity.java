/*
 * Hosts the Unity game view behind a splash screen and gates play on user agreement, guest login
 * and anti-addiction notices. onCreate sets the layout, initializes UnityRequest, analytics and
 * YSDK, requests missing permissions and binds views. It then either logs in at once, if the
 * stored agreement flag is true, or shows the agreement dialog first. A successful login attaches
 * the Unity view and starts a slow progress run to 70; startFastProgress later runs 70 to 100,
 * then hides the splash and notifies UnityRequest. Login failures show a message, and
 * anti-addiction notices show a blocking dialog.
 */
package com.ralbevik.untierope.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.fun.ad.sdk.R;
import com.eldedor.ga.GameAnalyticsWrapper;
import com.ralbevik.untierope.api.UnityRequest;
import com.ralbevik.untierope.helper.CarpVideoManager;
import com.ralbevik.untierope.util.LogUtil;
import com.ralbevik.untierope.util.DisplayUtil;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Cached for the life of the process: 0 means not yet read, so getDensity queries the display
     * only the first time.
     */
    private static float density;
    private FrameLayout unityContainer;
    private RelativeLayout splashView;
    private View progressBar;
    private ImageView logoView;
    private ValueAnimator progressAnimator;
    /**
     * Picks the slow 0..70 run or the fast 70..100 run; only startFastProgress sets it, to true,
     * and nothing sets it back.
     */
    private boolean fastMode = false;
    /**
     * Static, so it guards across instances: while true, showAntiAddictDialog shows nothing more;
     * pressing the shown dialog's button clears it.
     */
    public static boolean dialogShowing;


    /**
     * Throws if no app can handle the view intent, unlike the agreement dialog's link handlers,
     * which catch the failure.
     */
    private void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Only a running animator is cancelled; a finished or never-started one is left as it is.
     */
    private void cancelAnimation() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
    }

    public static int dpToPx(Context context, int dpValue) {
        // Rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, cast to 5.
        return (int) (dpValue * getDensity(context) + 0.5f);
    }


    public static float getDensity(Context context) {
        // The given context's WindowManager is used only on the first call; later calls return the
        // cached value whatever context is passed.
        if (density == 0.0f) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                    .getMetrics(displayMetrics);
            density = displayMetrics.density;
        }
        return density;
    }

    /**
     * Must run after setContentView, and before any login result arrives, because the success
     * callback uses unityContainer and the progress views.
     */
    private void bindViews() {
        unityContainer = findViewById(R.id.unity_container);
        splashView = findViewById(R.id.splash_view);
        progressBar = findViewById(R.id.progressBar);
        logoView = findViewById(R.id.logo);

        View policyView = findViewById(R.id.policy_view);
        policyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://docs.example/doc/policy");
            }
        });

        View protocolView = findViewById(R.id.protocol_view);
        protocolView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl("https://docs.example/doc/protocol");
            }
        });
    }

    /**
     * The bar's width shrinks as progress rises, from 245 to 0 before DisplayUtil.dpToPx: below 5
     * it stays at 245, progress 40 gives (100 - 40) * 2.45 = 147, and 100 gives 0.
     */
    private void updateProgress(int progress) {
        // Past 96 the bar is removed and the logo hidden but kept in the layout; the width below
        // is still updated.
        if (progress > 96) {
            progressBar.setVisibility(View.GONE);
            logoView.setVisibility(View.INVISIBLE);
        }

        double width = 0;

        if (progress < 5) {
            width = 245;
        } else {
            width = (100 - progress) * 2.45;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        // The fractional width is truncated first, e.g. progress 71 gives 29 * 2.45 = 71.05, then
        // 71.
        layoutParams.width = DisplayUtil.dpToPx(this, (int) width);
        progressBar.setLayoutParams(layoutParams);
    }

    /**
     * Called only when the fast run ends, so the splash stays up through the slow run however long
     * loading takes.
     */
    private void onSplashFinished() {
        hideSplash();
    }

    private void prepare() {
    }

    /**
     * Shows the same message as a short toast and as a dialog whose close button finishes the
     * activity.
     */
    private void showErrorDialog(String msg) {
        // The login may answer off the UI thread.
        runOnUiThread(() -> {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg);
            builder.setNegativeButton("关闭", (dialog, which) -> finish());
            builder.show();
        });
    }

    /**
     * The only place the splash is hidden: it cancels any run still going, removes the splash from
     * the layout, then notifies UnityRequest.
     */
    private void hideSplash() {
        cancelAnimation();
        splashView.setVisibility(View.GONE);

        UnityRequest.onSplashViewGone();
    }

    /**
     * The normal run takes 2000 ms and covers 0..70; fast mode takes 100 ms, covers 70..100, and
     * only then does it close the splash. startFastProgress cancels the slow run first.
     */
    public void startProgressAnimation() {
        // Each call builds a new animator and overwrites the field, so cancelAnimation can reach
        // only the latest one.
        progressAnimator = ValueAnimator.ofFloat(0f, 1f);
        if (!fastMode)
            progressAnimator.setDuration(2000);
        else {
            progressAnimator.setDuration(100);
        }

        progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int p = 0;
                if (!fastMode) {
                    // Linear mapping: at fraction 0.5 the slow run shows 35 and the fast run 0.5 *
                    // 30 + 70 = 85.
                    p = (int) (((float) animation.getAnimatedValue()) * 70);
                } else {
                    p = (int) (((float) animation.getAnimatedValue()) * 30) + 70;
                }

                updateProgress(p);
            }
        });
        // Linear, so the shown percentage moves at a steady rate with elapsed time.
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The slow run reaching 70 does nothing here, leaving the splash up until
                // startFastProgress is called.
                if (fastMode) {
                    onSplashFinished();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        progressAnimator.start();
    }


    /**
     * All three listeners are registered before the first login call, so its result reaches them;
     * each login started here is a guest login.
     */
    public void startLogin() {
        YSDKApi.setUserListener(new UserListener() {
            @Override
            public void OnLoginNotify(UserLoginRet userLoginRet) {


                LogUtil.log("wwwwwwwwwwwwww", "OnLoginNotify userLoginRet:" + userLoginRet.toString() + ",flag:" + userLoginRet.flag);
                // Flag 0 attaches the game. Flags 3101 and 3103 show only a toast and leave the
                // activity open, the other listed flags go through showErrorDialog, and unlisted
                // flags get no feedback.
                switch (userLoginRet.flag) {
                    case 0:
                        // Anti-addiction game timing starts for every login type except 2.
                        if (userLoginRet.getLoginType() != 2) {
                            YSDKApi.setAntiAddictGameStart();
                        }
                        runOnUiThread(() -> {
                            // A later login, as after the registration window closes, finds the
                            // game already attached and running.
                            if (mUnityPlayer.getView().getParent() == null) {
                                startProgressAnimation();
                                unityContainer.addView(mUnityPlayer.getView());
                            }
                        });
                        break;
                    case 2000:
                        showErrorDialog("手机未安装微信，请安装后重试");
                        break;
                    case 2001:
                        showErrorDialog("手机微信版本太低，请升级后重试");
                        break;
                    case 1004:
                        showErrorDialog("手机未安装手Q，请安装后重试");
                        break;
                    case 1005:
                        showErrorDialog("手机手Q版本太低，请升级后重试");
                        break;
                    case 1001:
                        showErrorDialog("用户取消授权，请重试");
                        break;
                    case 1002:
                        showErrorDialog("QQ登录失败，请重试");
                        break;
                    case 1003:
                        showErrorDialog("QQ登录异常，请重试");
                        break;
                    case 2002:
                        showErrorDialog("用户取消授权，请重试");
                        break;
                    case 2003:
                        showErrorDialog("用户拒绝了授权，请重试");
                        break;
                    case 2004:
                        showErrorDialog("微信登录失败，请重试");
                        break;
                    case 3100:
                        showErrorDialog("您尚未登录或者之前的登录已过期，请重试");
                        break;
                    case 3101:
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "您的账号没有进行实名认证，请实名认证后重试", Toast.LENGTH_SHORT).show());
                        break;
                    case 3103:
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, "您的账号没有进行实名认证，请完成实名认证后重试", Toast.LENGTH_SHORT).show());
                        break;
                    case 3104:
                        showErrorDialog("免登录校验失败，请重启重试");
                        break;
                    case 3105:
                        showErrorDialog("您已退出登录，请重新登录");
                        break;
                    default:
                        break;
                }

            }


            @Override
            public void OnRelationNotify(UserRelationRet userRelationRet) {

            }

            @Override
            public void OnWakeupNotify(WakeupRet wakeupRet) {
            }
        });


        YSDKApi.setAntiAddictListener(new AntiAddictListener() {
            @Override
            public void onLoginLimitNotify(AntiAddictRet antiAddictRet) {
                // Only a ret of 0 leads to showAntiAddictDialog, whatever the rule family.
                if (antiAddictRet.ret == 0) {
                    switch (antiAddictRet.ruleFamily) {
                        case "xg_holiday_tip":
                        case "xg_guset":
                        case "xg_work_noplay":
                        case "xg_alltime_noplaytime":
                        case "xg_work_tip":
                        case "xg_holiday_noplay":
                            break;
                        default:
                            break;
                    }

                    showAntiAddictDialog(antiAddictRet);

                }
            }

            @Override
            public void onTimeLimitNotify(AntiAddictRet antiAddictRet) {
                // Handled the same way as the login-limit notice.
                if (antiAddictRet.ret == 0) {
                    switch (antiAddictRet.ruleFamily) {
                        case "xg_holiday_tip":
                        case "xg_guset":
                        case "xg_work_noplay":
                        case "xg_alltime_noplaytime":
                        case "xg_work_tip":
                        case "xg_holiday_noplay":
                            break;
                        default:
                            break;
                    }

                    showAntiAddictDialog(antiAddictRet);
                }
            }
        });

        // Closing the registration window starts another guest login, whose result goes through
        // OnLoginNotify again.
        YSDKApi.setAntiRegisterWindowCloseListener(() -> {
            //强制修改为游客登录
            YSDKApi.login(ePlatform.Guest);
            return;
        });

        // Starts the first login; its result arrives in OnLoginNotify.
        YSDKApi.login(ePlatform.Guest);
    }


    /**
     * Type 0 and unknown types show nothing. Types 1 and 2 show one dialog at a time that can't be
     * cancelled, and report the execution with the current time. With modal 1, the button kills
     * the whole process instead of just closing the dialog.
     */
    public void showAntiAddictDialog(final AntiAddictRet ret) {
        final int modal = ret.modal;
        switch (ret.type) {
            case 0:
                return;
            case 1:
            case 2:
                // A notice arriving while a dialog is up is dropped, not queued, and isn't
                // reported.
                if (dialogShowing) {
                    return;
                }
                dialogShowing = true;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(ret.title);
                builder.setMessage(ret.content);
                builder.setPositiveButton("知道了", (dialog, which) -> {
                    if (modal == 1) {
                        // The process ends before the reset below, so that reset matters only when
                        // modal isn't 1.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                    dialogShowing = false;
                });
                builder.setCancelable(false);
                builder.show();
                // Reported as soon as the dialog is shown, not when the button is pressed.
                YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                return;
            default:
                return;
        }
    }


    /**
     * Only the missing permissions are requested. Fine location is requested along with coarse.
     */
    public void requestPermissions() {
        boolean hasAccessCoarseLocation = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean hasReadPhoneState = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean hasExternalStorage = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        ArrayList<String> permissions = new ArrayList<>();
        if (!hasAccessCoarseLocation) {
            permissions.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
            permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (!hasReadPhoneState) {
            permissions.add(android.Manifest.permission.READ_PHONE_STATE);
        }
        if (!hasExternalStorage) {
            permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (permissions.size() > 0) {
            // 权限弹窗即在调用以下函数时被弹出，函数参数含义：
            // 1. 需要 Activity 类型，一般传当前 Activity 即可
            // 2. 需要 String[] 类型，因为被要求的权限一般不止一条
            // 3. 该参数表示该次请求的唯一标识
            String[] permissions_array = new String[permissions.size()];
            permissions.toArray(permissions_array);
            // Request code 1 is the one onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this, permissions_array, 1);
        }
    }


    public void startFastProgress() {
        // The slow run is cancelled while fastMode is still false, so only the fast run closes
        // the splash.
        cancelAnimation();
        fastMode = true;
        startProgressAnimation();
    }

    @Override
    public void onBackPressed() {
        // Back presses are passed to UnityRequest instead of the default handling, so this method
        // never finishes the activity.
        UnityRequest.UnityBackPressed("onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.activity_game_main);
        UnityRequest.init(this);
        GameAnalyticsWrapper.init(this);
        requestPermissions();

        prepare();

        bindViews();
        YSDKApi.init(false);
        // Agreement is stored under "agree" in the private "cf" preferences, so the dialog appears
        // only until the user agrees once.
        SharedPreferences prefs = getSharedPreferences("cf", Context.MODE_PRIVATE);
        boolean agree = prefs.getBoolean("agree", false);
        if (agree) {
            startLogin();
        } else {
            // Declining finishes the activity without saving anything, so the dialog returns on
            // the next launch.
            showAgreementDialog(this, v -> {
                finish();
            }, v -> {
                // The flag is saved before login starts; apply writes it in the background.
                prefs.edit().putBoolean("agree", true).apply();
                startLogin();
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any progress run still going before CarpVideoManager's shared instance is
        // released.
        cancelAnimation();
        CarpVideoManager.getInstance().release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                boolean foundPermission = permissions.length == 0 ? false : true;
                break;
            }
        }
    }

    /**
     * Each listener runs after the dialog is dismissed. The dialog can't be cancelled any other way
     * and isn't shown if the activity is finishing.
     */
    public void showAgreementDialog(Activity activity, View.OnClickListener cancelListener, View.OnClickListener agreeListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity).create();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogView = inflater.inflate(R.layout.agreement_dialog, null, false);
        TextView cancelTv = dialogView.findViewById(R.id.cancel_button);
        TextView admitTv = dialogView.findViewById(R.id.admit_button);
        TextView declarationTv = dialogView.findViewById(R.id.declaration);

        // Link ranges are found by text search. The first span covers the 6 characters of the
        // first bracketed title. The second starts 7 characters after it, which holds when exactly
        // one character separates two 6-character titles.
        Spanned text = Html.fromHtml(activity.getResources().getString(R.string.agreement_text));
        SpannableString spannableString = new SpannableString(text);
        int index1 = spannableString.toString().indexOf("《服务条款》");
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    // The link target comes from a string resource, and a failure to start a
                    // viewer is caught and printed instead of crashing.
                    intent.setData(Uri.parse(getString(R.string.url_usre_agreement)));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan1, index1, index1 + 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        int index2 = index1 + 7;
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getString(R.string.url_privacy_prolicy)));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        spannableString.setSpan(clickableSpan2, index2, index2 + 6, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        declarationTv.setText(spannableString);
        // LinkMovementMethod is what makes the spans respond to taps.
        declarationTv.setMovementMethod(LinkMovementMethod.getInstance());
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the dialog is gone before the listener runs, e.g. before
                // finish or login starts.
                dialog.dismiss();
                cancelListener.onClick(v);
            }
        });
        admitTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                agreeListener.onClick(v);
            }
        });
        dialog.setView(dialogView);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The window exists after create(), so its size and placement can be set before show: 280
        // dp wide, centered, with an empty drawable replacing the default background.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        layoutParams.width = dpToPx(activity, 280);
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setBackgroundDrawable(new BitmapDrawable());
        dialogWindow.setAttributes(layoutParams);
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }
}
