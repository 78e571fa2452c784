/*
 * Handles a withdrawal request: it shows the balance passed in as "coinAmount", lets the user pick
 * a wallet and enter an amount, and posts the request for the stored user id. The user id and the
 * Alipay account text are read from the "userInfo" preferences. When that account text is empty or
 * the unfilled marker, BindingAlipayActivity is started with request code 1, and onActivityResult
 * replaces alipayContent with the returned "result". Submitting sends user_id, coin and money on a
 * background ConnectPHPToGetJSONPost thread and shows a progress dialog; handler hides the dialog
 * and reports the outcome from the reply's "result" field.
 */
package com.evdevan.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevan.network.ConnectPHPToGetJSONPost;
import com.evdevan.utils.ConstUtils;
import com.evdevan.utils.ProgressDialogShowOrHide;
import com.evdevan.view.MyDialogCash;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CashPostalActivity extends Activity implements View.OnClickListener {

    // 定义内部变量
    private RelativeLayout layoutMineCoin, layoutMineCoinRule, layoutMineCoinRecord;
    private ImageView btn_title_back;
    private Button btn_cash_postal_record, btn_cash_postal;
    private TextView tvTitle, rest_cash_num, rest_cash_yuan, select_cash_num, text_cash_record;
    private EditText etcash;
    MyDialogCash mDialogCash;
    private SharedPreferences shared;
    private ProgressDialogShowOrHide pdsh;
    private Context context;
    /**
     * Taken from the stored "id", or 0 when no user is stored.
     */
    private int uid;
    public int list_num, start_pos;// 创建列表项内容
    private String coinAmountCash, cashNumStr, alipayContent;
    private int cashTotalNum, midwindows_height;
    private int status = 1;
    /**
     * Starts at 1, so submitting without entering an amount requests 1.
     */
    private int cashNum = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashpostal);
        context = this;
        shared = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        uid = shared.getInt("id", 0);
        alipayContent = shared.getString("alipayContent", "");
        list_num = 15;
        btn_title_back = (ImageView) findViewById(R.id.btn_title_back);
        btn_title_back.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.titleTv);
        tvTitle.setText("我要提现");
        coinAmountCash = getIntent().getStringExtra("coinAmount");
        // The extra must be an integer string, because parseInt throws otherwise; this value is
        // the upper bound for any withdrawal.
        cashTotalNum = Integer.parseInt(coinAmountCash);
        // 2.得到控件
        layoutMineCoin = (RelativeLayout) findViewById(R.id.layout_mine_cash_rel);
        layoutMineCoin.setOnClickListener(this);
        layoutMineCoinRule = (RelativeLayout) findViewById(R.id.layout_mine_cash_rule);
        layoutMineCoinRule.setOnClickListener(this);
        layoutMineCoinRecord = (RelativeLayout) findViewById(R.id.layout_mine_cash_record);
        layoutMineCoinRecord.setOnClickListener(this);
        btn_cash_postal_record = (Button) findViewById(R.id.btn_cash_postal_record);
        btn_cash_postal_record.setOnClickListener(this);
        btn_cash_postal = (Button) findViewById(R.id.btn_cash_postal);
        btn_cash_postal.setOnClickListener(this);
        select_cash_num = (TextView) findViewById(R.id.select_cash_num);
        select_cash_num.setText(coinAmountCash + "");
        text_cash_record = (TextView) findViewById(R.id.text_cash_record);
        rest_cash_num = (TextView) findViewById(R.id.rest_cash_num);
        rest_cash_yuan = (TextView) findViewById(R.id.rest_cash_yuan);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as backing out of binding, leaves alipayContent unchanged.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1:
                // Only request code 1, the Alipay binding, is handled; the returned account is
                // kept in memory here and is not written to preferences.
                alipayContent = data.getStringExtra("result");
                break;
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Intent Alipayintent;
        switch (v.getId()) {
            case R.id.btn_title_back:
                finish();
                break;
            case R.id.layout_mine_cash_rel:
                // A new dialog is built each time, and its three buttons route to this activity's
                // onClick, landing in the cash_weixin, cash_Alipay and cash_cancel cases below.
                mDialogCash = new MyDialogCash(context, "");
                mDialogCash.show();
                mDialogCash.cash_weixin.setOnClickListener(this);
                mDialogCash.cash_Alipay.setOnClickListener(this);
                mDialogCash.cash_cancel.setOnClickListener(this);
                break;
            case R.id.layout_mine_cash_rule:
                LayoutInflater inflater = this.getLayoutInflater();
                // etcash is kept so the positive button can read the typed amount after the dialog
                // closes.
                View layout = inflater.inflate(R.layout.cash_dialog, (ViewGroup) findViewById(R.id.dialog));
                etcash = (EditText) layout.findViewById(R.id.etcash);
                new AlertDialog.Builder(this).setTitle("输入提现金额：").setView(layout)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cashNumStr = etcash.getText().toString();
                                if ("".equals(cashNumStr)) {
                                    Toast.makeText(context, "请输入提现金额", Toast.LENGTH_SHORT).show();
                                } else {
                                    // The same number fills both labels and is later sent as both
                                    // coin and money, so one coin is treated as one yuan.
                                    cashNum = Integer.parseInt(cashNumStr);
                                    rest_cash_num.setText(cashNum + "");
                                    rest_cash_yuan.setText(cashNum + "");
                                }
                            }
                        }).setNegativeButton("取消", null).show();
                break;
            case R.id.btn_cash_postal:
                // Only an amount strictly above the balance is refused: with a balance of 50, an
                // amount of 80 is rejected and 50 is allowed.
                if (cashNum > cashTotalNum) {
                    Toast.makeText(context, "提现金额超出当前余额", Toast.LENGTH_SHORT).show();
                } else if (alipayContent.equals("未填写") || alipayContent.equals("")) {
                    Alipayintent = new Intent(context, BindingAlipayActivity.class);
                    Alipayintent.putExtra("id", "" + uid);
                    startActivityForResult(Alipayintent, 1);
                } else {
                    String URL_WITHDRAWAL = ConstUtils.BASEURL2 + "withdrawal";
                    List<BasicNameValuePair> params2 = new ArrayList<BasicNameValuePair>();
                    params2.add(new BasicNameValuePair("user_id", uid + ""));
                    params2.add(new BasicNameValuePair("coin", cashNum + ""));
                    params2.add(new BasicNameValuePair("money", cashNum + ""));
                    // The request runs off the UI thread, and its reply arrives through handler.
                    new Thread(new ConnectPHPToGetJSONPost(URL_WITHDRAWAL, handler, params2)).start();
                    // The dialog is created after the thread starts, which is why handler checks
                    // pdsh for null before hiding it.
                    pdsh = new ProgressDialogShowOrHide();
                    pdsh.showCustomProgrssDialog("", context);
                }
                break;
            case R.id.btn_cash_postal_record:
                intent = new Intent(context, CashPostalRecordActivity.class);
                startActivity(intent);
                break;
            // Choosing WeChat only changes the label; the submit path still checks the Alipay
            // account.
            case R.id.cash_weixin:
                text_cash_record.setText("微信钱包");
                mDialogCash.dismiss();
                break;
            case R.id.cash_Alipay:
                // Picking Alipay without a bound account opens binding directly and closes the
                // chooser.
                if (alipayContent.equals("未填写") || alipayContent.equals("")) {
                    Alipayintent = new Intent(context, BindingAlipayActivity.class);
                    Alipayintent.putExtra("id", "" + uid);
                    startActivityForResult(Alipayintent, 1);
                    mDialogCash.dismiss();
                } else {
                    text_cash_record.setText("支付宝钱包");
                    mDialogCash.dismiss();
                }
                break;
            case R.id.cash_cancel:
                mDialogCash.dismiss();
                break;
        }
    }

    // 用线程来获取JSONObject回来的数据,然后把最后的验证结果显示到界面上
    private Handler handler = new Handler() {
        private int result;

        @Override
        public void handleMessage(Message msg) {
            // The dialog is hidden before any branch, so it closes on success, failure and network
            // errors alike.
            if (pdsh != null) {
                pdsh.hideCustomProgressDialog();
            }
            if (msg.obj == null) {
                Toast.makeText(CashPostalActivity.this, "网络连接失败", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONObject temp = (JSONObject) msg.obj;
                    result = temp.getInt("result");
                    // 0 means the request was accepted, and any other value shows the failure
                    // toast; a reply without "result" throws JSONException, which is logged and
                    // shows no toast.
                    if (result == 0) {
                        Toast.makeText(context, "\t\t\t\t\t\t\t\t\t\t提现申请已提交！\n将在1-2个工作日内打到您的账户，请注意查收！",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, "提交申请失败,请稍后重试！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };
}
