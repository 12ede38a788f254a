/*
 * Builds the shop app's custom dialogs and one popup, all on the MyDialogStyle theme, sized to
 * wrap their content and centred. Most factories are static: each inflates a layout, fills in
 * text, wires button clicks to a small callback interface, and returns the dialog without showing
 * it or dismissing it on click. The one instance path is the printer-name input dialog. Confirming
 * it schedules a Timer task that sends the name to a validation URL through HttpGetUtils. This
 * class is that request's callback, so the result comes back to setResponseData, setFailedResponse
 * or setTimeoutResponse, and then to the printerName callback stored by createInputDialog.
 */
package cn.valrano.shop.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.valrano.shop.Constants;
import cn.valrano.shop.R;
import cn.valrano.shop.item.Result;

import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class CommonDialog implements HttpGetUtils.CallBack {

    private static final String TAG = "CommonDialog";
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs this CommonDialog; it is handed to every HttpGetUtils request.
     */
    private Handler mHandler = new Handler();
    private Context context;

    /**
     * Static and package-visible, so every network-state dialog shares this checkbox state;
     * createNetworkStateCheckDialog resets it to false each time it builds a dialog.
     */
    static boolean isSelect;
    /**
     * Holds the name most recently submitted for validation; ValidateTitleTask writes it before
     * the request runs, and every response path hands it to mPrinterName.
     */
    private String printer_name;
    /**
     * Holds at most one pending validation timer; startTimer cancels the old one before replacing
     * it.
     */
    private Timer mValidateTitleTimer;
    /**
     * Set only by createInputDialog, so that method must run before any response callback arrives,
     * or those callbacks have no listener to report to.
     */
    private printerName mPrinterName;
    private HttpGetUtils mValidateTitleUtils;

    /**
     * 状态
     */
    public static Dialog createStatusDialog(Context context, String msg, int imageRes) {

        // Uses the shared loading layout but only shows the failure image; the progress bar is
        // left as the layout defines it.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
        FrameLayout layout = view.findViewById(R.id.dialog_loading_view);// 加载布局
        TextView tv = view.findViewById(R.id.tipTextView);// 提示文字
        tv.setText(msg);// 设置加载信息

        // Only the failure image is made visible; msg and imageRes decide what the status dialog
        // says and shows.
        ImageView imgFail = view.findViewById(R.id.fail);
        imgFail.setVisibility(View.VISIBLE);
        imgFail.setImageResource(imageRes);

        Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);// 创建自定义样式dialog
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        // Both the back key and a touch outside dismiss this status dialog.
        loadingDialog.setCanceledOnTouchOutside(true);
        // Only the child view with id dialog_loading_view becomes the dialog content, not the
        // whole inflated view.
        loadingDialog.setContentView(layout);// 设置布局
        Window window = loadingDialog.getWindow();
        // Wrap-content width and height plus centre gravity size the window to its content; the
        // same block closes every dialog factory here.
        if (null != loadingDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }
        return loadingDialog;
    }

    /**
     * 得到自定义的progressDialog 1显示加载圈
     */
    public static Dialog createLoadingDialog(Context context, String msg,
                                             int type) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);// 得到加载view
        FrameLayout layout = view.findViewById(R.id.dialog_loading_view);// 加载布局
        TextView tv = view.findViewById(R.id.tipTextView);// 提示文字
        tv.setText(msg);// 设置加载信息

        ProgressBar loading_progressbar = view
                .findViewById(R.id.progressBar);
        ImageView imgFail = view.findViewById(R.id.fail);
        // Type 1 shows the spinner and hides the failure image; any other value, for example 0,
        // hides the spinner and shows the failure image.
        if (type == 1) {
            loading_progressbar.setVisibility(View.VISIBLE);
            imgFail.setVisibility(View.GONE);
        } else {
            loading_progressbar.setVisibility(View.GONE);
            imgFail.setVisibility(View.VISIBLE);
        }

        Dialog loadingDialog = new Dialog(context, R.style.MyDialogStyle);// 创建自定义样式dialog
        loadingDialog.setCancelable(true);// 可以用“返回键”取消
        loadingDialog.setCanceledOnTouchOutside(true);
        loadingDialog.setContentView(layout);// 设置布局
        Window window = loadingDialog.getWindow();
        if (null != loadingDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }
        return loadingDialog;
    }

    /**
     * 获取文本
     */
    public Dialog createInputDialog(final Context context, printerName callBack, final String token, final String selected_shop_no, String printerName) {

        // The callback and context are stored on the instance because the validation reply arrives
        // later, through the HttpGetUtils callback methods, rather than inside this method.
        this.mPrinterName = callBack;

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_input, null);

        ImageView close_img = view.findViewById(R.id.input_close_img);
        final EditText inputNameEdit = view.findViewById(R.id.input_name_edit);
        // Prefills the current printer name and puts the cursor after its last character.
        inputNameEdit.setText(printerName);
        inputNameEdit.setSelection(inputNameEdit.getText().length());
        inputNameEdit.addTextChangedListener(new TextWatcher() {
            String str;

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each edit is run through stringFilter. For example, typing "HP-01 A!" gives
                // "HP01A", and the field is replaced with that value.
                String text = inputNameEdit.getText().toString();
                str = stringFilter(text);
                if (!text.equals(str)) {
                    // Calling setText fires onTextChanged again, but the filtered text then equals
                    // itself, so the rewrite stops after one extra pass.
                    inputNameEdit.setText(str);
                    //设置新的光标所在位置
                    inputNameEdit.setSelection(str.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Button confirm_btn = view.findViewById(R.id.input_confirm_btn);

        close_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports null rather than a name and does not dismiss the dialog; the
                // callback must do that.
                callBack.putValue(null);
            }
        });

        confirm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected here with a toast. Because of the filter, any
                // non-empty value holds only digits, ASCII letters and CJK ideographs.
                if (!inputNameEdit.getText().toString().equals("")){
                    // Validation runs in the background; the dialog stays open until the
                    // printerName callback acts on the result.
                    startTimer(context, token, selected_shop_no, inputNameEdit.getText().toString());
                }else {
                    ToastUtils.showToast(context, "打印机名字不能为空");
                }
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);
        hintDialog.setCanceledOnTouchOutside(false);

        hintDialog.setContentView(view);// 设置布局
        // This later call is the one that takes effect, so touching outside does not close the
        // input dialog, while the back key still does.
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }
        return hintDialog;
    }

    /**
     * 过滤只能出现 中文、英文字母、数字 其他的去掉
     */
    public static String stringFilter(String str)
            throws PatternSyntaxException {
        String regEx = "[^0-9a-zA-Z\u4e00-\u9fa5]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // Spaces are already removed by the pattern. For example, " 前台 Printer#2 " becomes
        // "前台Printer2".
        return m.replaceAll("").trim();
    }

    /**
     * 启动校验打印机名称的任务
     */
    public void startTimer(final Context context, String token, String selected_shop_no, String printer_name) {
        // Cancelling the previous timer drops a task that has not started yet, so rapid repeated
        // confirms normally leave one request queued. A task already running is not stopped.
        if (mValidateTitleTimer != null) {
            mValidateTitleTimer.cancel();
        }

        mValidateTitleTimer = new Timer();
        // A delay of 0 runs the task at once, on the Timer's own background thread rather than the
        // UI thread.
        mValidateTitleTimer.schedule(new ValidateTitleTask(context, token, selected_shop_no, printer_name), 0);
    }

    /**
     * One-shot task that carries the request parameters from startTimer onto the timer thread and
     * starts the HTTP request there.
     */
    class ValidateTitleTask extends TimerTask {

        private String token;
        private String selected_shop_no;
        private Context context;

        public ValidateTitleTask(Context context, String token, String selected_shop_no, String printer_name) {
            this.token = token;
            this.selected_shop_no = selected_shop_no;
            // Writes the name into the outer instance's shared field during construction, on the
            // caller's thread. The response callbacks then report the name from the latest
            // startTimer call.
            CommonDialog.this.printer_name = printer_name;
            this.context = context;
        }

        @Override
        public void run() {
            // The validation URL is built by filling the Constants format string, in order, with
            // token, shop number and printer name.
            mValidateTitleUtils = new HttpGetUtils(context, CommonDialog.this, String.format(Constants.MERCHANT_VALIDATE_TITLE_URL, token, selected_shop_no, printer_name), mHandler);
            mValidateTitleUtils.start();
        }
    }

    @Override
    public void setResponseData(String data) {

        // The raw reply is logged at warning level before parsing.
        LogUtils.w(TAG, data);
        try {
            Result result = (Result) JsonUtils.jsonToBean(data, Result.class);
            // Only a parsed Result whose success flag is true accepts the name and passes it to
            // the callback.
            if (null != result && result.getSuccess()) {
                mPrinterName.putValue(printer_name);
            } else {
                // A reply with success false shows the server's message as a toast and does not
                // call the callback, so the dialog stays open for another try.
                ToastUtils.showToast(context, result.getMessage());
            }
        } catch (Exception e) {
            // Any exception while parsing or handling the reply is reported to Bugly. After that
            // the name is still passed on, as if it had been accepted.
            CrashReport.postCatchedException(e);
            e.printStackTrace();
            mPrinterName.putValue(printer_name);
        }
    }

    @Override
    public void setFailedResponse(String data) {
        // A failed request still passes the pending name to the callback, so the caller receives
        // it even without server confirmation.
        mPrinterName.putValue(printer_name);
    }

    @Override
    public void setTimeoutResponse(String data) {
        // A timeout is handled the same way as a failure: the pending name is passed on.
        mPrinterName.putValue(printer_name);
    }

    /**
     * Receives the accepted name, or null when the close icon is tapped.
     */
    public interface printerName {
        void putValue(String printerName);
    }


    /**
     * 提示对话框
     */
    public static Dialog createHintDialog(Context context, String msg, final String leftText, final String rightText,
                                          final hintReturn callBack) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_hint, null);

        // Both buttons only forward to hintReturn; neither dismisses the dialog, so the caller
        // must keep the returned Dialog and close it.
        view.setFocusable(false);
        TextView tv = view.findViewById(R.id.hint_txt);
        tv.setText(msg);


        Button leftButton = view.findViewById(R.id.hint_cancel_btn);
        leftButton.setText(leftText);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.cancel();
            }
        });
        Button rightButton = view.findViewById(R.id.hint_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.confirm();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        // This later call overrides the true set two lines earlier, so only the back key cancels
        // the dialog.
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface hintReturn {
        void cancel();//取消按钮操作
        void confirm();//确定按钮操作
    }

    /**
     * 提示对话框
     */
    public static Dialog createConfirmDialog(Context context, String msg, final String leftText, final String rightText,
                                             final confirmReturn callBack) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Same wiring as createHintDialog, but it uses the dialog_confirm layout and its confirm_*
        // view ids and reports to confirmReturn.
        View view = inflater.inflate(R.layout.dialog_confirm, null);

        view.setFocusable(false);
        TextView tv = view.findViewById(R.id.confirm_txt);
        tv.setText(msg);

        Button leftButton = view.findViewById(R.id.confirm_cancel_btn);
        leftButton.setText(leftText);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.cancel();
            }
        });
        Button rightButton = view.findViewById(R.id.confirm_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.confirm();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface confirmReturn {
        void cancel();//取消按钮操作
        void confirm();//确定按钮操作
    }

    /**
     * 提示对话框
     */
    public static Dialog createConfirmDialog2(Context context, String title, String msg, final String buy, final String leftText, final String rightText,
                                             final confirmReturn2 callBack) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_confirm2, null);

        view.setFocusable(false);
        TextView titleText = view.findViewById(R.id.confirm_title);
        titleText.setText(title);

        TextView tv = view.findViewById(R.id.confirm_txt);
        tv.setText(msg);

        TextView buy_text = view.findViewById(R.id.link_text);
        // The buy argument is rendered as HTML, so markup in it, such as colour or underline, is
        // shown styled.
        buy_text.setText(Html.fromHtml(buy));
        // A tap anywhere on the link text view triggers onLinkMsgClick; individual links inside
        // the HTML are not handled separately.
        buy_text.setOnClickListener(v -> {
            callBack.onLinkMsgClick();
        });
        Button leftButton = view.findViewById(R.id.confirm_cancel_btn);
        leftButton.setText(leftText);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.cancel();
            }
        });
        Button rightButton = view.findViewById(R.id.confirm_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.confirm();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    /**
     * Like confirmReturn but with a third hook for taps on the link text in createConfirmDialog2.
     */
    public interface confirmReturn2 {

        void cancel();//取消按钮操作

        void confirm();//确定按钮操作

        void onLinkMsgClick();
    }

    /**
     * 提示对话框
     */
    public static Dialog createHintDialog2(Context context, String msg, final String rightText,
                                          final hintReturn2 callBack) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_hint2, null);

        view.setFocusable(false);
        TextView tv = view.findViewById(R.id.hint_txt);
        tv.setText(msg);

        Button rightButton = view.findViewById(R.id.hint_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The only button in this layout calls cancel() on the callback; no confirm path
                // exists here.
                callBack.cancel();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface hintReturn2 {
        void cancel();//按钮操作
    }

    /**
     * 提示对话框
     */
    public static Dialog createNetworkTypeCheckDialog(Context context, String msg, final String rightText,
                                                      final networkTypeCheckReturn callBack) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_network_type_check, null);

        view.setFocusable(false);
        TextView tv = view.findViewById(R.id.hint_txt);
        tv.setText(msg);

        Button rightButton = view.findViewById(R.id.hint_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The single button reports know(); as in the other factories, dismissing is up to
                // the caller.
                callBack.know();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface networkTypeCheckReturn {
        void know();//我知道了按钮操作
    }

    /**
     * 提示对话框
     */
    public static Dialog createNetworkStateCheckDialog(Context context, String rightText,
                                                       final networkStateCheckReturn callBack) {

        // Reset so each new dialog starts unchecked, whatever a previous dialog left in the shared
        // static field.
        isSelect = false;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_network_state_check, null);

        TextView tv = view.findViewById(R.id.hint_txt);
        // The message text is fixed HTML with two phrases shown in red; the method takes no
        // message parameter.
        tv.setText(Html.fromHtml("检测到您的收银机接收订单推送不稳定，您可以尝试<font color='#ff0000'>检查网络</font>或" +
                "<font color='#ff0000'>重启珹宝客户端</font>。"));

        ImageView imageview = view.findViewById(R.id.imageview);

        Button rightButton = view.findViewById(R.id.hint_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the checkbox state at the moment of the tap, so the caller can tell
                // whether the user ticked the option.
                callBack.putHint(isSelect);
            }
        });
        imageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image works as a checkbox by swapping its background. From the reset state,
                // the first tap shows select and sets true, and a second tap shows noselect and
                // sets false.
                if (isSelect) {
                    imageview.setBackground(
                            context.getResources().getDrawable(R.drawable.noselect));
                } else {
                    imageview.setBackground(
                            context.getResources().getDrawable(R.drawable.select));
                }


                // The flag flips after the drawable is chosen, because the branch above reads the
                // old value.
                isSelect = !isSelect;
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        hintDialog.setCancelable(true);// 可以用“返回键”取消
        hintDialog.setCanceledOnTouchOutside(true);
        hintDialog.setContentView(view);// 设置布局
        hintDialog.setCanceledOnTouchOutside(false);

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface networkStateCheckReturn {
        void putHint(boolean isHint);//按钮操作
    }

    /**
     * 破损网络显示界面
     */
    public static Dialog createBrokenNetworkPromptDialog(Context context, final networkRefreshReturn getReturn) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_broken_network_prompt, null);

        // 加载布局
        FrameLayout brokenNetworkFrame = view.findViewById(R.id.broken_network_fly);

        brokenNetworkFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the frame asks the caller to retry the network; the dialog
                // does not close itself.
                getReturn.refreshNetwork();
            }
        });

        // 创建自定义样式dialog
        Dialog hintDialog = new Dialog(context, R.style.MyDialogStyle);
        // Neither the back key nor an outside touch can close this dialog, so only the caller can
        // dismiss it, for example after a refresh succeeds.
        hintDialog.setCanceledOnTouchOutside(false);
        hintDialog.setCancelable(false);
        hintDialog.setContentView(view);// 设置布局

        Window window = hintDialog.getWindow();
        if (null != hintDialog && null != window) {
            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                params.gravity = Gravity.CENTER;
            }
        }

        return hintDialog;
    }

    public interface networkRefreshReturn{
        void refreshNetwork();//刷新网络操作
    }

    /**
     * 提示弹窗
     */
    public static PopupWindow showPopwindow(Context context, View parentView, String msg, final String rightText,
                                            final networkTypeCheckReturn callBack) {

        // Getting the inflater from the system service gives the same kind of LayoutInflater as
        // LayoutInflater.from used by the dialog factories.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Reuses the network-type layout and know() callback from createNetworkTypeCheckDialog,
        // but shown as a full-screen popup instead of a wrap-content dialog.
        View view = inflater.inflate(R.layout.dialog_network_type_check, null);

        TextView tv = view.findViewById(R.id.hint_txt);
        tv.setText(msg);

        Button rightButton = view.findViewById(R.id.hint_confirm_btn);
        rightButton.setText(rightText);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callBack.know();
            }
        });

        // 创建弹框类
        PopupWindow popupWindow = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // 不获取焦点
        popupWindow.setFocusable(false);
        // 设置背景颜色
        popupWindow.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        // Unlike the dialog factories, this shows the popup at once, centred over the window that
        // holds parentView.
        popupWindow.showAtLocation(parentView, Gravity.CENTER, 0, 0);

        // The popup is returned so the caller can dismiss it, since the button callback does not
        // close it.
        return popupWindow;
    }
}
