/*
 * Login screen and entry point: onCreate sets up YGlobal data, starts GetMsgService and prefills
 * the last saved phone and password. login checks the fields and network, shows a waiting dialog
 * and sends a Volley GET carrying the phone and the MD5 hex of the password. On err 0 the account
 * fields in the response go to YPref, YGlobal.SOCK_ACTION is broadcast and MainActivity replaces
 * this screen; any other code or a request error leaves the screen open with a message dialog.
 */
package net.mibetor.hongbao.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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

// 登录

public class WelcomeActivity extends Activity implements View.OnClickListener {
    private EditText mTelEt;
    private EditText mPasswdEt;
    /**
     * The current waiting dialog, kept so both response listeners can close it.
     */
    private Dialog mDialog = null;
    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_welcome);
        // After this YGlobal.messageDB and the screen width are set, which AppFlowTest checks on
        // launch.
        YGlobal.initGlobalData(this);
        startService(new Intent(this, GetMsgService.class));
        mQueue = Volley.newRequestQueue(this);

        mTelEt = (EditText) findViewById(R.id.login_tel);
        mPasswdEt = (EditText) findViewById(R.id.login_passwd);
        // Both fields come back filled after a successful login, because the response listener
        // saves tel and passwd.
        mTelEt.setText(YPref.getString(this, "tel"));
        mPasswdEt.setText(YPref.getString(this, "passwd"));
        ((Button) findViewById(R.id.login_btn)).setOnClickListener(this);
        ((Button) findViewById(R.id.login_register)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:
                login();
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
        }
    }

    private void showRequestDialog() {
        // Closes a dialog left from an earlier attempt so a second tap never stacks two waiting
        // dialogs.
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = DialogFactory.creatRequestDialog(this, "正在登录中...");
        mDialog.show();
    }

    private void login() {
        final String tel = mTelEt.getText().toString();
        final String passwd = mPasswdEt.getText().toString();
        // Only zero length counts as empty; a field of spaces is sent to the server.
        if (tel.equals("") || passwd.equals("")) {
            DialogFactory.ToastDialog(this, "登录", "亲！帐号或密码不能为空哦");
            return;
        }
        if (!YGlobal.isNetworkAvailable(this)) {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            return;
        }
        showRequestDialog();
        String strUrl = String.format(Locale.US, "http://%s&tel=%s&pwd=%s",
                YGlobal.s_strUrlLogin, Uri.encode(tel), Encode.getEncode("MD5", passwd));

        Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    // Closing the dialog first means a JSONException below still leaves no dialog
                    // on screen.
                    if (mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                    // err 0 is the only success; every account field is read from the nested
                    // result object.
                    if (resp.getInt("err") == 0) {
                        JSONObject result = resp.getJSONObject("result");
                        YPref.saveInt(WelcomeActivity.this, "id", result.getInt("id"));
                        YPref.saveString(WelcomeActivity.this, "tel", tel);
                        YPref.saveString(WelcomeActivity.this, "passwd", passwd);
                        YPref.saveString(WelcomeActivity.this, "token", result.getString("token"));
                        YPref.saveString(WelcomeActivity.this, "name", result.getString("nick"));
                        // The balance is read from the key "reamin" and kept in fen: AppFlowTest
                        // expects 50000 for an account whose info screen shows 500.00元.
                        YPref.saveInt(WelcomeActivity.this, "money", result.getInt("reamin"));
                        YPref.saveInt(WelcomeActivity.this, "g_mask", result.getInt("g_mask"));
                        YPref.saveInt(WelcomeActivity.this, "time_wait", result.getInt("time_wait"));
                        // Sent only after all the saves above, so whatever reacts to it and reads
                        // YPref finds the new id and token.
                        sendBroadcast(new Intent(YGlobal.SOCK_ACTION));
                        startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
                        // Finishing removes the login screen, so back from MainActivity does not
                        // return to it.
                        finish();
                    } else {
                        DialogFactory.ToastDialog(WelcomeActivity.this, "登录", "亲！帐号或密码错误");
                    }
                } catch (JSONException err) {
                    System.out.printf(err.getMessage());
                }
            }
        };

        Response.ErrorListener errLin = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                System.out.print(error.getMessage());
                // Any Volley failure, such as a timeout or refused connection, shows this one
                // message.
                DialogFactory.ToastDialog(WelcomeActivity.this, "失败", "亲！服务器暂未开放哦");
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, strUrl, null, resLin, errLin);
        // Each attempt times out after 60 seconds, with one retry and a backoff multiplier of 1.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
        mQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue created in onCreate.
        mQueue.stop();
    }
}
