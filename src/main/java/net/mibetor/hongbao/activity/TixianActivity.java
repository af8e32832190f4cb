/*
 * Withdrawal screen: the right-hand nav button checks the stored balance, reads the payout account
 * and the chosen payout option, then sends one Volley GET carrying the stored user id, phone,
 * encoded password and token. A progress dialog is shown before the request is queued, and both
 * response callbacks dismiss it, so those callbacks rely on mDialog already being set. A success
 * reply shows a confirmation whose button closes the activity. Any other reply, a parse error or a
 * network error only shows a failure toast and leaves the screen open.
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
import android.widget.RadioGroup;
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

public class TixianActivity extends Activity implements View.OnClickListener {
    private Button mBtnBack;
    private Button mBtnPost;
    /**
     * Created in onCreate and stopped in onDestroy; every withdrawal request goes through it.
     */
    private RequestQueue mQueue;
    private EditText  mEtAcc;
    private RadioGroup m_RadioGroup;
    /**
     * Progress dialog for the request in flight; replaced by showRequestDialog and dismissed by
     * whichever callback runs.
     */
    private Dialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_tixian);
        mQueue = Volley.newRequestQueue(this);
        mBtnBack = findViewById(R.id.nav_back_btn);
        mBtnBack.setOnClickListener(this);
        mBtnPost = findViewById(R.id.nav_back_right);
        mBtnPost.setOnClickListener(this);

        TextView tvTitle = findViewById(R.id.nav_back_title);
        tvTitle.setText("提现");

        mEtAcc = findViewById(R.id.et_acc);
        m_RadioGroup = findViewById(R.id.radio_zhifu);
    }

    private void postInfo() {
        // A stored "money" below 10000 stops here with an alert and sends nothing; an empty
        // account or no network also stop before any request is built.
        if (YPref.getInt(this, "money") < 10000) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("余额大于100元才能提现！")
                    .setPositiveButton("确定", null).show();
        }
        else {
            String strAcc = mEtAcc.getText().toString();
            // Position of the checked button among the group's children, sent as the chanel
            // parameter; with nothing checked the id is -1, no view is found and the index is -1.
            int nSelIndex = m_RadioGroup.indexOfChild(m_RadioGroup.findViewById(m_RadioGroup.getCheckedRadioButtonId()));
            if (strAcc.equals("")) {
                DialogFactory.ToastDialog(this, "提示", "亲！请输入支付账号！");
            }
            else if (YGlobal.isNetworkAvailable(this)) {
                showRequestDialog();
                // Phone number and account are URI-encoded, while the id and option index are
                // formatted with Locale.US so the digits stay ASCII; the token is inserted exactly
                // as stored.
                String strUrl = String.format(Locale.US,"http://%s&id=%d&tel=%s&pwd=%s&token=%s&chanel=%d&acc=%s", YGlobal.s_strUrlTixian,
                        YPref.getInt(this, "id"), Uri.encode(YPref.getString(this, "tel")),
                        Encode.getEncode("MD5", YPref.getString(this, "passwd")),
                        YPref.getString(this, "token"), nSelIndex, Uri.encode(strAcc));

                Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        try {
                            // An "err" of 0 means success; a reply without an integer "err" throws
                            // JSONException and lands in the catch below.
                            if (resp.getInt("err") == 0) {
                                if (mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                                AlertDialog.Builder builder = new AlertDialog.Builder(TixianActivity.this);
                                builder.setMessage("提现成功！");
                                builder.setTitle("成功");
                                builder.setPositiveButton("确认",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {
                                                dialog.dismiss();
                                                // Closing the activity also runs onDestroy, which
                                                // stops the queue.
                                                finish();
                                            }
                                        });
                                builder.create().show();
                            }
                            else {
                                DialogFactory.ToastDialog(TixianActivity.this, "失败", "亲！修改失败了，请确认密码是否正确！");
                                if (mDialog.isShowing()) {
                                    mDialog.dismiss();
                                }
                            }
                        }catch (JSONException err) {
                            System.out.printf(err.getMessage());
                            DialogFactory.ToastDialog(TixianActivity.this, "失败", "亲！提现失败了");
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
                        DialogFactory.ToastDialog(TixianActivity.this, "失败", "亲！提现失败了");
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                };

                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null, resLin, errLin);
                // The timeout starts at 60 s with one retry; Volley grows it by itself times the
                // multiplier 1, so the retry waits 120 s and errLin may run about three minutes
                // after sending.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
                mQueue.add(jsonObjectRequest);
            }
            else {
                DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            }
        }
    }

    private void showRequestDialog() {
        // Dismissing any earlier dialog keeps only one progress dialog referenced; each tap on the
        // post button still queues a new request.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = DialogFactory.creatRequestDialog(this, "正在提交中...");
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_back_btn:
                finish();
                break;
            case R.id.nav_back_right:
                postInfo();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads that Volley.newRequestQueue started in onCreate.
        mQueue.stop();
    }
}
