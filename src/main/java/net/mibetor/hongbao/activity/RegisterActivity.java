/*
 * Registration screen: the user enters a phone number, a nickname and a password twice, and
 * register validates these locally before sending them in a Volley GET request. Both the back key
 * and the navigation back button go through showQuitDialog, which asks for confirmation before
 * finishing. The reply listeners close the progress dialog from showRequestDialog and show either
 * a success alert, whose button finishes the activity, or a fixed failure message. The request
 * queue lives from onCreate until onDestroy stops it.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.net.URLEncoder;
import java.util.Locale;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.common.DialogFactory;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.lib.YGlobal;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity implements View.OnClickListener {
    private Button  mBtnRegister;
    private EditText mTelEt;
    private EditText mNameEt;
    private EditText mPasswdEt;
    private EditText mPasswdEt2;
    private Button mRegBack;
    private Dialog              mDialog = null;
    private RequestQueue        mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);
        initView();
        mQueue = Volley.newRequestQueue(this);
    }

    public void initView() {
        mBtnRegister = (Button) findViewById(R.id.register_btn);
        mRegBack = (Button) findViewById(R.id.nav_back_btn);

        mBtnRegister.setOnClickListener(this);
        mRegBack.setOnClickListener(this);
        TextView titleName = (TextView) findViewById(R.id.nav_back_title);
        titleName.setText("注册一叠红包");

        mTelEt = (EditText) findViewById(R.id.reg_tel);
        mNameEt = (EditText) findViewById(R.id.reg_name);
        mPasswdEt = (EditText)findViewById(R.id.reg_password);
        mPasswdEt2 = (EditText) findViewById(R.id.reg_password2);
    }

    /**
     * Any earlier progress dialog is replaced, so mDialog refers to the one the response callbacks
     * will later close.
     */
    private void showRequestDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = DialogFactory.creatRequestDialog(this, "正在注册中...");
        mDialog.show();
    }

    @Override
    public void onBackPressed() {
        showQuitDialog(this);
    }

    /**
     * 注册页面按钮的点击处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 返回按钮，弹出确认放弃注册的对话框
            case R.id.nav_back_btn:
                showQuitDialog(this);
                break;
            // 注册按钮，校验输入并提交注册
            case R.id.register_btn:
                register();
                break;
            default:
                break;
        }
    }

    /** 确认放弃注册的对话框 */
    private void showQuitDialog(Context context) {
        // Only the positive button finishes the activity; the negative button has a null listener
        // and just closes the dialog.
        new AlertDialog.Builder(context).setTitle("QQ注册").setMessage("亲！您真的不注册了吗？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RegisterActivity.this.finish();
                    }
                }).setNegativeButton("取消", null).create().show();
    }
    /**
     * 完成注册
     */
    private void register() {
        String tel        = mTelEt.getText().toString();
        String nick       = mNameEt.getText().toString();
        String passwd     = mPasswdEt.getText().toString();
        String passwd1    = mPasswdEt2.getText().toString();
        // All four fields are required; the text is not trimmed, so whitespace counts as content.
        if (tel.equals("") || nick.equals("") || passwd.equals("") || passwd1.equals("")) {
            DialogFactory.ToastDialog(this, "注册", "亲！带*项是不能为空的哦");
            return;
        }
        // The passwords are compared as typed, before anything is encoded.
        if (!passwd.equals(passwd1)) {
            DialogFactory.ToastDialog(this, "QQ注册", "亲！您两次输入的密码不同哦");
            return;
        }
        // The dialog is shown before the network check, so the offline branch below must dismiss
        // it.
        showRequestDialog();
        if (YGlobal.isNetworkAvailable(this)) {
            String strUrl = null;
            try {
                // The parameters are appended with '&' directly after s_strUrlReg. nick and tel
                // are URL-encoded as UTF-8, and both password entries pass separately through
                // Encode.getEncode with "MD5".
                strUrl = String.format(Locale.US, "http://%s&nick=%s&pwd=%s&pwd1=%s&tel=%s",
                        YGlobal.s_strUrlReg, URLEncoder.encode(nick, "UTF-8"), Encode.getEncode("MD5", passwd),
                        Encode.getEncode("MD5", passwd1), URLEncoder.encode(tel, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                return;
            }
            Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        int nErr = resp.getInt("err");
                        if (nErr == 0) {
                            // The returned value is not used. The call makes a reply with err 0
                            // but no result object throw JSONException, so it is handled as a
                            // failure.
                            resp.getJSONObject("result");
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                            builder.setMessage("注册成功！请牢记您的密码！");
                            builder.setTitle("成功");
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    RegisterActivity.this.finish();
                                }
                            });
                            builder.create().show();
                        } else {
                            // Any non-zero err shows the same fixed failure text; the server's own
                            // message is not displayed.
                            DialogFactory.ToastDialog(RegisterActivity.this, "注册", "亲！注册失败了");
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }

                    } catch (JSONException err) {
                        System.out.printf(err.getMessage());
                        DialogFactory.ToastDialog(RegisterActivity.this, "失败", "亲！注册失败了");
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                }
            };
            Response.ErrorListener errLin = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    System.out.print(error.getMessage());
                    DialogFactory.ToastDialog(RegisterActivity.this, "失败", "亲！注册失败了");
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            };

            // A GET carries all data in the URL, so no body is built.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null, resLin, errLin);
            // The first attempt has a 60 second timeout and there is one retry; with a multiplier
            // of 1, the retry gets 60000 + 60000 × 1 = 120000 ms.
            jsonObjectRequest.setRetryPolicy(new
                    DefaultRetryPolicy(60000, 1, 1.0f));
            mQueue.add(jsonObjectRequest);
        } else {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Shown when isNetworkAvailable reports no connection.
            DialogFactory.ToastDialog(this, "QQ登录", "亲！服务器暂未开放哦");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads when the screen goes away.
        mQueue.stop();
    }
}
