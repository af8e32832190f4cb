/*
 * Shows and edits the user's profile. onCreate calls getInfo, which fetches the nickname, phone
 * number and balance and fills the three fields, saving the raw balance under "money". The
 * navigation bar's right button calls postInfo, which sends only the nickname to the same change
 * endpoint ChgpwdActivity uses, with type=1, and saves it under "name" on success. Both requests
 * authenticate with the stored id, tel, token and MD5 of the stored password. They share one
 * progress dialog field that showRequestDialog replaces before each request and the callbacks
 * dismiss. Only the nickname is submitted, so edits to the phone or balance fields are not sent.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.Dialog;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.mibetor.hongbao.R;
import net.mibetor.hongbao.common.DialogFactory;
import net.mibetor.hongbao.common.Encode;
import net.mibetor.hongbao.lib.YGlobal;
import net.mibetor.hongbao.lib.YPref;

import org.json.JSONException;
import org.json.JSONObject;

// 个人详细信息

public class EditInfoActivity extends Activity implements View.OnClickListener {
    private Button mBtnBack;
    private Button mBtnPost;
    private EditText mEtNick;
    /**
     * Shows the balance formatted from the server's "reamin" value. It is display only, since
     * postInfo never reads it.
     */
    private EditText mEtRemain;
    private EditText mEtTel;

    /**
     * Shared by getInfo and postInfo. It is created before getInfo runs in onCreate and stopped in
     * onDestroy.
     */
    private RequestQueue mQueue;

    // Dialog
    private Dialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_person);

        mQueue = Volley.newRequestQueue(this);

        mBtnBack = (Button)findViewById(R.id.nav_back_btn);
        mBtnBack.setOnClickListener(this);

        mBtnPost = (Button)findViewById(R.id.nav_back_right);
        mBtnPost.setOnClickListener(this);

        TextView textTitle = (TextView)findViewById(R.id.nav_back_title);
        textTitle.setText("个人信息");

        mEtNick = (EditText)findViewById(R.id.et_nick);
        mEtRemain = (EditText)findViewById(R.id.et_reamin);
        mEtTel = (EditText)findViewById(R.id.et_tel);

        // Loads the profile as soon as the layout is ready, so the fields start empty until the
        // response arrives.
        getInfo();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.nav_back_btn:
                finish();
                break;

            case R.id.nav_back_right:
                postInfo();
                break;
        }
    }

    /**
     * If there is no network the fields stay empty and only a message is shown. Otherwise a
     * progress dialog covers the screen until the callback fills the fields or reports a failure.
     */
    private void getInfo() {
        if (!YGlobal.isNetworkAvailable(this)) {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            return;
        }
        showRequestDialog();

        // The four parameters are the same ones the other screens send for authentication: tel is
        // percent-encoded and the saved plain password is hashed with MD5.
        String strUrl = String.format(Locale.US, "http://%s&id=%d&tel=%s&pwd=%s&token=%s",
                YGlobal.s_strUrlGetinfo,
                YPref.getInt(this, "id"),
                Uri.encode(YPref.getString(this, "tel")),
                Encode.getEncode("MD5", YPref.getString(this, "passwd")),
                YPref.getString(this, "token"));

        Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    int err = resp.getInt("err");

                    if (err == 0) {
                        // getJSONObject throws if "result" is missing, which is handled by the
                        // catch below. The getString calls that follow throw the same way for a
                        // missing "nick" or "tel".
                        JSONObject result = resp.getJSONObject("result");

                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        mEtNick.setText(result.getString("nick"));
                        mEtTel.setText(result.getString("tel"));

                        // getLong widens into a float so the division below keeps decimals. For
                        // example, 12345 becomes 12345.0, divided by 100 gives 123.45, and
                        // "%3.2f元" turns that into "123.45元". A value of 5 shows as "0.05元".
                        float remain = result.getLong("reamin");
                        String strReamin =
                                String.format(Locale.US, "%3.2f元", remain / 100);
                        mEtRemain.setText(strReamin);
                        // Saves the undivided integer, for example 12345 rather than 123.45.
                        // getInt is used here, so a value beyond int range would throw and land in
                        // the catch after the fields were already set.
                        YPref.saveInt(EditInfoActivity.this, "money", result.getInt("reamin"));

                    } else {
                        DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！获取信息失败了");

                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }

                } catch (JSONException err) {
                    System.out.printf(err.getMessage());
                    DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！获取信息失败了");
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
                DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！获取信息失败了");
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                strUrl, null, resLin, errLin);

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        mQueue.add(jsonObjectRequest);
    }

    /**
     * Validation is limited to an empty nickname, checked before the network test so that neither
     * early return opens a dialog.
     */
    private void postInfo() {
        final String strNick = mEtNick.getText().toString();
        if (strNick.equals("")) {
            DialogFactory.ToastDialog(this, "提示", "亲！请输入昵称！");
            return;
        }

        if (!YGlobal.isNetworkAvailable(this)) {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            return;
        }

        showRequestDialog();

        String strUrl = null;
        try {
            // type=1 picks the nickname change on the s_strUrlChginfo endpoint, where
            // ChgpwdActivity sends type=2. The nickname goes through URLEncoder, which turns
            // spaces into "+" and non-ASCII characters into UTF-8 percent escapes.
            strUrl = String.format(Locale.US, "http://%s&id=%d&tel=%s&pwd=%s&token=%s&type=%d&nick=%s",
                    YGlobal.s_strUrlChginfo,
                    YPref.getInt(this, "id"),
                    Uri.encode(YPref.getString(this, "tel")),
                    Encode.getEncode("MD5", YPref.getString(this, "passwd")),
                    YPref.getString(this, "token"),
                    1,
                    URLEncoder.encode(strNick, "UTF-8"));

        } catch (UnsupportedEncodingException err) {
            return;
        }

        Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    int err = resp.getInt("err");
                    if (err == 0) {
                        // Saves the nickname under "name" only after the server reports success,
                        // so a failed change leaves the stored value as it was.
                        YPref.saveString(EditInfoActivity.this, "name", strNick);

                        DialogFactory.ToastDialog(EditInfoActivity.this, "成功", "亲！信息修改成功！");
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                    } else {
                        DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！修改昵称失败了");

                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }

                } catch (JSONException err) {
                    System.out.printf(err.getMessage());
                    DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！修改昵称失败了");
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
                DialogFactory.ToastDialog(EditInfoActivity.this, "失败", "亲！修改昵称失败了");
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

    /**
     * Both requests go through here. Dismissing the old dialog first keeps at most one tracked
     * progress dialog, even if a fetch and a save overlap.
     */
    private void showRequestDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        mDialog = DialogFactory.creatRequestDialog(this, "正在处理中...");
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared queue so neither request's dispatchers keep running after the activity
        // is gone.
        mQueue.stop();
    }
}
