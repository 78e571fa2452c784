/*
 * Lets the user bind a mobile number by requesting an SMS code and confirming it, then saves the
 * number under "mobile" in the "userInfo" preferences and returns it to the caller with RESULT_OK.
 * Tapping the code button clears any earlier code, records which number the code is for, asks
 * MsgCheckUtil to send it, and starts a 60-second countdown that locks the button. msgHandler
 * later stores the delivered code. The next button succeeds only when both the typed code and the
 * current number match what that request stored.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;

import org.json.JSONException;
import org.json.JSONObject;

public class BingTelephoneNumberActivity extends Activity implements View.OnClickListener {
    private EditText resetpwdMobile, resetpwdCode;
    private Button btnResetpwdCode, btnNext;
    private Button btnResetpwdShow1, btnResetpwdShow2;
    private ImageView resetpwdBackImg;
    private SharedPreferences shared;
    private SharedPreferences.Editor editor;
    private String password, passwordConfirm, mobileStr;
    private ProgressDialogShowOrHide pdsh;
    private Context context;
    /**
     * Holds the last code delivered through msgHandler; while it is empty, confirming always
     * fails.
     */
    private String code = "";//短信验证码
    /**
     * Number the pending code was requested for, so editing the number after requesting a code
     * makes confirmation fail.
     */
    private String codeMobile = "";//验证码发送到的手机号
    private boolean isHidden1 = true, isHidden2 = true;
    private String security_code;
    private String URL_FINDPWD = ConstUtils.BASEURL + "findpassword.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bingtelenum);
        context = this;
        initView();
        // 60000 ms total with 1000 ms ticks locks the send button for one minute and updates its
        // label each second; this must exist before any click reaches time.start().
        time = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        tv = (TextView) findViewById(R.id.titleTv);
        tv.setText("绑定手机号");
    }

    private void initView() {
        resetpwdMobile = (EditText) findViewById(R.id.resetpwd_mobile);
        resetpwdCode = (EditText) findViewById(R.id.resetpwd_code);
        resetpwdBackImg = (ImageView) findViewById(R.id.btn_title_back);
        resetpwdBackImg.setOnClickListener(this);
        btnResetpwdCode = (Button) findViewById(R.id.btn_resetpwd_code);
        btnResetpwdCode.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.btn_resetpwd_code:
                mobileStr = resetpwdMobile.getText().toString();
                if ("".equals(mobileStr)) {
                    Toast.makeText(this, "请输入手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    // Clearing the code first means a confirm tapped before the new code arrives
                    // is rejected instead of matching an older code.
                    code = "";
                    codeMobile = mobileStr;
                    MsgCheckUtil checkUtil = new MsgCheckUtil(msgHandler, mobileStr);
                    checkUtil.sendMsgReq2();
                    time.start();// 开始计时
                }
                break;
            case R.id.btn_next:
                mobileStr = resetpwdMobile.getText().toString();
                security_code = resetpwdCode.getText().toString();
                if ("".equals(security_code)) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
                    break;
                }
                // 验证码须与发送到该号码的一致
                if (!code.equals(security_code) || !mobileStr.equals(codeMobile)) {
                    Toast.makeText(this, "验证码有误", Toast.LENGTH_SHORT).show();
                    break;
                }
                shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                editor = shared.edit();
                editor.putString("mobile", mobileStr);
                // commit writes synchronously, so the number is stored before the result is handed
                // back.
                editor.commit();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The caller reads the bound number from the "result" extra.
                bundle.putString("result", "" + mobileStr);
                intent.putExtras(bundle);
                this.setResult(RESULT_OK, intent);
                this.finish();
                break;
            default:
                break;
        }
    }

    // 用线程来获取JSONObject回来的数据,然后把最后的验证结果显示到界面上
    private Handler handler = new Handler() {
        private int result;

        @Override
        public void handleMessage(Message msg) {
            if (msg.obj == null) {
                Toast.makeText(BingTelephoneNumberActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    result = ((JSONObject) msg.obj).getInt("result");
                    if (result == 0) {
                        Toast.makeText(BingTelephoneNumberActivity.this, "登录密码修改成功", Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (result == 1) {
                        Toast.makeText(BingTelephoneNumberActivity.this, "登录密码修改失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            pdsh.hideCustomProgressDialog();
            super.handleMessage(msg);
        }
    };

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            // When the minute is up, the button becomes clickable again with a resend label.
            btnResetpwdCode.setText("重新发送");
            btnResetpwdCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Reapplied on every tick so the button stays disabled; whole seconds are shown, e.g.
            // 59500 ms displays as 59.
            btnResetpwdCode.setClickable(false);
            btnResetpwdCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
        }
    }

    private Handler msgHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // An empty string signals that sending failed; code then stays empty, so every
            // confirmation is rejected until a later request succeeds.
            String tempCode = (String) msg.obj;
            if (tempCode.equals("")) {
                Toast.makeText(BingTelephoneNumberActivity.this, "验证码获取失败", Toast.LENGTH_SHORT).show();
            } else {
                code = tempCode;
            }
            super.handleMessage(msg);
        }
    };
    private TimeCount time;
    private TextView tv;
}
