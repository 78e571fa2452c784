/*
 * Binds an Alipay account to a user after SMS verification. Tapping the code button sends an SMS
 * request through MsgCheckUtil and starts a 60-second countdown on that button; the reply on
 * msgHandler stores the code together with the number it was sent to. Submit requires all four
 * fields and that the typed code and phone match that stored pair. It then sends the account and
 * user id to user/id/<userid> on a background thread. personHandler, on result 0, saves the
 * account in prefs, returns it to the caller and finishes.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import com.evdevan.network.ConnectPHPToGetJSONPut;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.MsgCheckUtil;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogBt;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BindingAlipayActivity extends Activity implements View.OnClickListener{
    private Context context;
    Bitmap bitmap;
    Intent intent;
    private EditText alipay_account;
    private SharedPreferences.Editor editor;

    private ImageView image_back;
    private TextView tv;
    private Button alipay_submit;

    private SharedPreferences shared;

    private ProgressDialogShowOrHide pdsh;
    MyDialogBt mDialogBt;
    private EditText alipay_name,alipay_tel,alipay_code;
    private Button btn_alipay_code;
    private String mobileStr;
    private TimeCount time;
    /**
     * Both start empty and are filled only by a non-empty reply on msgHandler; checking the pair
     * means a code obtained for one number cannot validate a different number typed afterwards.
     */
    private String code="";
    private String codeMobile="";//验证码发往的号码
    /**
     * Taken from the launching intent's id extra and used both in the request URL and as the id
     * parameter.
     */
    private String userid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alipay_binding);
        context = this;

        image_back=(ImageView)findViewById(R.id.btn_title_back);
        image_back.setOnClickListener(this);
        tv=(TextView)findViewById(R.id.titleTv);
        tv.setText("绑定支付宝");
        alipay_account=(EditText)findViewById(R.id.alipay_account);
        alipay_submit=(Button)findViewById(R.id.alipay_submit);
        alipay_submit.setOnClickListener(this);
        alipay_name=(EditText)findViewById(R.id.alipay_name);
        alipay_tel=(EditText)findViewById(R.id.alipay_tel);
        alipay_code=(EditText)findViewById(R.id.alipay_code);
        btn_alipay_code=(Button)findViewById(R.id.btn_alipay_code);
        btn_alipay_code.setOnClickListener(this);
        userid = getIntent().getStringExtra("id");
        shared = context.getSharedPreferences("userInfo", MODE_PRIVATE);
        // 60000 ms in 1000 ms steps, so onTick shows the remaining seconds about once a second
        // until onFinish.
        time = new TimeCount(60000, 1000);//构造CountDownTimer对象
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.btn_alipay_code:
                mobileStr=alipay_tel.getText().toString();
                if("".equals(mobileStr)){
                    Toast.makeText(context,"请输入手机号码",Toast.LENGTH_SHORT).show();
                }else{
                    MsgCheckUtil checkUtil=new MsgCheckUtil(msgHandler,mobileStr);
                    // The SMS result arrives later on msgHandler; the countdown starts
                    // immediately, whether or not that request succeeds.
                    checkUtil.sendMsgReq2();
                    //开始倒计时
                    time.start();
                }
                break;
            case R.id.alipay_submit:
                if(alipay_name.getText().toString().equals("")){
                    Toast.makeText(context,"请输入支付宝收款人姓名",Toast.LENGTH_SHORT).show();
                }else if(alipay_account.getText().toString().equals("")){
                    Toast.makeText(context,"请输入支付宝帐号",Toast.LENGTH_SHORT).show();
                }else if(alipay_tel.getText().toString().equals("")){
                    Toast.makeText(context,"请输入支付宝绑定的手机号",Toast.LENGTH_SHORT).show();
                }else if(alipay_code.getText().toString().equals("")){
                    Toast.makeText(context,"请输入短信验证码",Toast.LENGTH_SHORT).show();
                }else if(!alipay_code.getText().toString().equals(code)||!alipay_tel.getText().toString().equals(codeMobile)){
                    Toast.makeText(context,"验证码错误",Toast.LENGTH_SHORT).show();
                }else{
                    String content = alipay_account.getText().toString();
                    String URL_UPDATE_USER = ConstUtils.BASEURL2 + "user/id/"+userid;
                    ArrayList<BasicNameValuePair> params = new ArrayList<>();
                    // Only the account and id are sent; the payee name is checked for presence but
                    // not included in the request.
                    params.add(new BasicNameValuePair("alipay", content));
                    params.add(new BasicNameValuePair("id", userid+""));
                    new Thread(new ConnectPHPToGetJSONPut(URL_UPDATE_USER, personHandler, params)).start();
                    pdsh = new ProgressDialogShowOrHide();
                    pdsh.showCustomProgrssDialog("", context);
                }

                break;
            default:
                break;
        }

    }

    /**
     * Returns the bound account to the caller under the result extra with RESULT_OK and persists
     * it as alipayContent; commit writes synchronously before finish.
     */
    private void bindSuccess() {
        String content = alipay_account.getText().toString();
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", content+"");
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK, intent);
        editor = shared.edit();
        editor.putString("alipayContent", content);
        editor.commit();
        finish();
    }

    private Handler personHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // pdsh is set only in the submit branch, which is the only place personHandler is
            // passed to a request.
            pdsh.hideCustomProgressDialog();
            if(msg.obj!=null){
                JSONObject obj=(JSONObject)msg.obj;
                try {
                    int result=obj.getInt("result");
                    if(result==0){
                        Toast.makeText(context,"绑定成功", Toast.LENGTH_SHORT).show();
                        bindSuccess();
                    }else{
                        Toast.makeText(context,"绑定失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else{
                Toast.makeText(context,"绑定失败", Toast.LENGTH_SHORT).show();

            }

        }
    };

    private Handler msgHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The payload is read as a String; an empty string means the code could not be
            // obtained, and the stored pair is left unchanged.
            String message=(String)msg.obj;
            if(message.equals("")){
                Toast.makeText(context,"验证码获取失败",Toast.LENGTH_SHORT).show();
            }else{
                code=message;
                // mobileStr is overwritten on each code-button tap, so the number stored here is
                // whatever was typed at the latest request when the reply arrives.
                codeMobile=mobileStr;
            }
            super.handleMessage(msg);
        }
    };
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {//计时完毕时触发
            btn_alipay_code.setText("重新发送");
            btn_alipay_code.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished){//计时过程显示
            btn_alipay_code.setClickable(false);
            // Integer division gives whole seconds, for example 59000 ms remaining shows as
            // 重新发送(59秒).
            btn_alipay_code.setText("重新发送("+millisUntilFinished / 1000 +"秒)");
        }
    }
}
