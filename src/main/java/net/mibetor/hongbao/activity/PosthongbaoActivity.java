/*
 * Form screen for sending a red packet: the user enters a count, a single amount, a message and a
 * link, sees the stored balance and a live total, and submits with the right navigation button.
 * onCreate wires the fields, adds text watchers on count and single amount that recompute the
 * total through updateTotal, and shows the balance read from preferences. postData checks the
 * required fields and connectivity, shows a progress dialog and queues a form-encoded Volley POST
 * whose listeners close that dialog and report success or the server's message. The request queue
 * is created in onCreate and stopped in onDestroy.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import net.mibetor.hongbao.lib.YPref;

import org.json.JSONException;
import org.json.JSONObject;

public class PosthongbaoActivity extends Activity implements View.OnClickListener {
    private Button    mBtnBack;
    private Button    mBtnPost;
    private EditText  mEtRemain;
    private EditText  mEtNumber;
    private EditText  mEtSingle;
    private EditText  mEtTotal;
    private EditText  mEtMsg;
    private EditText  mEtLink;
    /**
     * Progress dialog shared with the Volley callbacks, which close it when a response or error
     * arrives; showRequestDialog replaces it on each submit.
     */
    private Dialog    mDialog = null;
    private RequestQueue mQueue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_posthongbao);

        mQueue = Volley.newRequestQueue(this);

        mBtnBack = (Button) findViewById(R.id.nav_back_btn);
        mBtnBack.setOnClickListener(this);
        mBtnPost = (Button) findViewById(R.id.nav_back_right);
        mBtnPost.setOnClickListener(this);
        TextView titleName = (TextView) findViewById(R.id.nav_back_title);
        titleName.setText("发红包");
        mEtRemain  = (EditText) findViewById(R.id.et_reamin);
        mEtNumber  = (EditText) findViewById(R.id.et_number);
        mEtSingle  = (EditText) findViewById(R.id.et_single);
        mEtMsg     = (EditText) findViewById(R.id.et_msg);
        mEtLink    = (EditText) findViewById(R.id.et_link);

        // Both watchers act in afterTextChanged, so the total is recomputed from the final text of
        // each edit, whichever of the two fields changed.
        mEtNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotal();
            }
        });

        mEtSingle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateTotal();
            }
        });



        // mEtTotal is read only by updateTotal, which runs on later user edits, so this assignment
        // still comes before any use.
        mEtTotal   = (EditText) findViewById(R.id.et_total);
        // The stored balance is an integer in hundredths: for example, 1234 becomes 12.34 and is
        // shown as "12.34元". Two decimals always exceed the minimum width of 3, so no padding
        // appears.
        int money = YPref.getInt(this, "money");
        String strMoney = String.format(Locale.US, "%3.2f元", money/100.0f);
        mEtRemain.setText(strMoney);
    }

    private void updateTotal() {
        String strNumber = mEtNumber.getText().toString();
        String strSingel = mEtSingle.getText().toString();
        // The total is computed only when both fields are non-empty and the single amount is
        // either digits alone or digits, an optional dot and more digits. "2.5" and "5" pass,
        // while "2." or ".5" fail and clear the total. The first pattern needs at least two
        // digits, which is why the plain-digit pattern is also tried.
        if (!strNumber.equals("") && !strSingel.equals("") && (strSingel.matches("[0-9]+\\.?[0-9]+") || strSingel.matches("[0-9]+"))) {
            float fSingle = Float.valueOf(strSingel);
            float fNumber = Float.valueOf(strNumber);
            // Example: a count of "4" and a single amount of "2.5" give 10.0, shown as "10.00元".
            float fTotal  = fSingle*fNumber;
            String strTotal = String.format(Locale.US, "%3.2f元", fTotal);
            mEtTotal.setText(strTotal);
        } else {
            mEtTotal.setText("");
        }
    }
    /**
     * Any earlier dialog is dismissed before a new one is created, so mDialog always refers to the
     * dialog currently shown, which the callbacks rely on when they close it.
     */
    private void showRequestDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = DialogFactory.creatRequestDialog(this, "正在提交中...");
        mDialog.show();
    }
    private void postData() {
        String strNumber = mEtNumber.getText().toString();
        String strSingel = mEtSingle.getText().toString();
        String strMsg        = mEtMsg.getText().toString();
        String strLink       = mEtLink.getText().toString();
        // Only the count and single amount are required; the message and link may be empty and are
        // then sent as empty values.
        if (strNumber.equals("") || strSingel.equals("")) {
            DialogFactory.ToastDialog(this, "提示", "亲！请输入红包个数和单个金额！");
            return;
        }
        // Without a network, no dialog is shown and no request is queued; the user only gets a
        // toast.
        if (YGlobal.isNetworkAvailable(this)) {
            showRequestDialog();
            String strUrl = String.format(Locale.US, "http://%s", YGlobal.s_strUrlHongbaoPost);
            Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject resp) {
                    try {
                        // An err of 0 means success; any other value shows the server's msg text.
                        // A missing err or msg key throws JSONException and ends in the catch
                        // branch, which shows the exception message instead.
                        int nErr = resp.getInt("err");
                        if (nErr == 0) {
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(PosthongbaoActivity.this);
                            builder.setMessage("提交成功！您的红包发送成功！");
                            builder.setTitle("成功");
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Confirming the success alert closes this screen as well as
                                    // the alert.
                                    finish();
                                }
                            });
                            builder.create().show();
                        } else {
                            DialogFactory.ToastDialog(PosthongbaoActivity.this, "失败", resp.getString("msg"));
                            if (mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        }
                    } catch (JSONException err) {
                        System.out.printf(err.getMessage());
                        DialogFactory.ToastDialog(PosthongbaoActivity.this, "失败", err.getMessage());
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
                    DialogFactory.ToastDialog(PosthongbaoActivity.this, "失败", error.getMessage());
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            };
            // The JSON request argument is null because getBody supplies the whole payload as a
            // form-encoded string; the response is still parsed as a JSON object.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, strUrl, null, resLin, errLin) {
                @Override
                public byte[] getBody() {
                    byte[] body    = null;
                    try {
                        // The values are read from preferences when Volley asks for the body. tel,
                        // msg and link are URL-encoded as UTF-8, and the password goes through
                        // Encode.getEncode with "MD5". The token, single amount and count are
                        // inserted as stored or as typed.
                        String strPost = String.format(Locale.US, "id=%d&tel=%s&pwd=%s&token=%s&single=%s&nu=%s&msg=%s&link=%s",
                                YPref.getInt(PosthongbaoActivity.this, "id"),  URLEncoder.encode(YPref.getString(PosthongbaoActivity.this, "tel"), "UTF-8"),
                                Encode.getEncode("MD5", YPref.getString(PosthongbaoActivity.this, "passwd")),
                                YPref.getString(PosthongbaoActivity.this, "token"), strSingel, strNumber, URLEncoder.encode(strMsg, "UTF-8"),
                                URLEncoder.encode(strLink, "UTF-8"));
                        body = strPost.getBytes();
                    } catch (java.io.UnsupportedEncodingException e) {
                        return null;
                    }
                    return body;
                }
                @Override
                public String getBodyContentType() {
                    // This replaces the JSON content type of JsonObjectRequest, so the server
                    // reads the body as form fields.
                    return "application/x-www-form-urlencoded;charset=utf-8 ";
                }
            };
            // The first attempt has a 10 second timeout, followed by one retry with a backoff
            // multiplier of 1, so the retry waits 10000 + 10000 × 1 = 20000 ms before errLin is
            // called.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
            mQueue.add(jsonObjectRequest);
        } else {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_back_btn:
                finish();
                break;
            // The right navigation button submits the form through postData.
            case R.id.nav_back_right:
                postData();
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the queue ends its dispatcher threads once the screen is destroyed.
        mQueue.stop();
    }
}
