/*
 * Submits a top-up request with the payment account the user types in. onCreate hides the
 * navigation bar's right button and sends clicks from a separate submit button to postData.
 * postData validates the input and the network, shows a progress dialog and queues a GET request.
 * The request carries the stored id, tel, token and MD5 of the saved password along with the
 * encoded account. The callbacks read "err", show a success dialog that closes the screen or a
 * failure message, and dismiss the progress dialog on every path.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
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

import java.util.Locale;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.common.DialogFactory;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

import org.json.JSONException;
import org.json.JSONObject;

// 充值

public class ChongzhiActivity extends Activity implements View.OnClickListener {
    private Button mBtnBack;
    private Button mBtnPost;
    /**
     * Holds the payment account text. It is sent URL-encoded as the "pay" parameter.
     */
    private EditText mPayEt;

    /**
     * The queue is created in onCreate and stopped in onDestroy. mDialog is replaced on each
     * submit by showRequestDialog and dismissed by the callbacks.
     */
    private RequestQueue mQueue;
    private Dialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lay_chongzhi);

        mQueue = Volley.newRequestQueue(this);

        mPayEt = (EditText)findViewById(R.id.et_pay);

        mBtnBack = (Button)findViewById(R.id.nav_back_btn);
        mBtnBack.setOnClickListener(this);

        mBtnPost = (Button)findViewById(R.id.nav_back_right);
        // Submission here goes through post_btn, so the shared navigation bar's right button is
        // hidden and gets no listener.
        mBtnPost.setVisibility(View.GONE);

        TextView textTitle = (TextView)findViewById(R.id.nav_back_title);
        textTitle.setText("充值");

        Button btnPost = (Button)findViewById(R.id.post_btn);
        btnPost.setOnClickListener(this);
    }

    private void showRequestDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = DialogFactory.creatRequestDialog(this, "正在提交中...");
        mDialog.show();
    }

    /**
     * Only emptiness is checked: any non-empty text, including spaces, is sent. The network check
     * runs second, so neither early return opens the progress dialog.
     */
    private void postData() {
        String strPay = mPayEt.getText().toString();
        if (strPay.equals("")) {
            DialogFactory.ToastDialog(this, "充值", "亲！请输入您的支付宝账号！");
            return;
        }

        if (!YGlobal.isNetworkAvailable(this)) {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            return;
        }

        showRequestDialog();
        String strUrl;
        // Authentication comes from preferences: "passwd" is hashed with MD5 here, so it must hold
        // the plain password (ChgpwdActivity writes it there). Both tel and the account are
        // percent-encoded; for example, an account containing "@" is sent as "%40".
        strUrl = String.format(Locale.US, "http://%s&id=%d&tel=%s&pwd=%s&token=%s&pay=%s",
                YGlobal.s_strUrlChongzhi,
                YPref.getInt(this, "id"),
                Uri.encode(YPref.getString(this, "tel")),
                Encode.getEncode("MD5", YPref.getString(this, "passwd")),
                YPref.getString(this, "token"),
                Uri.encode(strPay));

        Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    // A missing or non-numeric "err" throws JSONException and is reported the same
                    // way as a server failure.
                    int err = resp.getInt("err");

                    if (err == 0) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChongzhiActivity.this);
                        // Success here only means the request was accepted. The message tells the
                        // user to check the balance later in the personal center, so no balance is
                        // updated locally.
                        builder.setMessage("提交成功！我们将尽快给您充值，请近期到个人中心查询您的余额！");
                        builder.setTitle("成功");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Closing is tied to the confirm button, so the screen stays open
                                // until the user acknowledges the message.
                                ChongzhiActivity.this.finish();
                            }
                        });
                        builder.create().show();

                    } else {
                        DialogFactory.ToastDialog(ChongzhiActivity.this, "失败", "亲！提交失败了");

                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }

                } catch (JSONException err) {
                    System.out.printf(err.getMessage());
                    DialogFactory.ToastDialog(ChongzhiActivity.this, "失败", "亲！提交失败了");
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
                DialogFactory.ToastDialog(ChongzhiActivity.this, "失败", "亲！提交失败了");
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                strUrl, null, resLin, errLin);

        // Sets a 60000 ms timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        mQueue.add(jsonObjectRequest);
    }

    @Override
    public void onClick(View v) {
        // The hidden nav_back_right button has no case, because it never receives clicks here.
        switch(v.getId()) {
            case R.id.post_btn:
                postData();
                break;

            case R.id.nav_back_btn:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue when the activity is destroyed.
        mQueue.stop();
    }
}
