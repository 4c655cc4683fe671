/*
 * Runs a face liveness check on a round front-camera preview and reports each outcome to a
 * caller-supplied callback. The static start method stores the callback and action value, and
 * onCreate builds the views. The first layout pass sizes the preview, checks permissions and then
 * opens the camera through CameraHelper. Status updates arrive in onStatus and drive the progress
 * ring, title and breadcrumbs. Errors, timeout, success and leaving the screen each pass a result
 * to the callback and end in close, which stops the camera and finishes the page a second later,
 * with isCheck gating what is still reported.
 */
package com.valmeza.livingdetection.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.os.Bundle;
import android.os.Handler;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valmeza.livingdetection.EsLivingDetectionManager;
import com.valmeza.livingdetection.bean.EsLivingDetectResult;
import com.valmeza.livingdetection.bean.EsLivingTitle;
import com.valmeza.livingdetection.bean.LivingViewStyle;
import com.valmeza.livingdetection.biz.EsLivingDetectCallback;
import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.constants.EsLivingDetectErrorCode;
import com.valmeza.livingdetection.jni.LDTResult;
import com.valmeza.livingdetection.util.AppExecutors;
import com.valmeza.livingdetection.util.MyLog;
import com.valmeza.livingdetection.widget.BreadcrumbsView;
import com.valmeza.livingdetection.widget.CircularProgressView;
import com.valmeza.livingdetection.widget.RoundTextureView;
import com.ifaa.esfaceauth.R;

/**
 * description：人脸活体检测界面
 */
public class FaceAuthActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener, CameraListener {
    /**
     * Request code that onRequestPermissionResult matches before acting on the user's answer.
     */
    private static final int ACTION_REQUEST_PERMISSIONS = 0x001;
    /**
     * The same array is used for both the check and the request, so the camera opens only when
     * every entry is granted.
     */
    private static final String[] NEEDED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    // 传入参数
    private static EsLivingDetectCallback esLivingDetectCallback;
    /**
     * Static, like the callback, so a later start overwrites the values for any instance; 10 or
     * more adds the breadcrumbs view in initView.
     */
    private static int livingTypeList;

    // view
    private LinearLayout linearLayout;
    private LinearLayout livingNavigationBar;
    private RoundTextureView textureView;
    private TextView textView;
    private ImageButton btn_back;
    CircularProgressView m_CircularProgressView;
    BreadcrumbsView breadcrumbsView;

    private CameraHelper cameraHelper;

    private LivingViewStyle livingViewStyle;

    private ImageView callback_image;

    /**
     * The limit is measured from timeing, and it is only tested when a status update with a
     * positive process arrives; there is no timer of its own.
     */
    long OVER_TIME = 30 * 1000L; // 30秒超时
    /**
     * True while detection is live; close and onStop clear it, after which onStatus drops updates
     * and onStop reports nothing.
     */
    private boolean isCheck = true;
    /**
     * Start time of the check, set in initCamera just after the camera is started.
     */
    long timeing;

    /**
     * Animation duration in milliseconds passed to each setProgress call.
     */
    int CircularProgressViewCartoonTime = 500;

    Bitmap backInversedBipmap = null;

    // 启动人脸采集界面
    public static void startFaceAuthActivity(Context context, int livingTypeList, EsLivingDetectCallback callback) {

        MyLog.debug("FaceAuthActivity startFaceAuthActivity");
        // 创建Intent对象
        Intent intent = new Intent(context, FaceAuthActivity.class);
        // NEW_TASK lets the activity be started from a context that is not itself an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // Assigned after startActivity returns; the new instance reads both fields when it builds
        // its views and reports results.
        FaceAuthActivity.livingTypeList = livingTypeList;
        esLivingDetectCallback = callback;

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        MyLog.debug("FaceAuthActivity onCreate");
        super.onCreate(savedInstanceState);

        livingViewStyle = EsLivingDetectionManager.LivingViewStyleInstance();

        setContentView(R.layout.activity_face_living_auth);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // The camera is not opened here; initView registers a layout listener, and the camera
        // starts once the preview has a measured size.
        initView();

    }

    // 检测是否有相应权限，参数数组中的全部权限均有效时，返回true
    protected boolean checkPermissions(String[] neededPermissions) {
        MyLog.debug("BaseActivity checkPermissions");
        // A null or empty list counts as all granted.
        if (neededPermissions == null || neededPermissions.length == 0) {
            return true;
        }

        boolean allGranted = true;

        for (String neededPermission : neededPermissions) {
            // The &= keeps checking every permission, but a single denial makes the result false.
            allGranted &= ContextCompat.checkSelfPermission(this, neededPermission) == PackageManager.PERMISSION_GRANTED;
        }

        return allGranted;
    }

    // 申请权限后的回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        MyLog.debug("BaseActivity onRequestPermissionsResult");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults, as when the request is interrupted, counts as refused.
        boolean isAllGranted = grantResults.length > 0;

        // 判断是否所有的权限都已经授予了
        for (int grantResult : grantResults) {
            isAllGranted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }

        // Hands the combined answer on, which either opens the camera or reports ELD_PERMISSION
        // and closes.
        onRequestPermissionResult(requestCode, isAllGranted);
    }

    private void initView() {
        MyLog.debug("FaceAuthActivity initView");

        linearLayout = findViewById(R.id.linearLayout);
        textureView = findViewById(R.id.texture_preview);
        // onGlobalLayout removes this listener on its first call, so the sizing and permission
        // check run once.
        textureView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        callback_image = findViewById(R.id.callback_image);

        m_CircularProgressView = findViewById(R.id.m_CircularProgressView);

        // 导航栏
        livingNavigationBar = findViewById(R.id.LivingNavigationBar);
        textView = findViewById(R.id.tv_face_status);
        btn_back = findViewById(R.id.btn_back);

        // 加粗
        textView.getPaint().setFakeBoldText(true);

        // 导航栏返回按钮
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only finishes; because isCheck is still true, onStop then reports ELD_CANCLE to
                // the callback.
                FaceAuthActivity.this.finish();
            }
        });

        // 初始化东西
        textView.setTextColor(livingViewStyle.getTextColor());
        textView.setText(R.string.living_title_initializing);
        linearLayout.setBackgroundColor(livingViewStyle.getBackGroundColor());
        btn_back.setBackgroundColor(livingViewStyle.getBackGroundColor());

        // 如果有多个动作的话
        if (livingTypeList >= 10) {

            // The breadcrumbs view exists only for values of 10 or more; below that the field
            // stays null.
            breadcrumbsView = new BreadcrumbsView(this, livingTypeList);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.setLayoutDirection(LinearLayout.HORIZONTAL);

            layoutParams.gravity = Gravity.CENTER;

            breadcrumbsView.setLayoutParams(layoutParams);

            livingNavigationBar.addView(breadcrumbsView);
        }
    }

    void initCamera(String cameraId) {
        MyLog.debug("FaceAuthActivity initCamera");

        try {
            boolean cameraCanUse = CameraHelper.isCameraCanUse(getApplicationContext(), cameraId);
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            // An unusable camera is reported to the caller, no CameraHelper is created and the page closes.
            if (!cameraCanUse) {
                EsLivingDetectResult callbackResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, "前置摄像头不可用", "");
                esLivingDetectCallback.onFinish(callbackResult);
                close();
                return;
            }

            // The preview size comes from the square layout params set in onGlobalLayout, not from
            // the view's drawn size.
            cameraHelper = new CameraHelper.Builder()
                    .cameraListener(this)
                    .specificCameraId(cameraId)
                    .context(getApplicationContext())
                    .previewOn(textureView)
                    .previewViewSize(new Point(textureView.getLayoutParams().width, textureView.getLayoutParams().height))
                    .rotation(getWindowManager().getDefaultDisplay().getRotation())
                    .build();

            MyLog.debug("即将打开摄像头");
            cameraHelper.start();

            // The progress ring gets the same width and height as the preview so it surrounds it.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_CircularProgressView.getLayoutParams();
            layoutParams.width = textureView.getLayoutParams().width;
            layoutParams.height = textureView.getLayoutParams().height;
            m_CircularProgressView.setLayoutParams(layoutParams);

            // Re-arms reporting and starts the 30-second timeout clock once the camera has been
            // started.
            isCheck = true;
            timeing = System.currentTimeMillis();

        } catch (Exception e) {
            // Any exception while checking or building the camera ends the check with
            // ELD_EXCEPTION and the exception message.
            EsLivingDetectResult callbackResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, "打开摄像头失败: " + e.getMessage(), "");
            esLivingDetectCallback.onFinish(callbackResult);
            close();
        }
    }

    protected void onRequestPermissionResult(int requestCode, boolean isAllGranted) {
        MyLog.debug("FaceAuthActivity onRequestPermissionResult");
        // Answers to other request codes are ignored.
        if (requestCode == ACTION_REQUEST_PERMISSIONS) {
            if (isAllGranted) {
                initCamera(EsLivingDetectionManager.cameraID);
            } else {
                EsLivingDetectResult callbackResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_PERMISSION, "申请摄像头权限被拒绝", "");
                esLivingDetectCallback.onFinish(callbackResult);

                close();
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        MyLog.debug("FaceAuthActivity onGlobalLayout");
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
        // Makes the preview a square three quarters of its shorter side; for a 1080 by 1600 view,
        // min is 1080 and 1080 * 3 / 4 gives 810 for both.
        layoutParams.height = layoutParams.width = Math.min(textureView.getWidth(), textureView.getHeight()) * 3 / 4;
        textureView.setLayoutParams(layoutParams);

        textureView.turnRound();

        // Permissions are checked only after layout, so initCamera always sees the square size it
        // passes to CameraHelper.
        if (!checkPermissions(NEEDED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, NEEDED_PERMISSIONS, ACTION_REQUEST_PERMISSIONS);
        } else {
            initCamera(EsLivingDetectionManager.cameraID);
        }
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, final Size previewSize, final int displayOrientation, boolean isMirror) {
        MyLog.debug("FaceAuthActivity onCameraOpened");

        // The view changes are posted to the UI thread, since this callback comes from the camera
        // side.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams layoutParams = textureView.getLayoutParams();
                // Keeps the width and scales the height to the preview's aspect; width 810 with a
                // 1280 by 720 preview gives 810 * 720 / 1280 = 455 at 0 degrees, and 810 * 1280 /
                // 720 = 1440 at 90 degrees.
                if (displayOrientation % 180 == 0) {
                    layoutParams.height = layoutParams.width * previewSize.getHeight() / previewSize.getWidth();
                } else {
                    layoutParams.height = layoutParams.width * previewSize.getWidth() / previewSize.getHeight();
                }
                textureView.setLayoutParams(layoutParams);

                // The radius uses the view's current drawn size, not the params just set, and is
                // half its shorter side.
                int roundBorderWidth = Math.min(textureView.getWidth(), textureView.getHeight()) / 2;
                textureView.setRadius(roundBorderWidth);
                textureView.turnRound();
            }
        });
    }

    @Override
    public void onCameraClosed() {
    }


    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
        MyLog.debug("FaceAuthActivity onCameraError:" + e.getMessage());

        // The exception message becomes the result text for the caller.
        EsLivingDetectResult callbackResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_EXCEPTION, e.getMessage(), "");
        esLivingDetectCallback.onFinish(callbackResult);
        close();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onStatus(final LDTResult ldtResult) {

        // Updates that arrive after close or onStop are dropped here.
        if (!isCheck) {
            return;
        }

        // A process of -98 marks the move to the next action and advances the breadcrumbs.
        if (ldtResult.process == -98) { // 进到下一个动作阶段了

            breadcrumbsView.nextStep();
        }

        // Negative values only drive the breadcrumbs; everything from 0 up is handled on the main
        // thread below.
        if (ldtResult.process < 0) {
            return;
        }

        AppExecutors.getInstance().mainThread()
                .execute(new Runnable() {
                    @Override
                    public void run() {
                        // 检测结束回调 为0的话是出错
                        EsLivingDetectResult callbackResult = new EsLivingDetectResult();


                        // A process of 0 is an error, with the reason carried in msg.
                        if (ldtResult.process == 0) {

                            callbackResult.initWithCode(EsLivingDetectErrorCode.ELD_EXCEPTION, ldtResult.msg, "");
                            esLivingDetectCallback.onFinish(callbackResult);

                            close();

                        } else if ((System.currentTimeMillis() - timeing) > OVER_TIME) { // 超时

                            // Tested before the success branch, so an update at 31 seconds with
                            // process 100 still reports ELD_TIMEOUT.
                            callbackResult.initWithCode(EsLivingDetectErrorCode.ELD_TIMEOUT, "检测超时, 超时时间为：" + OVER_TIME, "");
                            esLivingDetectCallback.onFinish(callbackResult);

                            close();
                        } else if (ldtResult.process >= 100) { // 检测结束回调

                            // Fills the ring to 100 before the result is passed on.
                            m_CircularProgressView.setProgress(100, CircularProgressViewCartoonTime);
                            // 活检成功
                            textView.setText(R.string.living_title_living_success);

                            callbackResult.initWithCode(EsLivingDetectErrorCode.ELD_SUCCESS, "前端活体检测完成", ldtResult.data);
                            // The success result also carries the token held by the manager.
                            callbackResult.setToken(EsLivingDetectionManager._token);

                            esLivingDetectCallback.onFinish(callbackResult);

                            close();


                        } else {
                            // 多个活体动作时，是否活体验证结束的不同环节的不同界面
                            // msg 以 "title_" 开头时，根据后面的内容显示不同标题
                            m_CircularProgressView.setProgress(ldtResult.process, CircularProgressViewCartoonTime);

                            // The first underscore is the one in the "title_" prefix at index 5,
                            // so the substring from 6 drops it; "title_blink" yields "blink" for
                            // the title lookup.
                            if (ldtResult.msg.startsWith("title_")) {
                                int end = ldtResult.msg.indexOf("_");
                                String substring = ldtResult.msg.substring(end + 1);
                                String titleWithTitleEnum = EsLivingTitle.getTitleWithTitleEnum(FaceAuthActivity.this, substring);
                                textView.setText(titleWithTitleEnum);


                            } else {
                                // Any other message is shown as it is.
                                textView.setText(ldtResult.msg);
                            }
                        }
                    }
                });
    }

    // 关闭页面
    private void close() {
        // Cleared first so later status updates and the onStop check do not report a second
        // result.
        isCheck = false;
        if (cameraHelper != null) {
            cameraHelper.stop();
        }

        // finish runs one second later, so the page stays up showing its last status until then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                FaceAuthActivity.this.finish();
            }
        }, 1000);
    }

    @Override
    public void onPreview(Bitmap bitmap) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // isCheck still true means no result has been sent yet, so leaving the screen by home,
        // lock or back reports a cancel.
        if (isCheck) { // 用户按home键、锁屏等会退到后台
            EsLivingDetectResult callbackResult = new EsLivingDetectResult(EsLivingDetectErrorCode.ELD_CANCLE, "用户主动取消", "");
            esLivingDetectCallback.onFinish(callbackResult);
            // Cleared here as well as in close, before close runs.
            isCheck = false;

            close();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // cameraHelper is null until initCamera succeeds, so the first resume starts nothing;
        // later resumes restart the camera.
        if (cameraHelper != null) {
            cameraHelper.start();
        }
    }
}
