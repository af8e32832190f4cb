/*
 * Lets a signed-in user change their password. Tapping the navigation bar's right button runs
 * postInfo, which checks the three password fields and network availability, then shows a progress
 * dialog and sends a GET request through the activity's Volley queue. The request carries the
 * stored id, tel and token plus MD5 hashes of the old and new passwords. The response callback
 * reads the "err" field; on 0 it saves the new password to preferences and shows a confirmation
 * that closes the screen. Every callback path dismisses the shared progress dialog.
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

// 修改密码

public class ChgpwdActivity extends Activity implements View.OnClickListener {
    /**
     * The left navigation button closes the screen and the right one submits the change; both send
     * their clicks to onClick.
     */
    private Button mBtnBack;
    private Button mBtnPost;
    private EditText mEtOldpwd;
    private EditText mEtPwd1;
    private EditText mEtPwd2;

    /**
     * Created in onCreate and stopped in onDestroy, so requests only go out while the activity is
     * alive.
     */
    private RequestQueue mQueue;

    // Dialog
    private Dialog mDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay_chgpwd);

        mQueue = Volley.newRequestQueue(this);

        mBtnBack = (Button)findViewById(R.id.nav_back_btn);
        mBtnBack.setOnClickListener(this);

        mBtnPost = (Button)findViewById(R.id.nav_back_right);
        mBtnPost.setOnClickListener(this);

        TextView textTitle = (TextView)findViewById(R.id.nav_back_title);
        textTitle.setText("修改密码");

        mEtOldpwd = (EditText)findViewById(R.id.et_pwdold);
        mEtPwd1 = (EditText)findViewById(R.id.et_pwd1);
        mEtPwd2 = (EditText)findViewById(R.id.et_pwd2);
    }

    /**
     * Checks run in a fixed order: all fields non-empty, both new entries equal, then network
     * present. Each failure shows its own message and returns before the progress dialog opens, so
     * no dialog is left open.
     */
    private void postInfo() {
        String strPwdOld = mEtOldpwd.getText().toString();
        final String strPwd1 = mEtPwd1.getText().toString();
        String strPwd2 = mEtPwd2.getText().toString();

        if (strPwdOld.equals("") || strPwd1.equals("") ||
                strPwd2.equals("")) {
            DialogFactory.ToastDialog(this, "提示", "亲！请输入密码！");
            return;
        }

        // String.equals is exact, so "abc" and "abc " count as different entries.
        if (!strPwd1.equals(strPwd2)) {
            DialogFactory.ToastDialog(this, "提示", "亲！两次输入密码不一致！");
            return;
        }

        if (!YGlobal.isNetworkAvailable(this)) {
            DialogFactory.ToastDialog(this, "失败", "亲！没有网络");
            return;
        }

        // Must come before the request is queued, because every callback dismisses mDialog and
        // expects it to be set.
        showRequestDialog();

        String strUrl;
        // The old password goes in "pwd" and the new one in "newpwd", both as MD5 hashes. Only tel
        // is passed through Uri.encode. type=2 is sent to the same s_strUrlChginfo base that
        // EditInfoActivity calls with type=1 to change the nickname.
        strUrl = String.format(Locale.US, "http://%s&id=%d&tel=%s&pwd=%s&token=%s&type=%d&newpwd=%s",
                YGlobal.s_strUrlChginfo,
                YPref.getInt(this, "id"),
                Uri.encode(YPref.getString(this, "tel")),
                Encode.getEncode("MD5", strPwdOld),
                YPref.getString(this, "token"),
                2,
                Encode.getEncode("MD5", strPwd1));

        Response.Listener<JSONObject> resLin = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    // Throws JSONException if "err" is missing or not numeric, which lands in the
                    // catch below. Any non-zero value is treated as a rejected old password.
                    int err = resp.getInt("err");

                    if (err == 0) {
                        // Stores the plain new password under "passwd". ChongzhiActivity and
                        // EditInfoActivity read this key and MD5 it for their "pwd" parameter, so
                        // later requests authenticate with the new password.
                        YPref.saveString(ChgpwdActivity.this, "passwd", strPwd1);
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ChgpwdActivity.this);
                        builder.setMessage("密码修改成功！");
                        builder.setTitle("成功");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The activity closes only after the user confirms the success
                                // dialog. On failure the screen stays open so the fields can be
                                // corrected.
                                ChgpwdActivity.this.finish();
                            }
                        });
                        builder.create().show();

                    } else {
                        DialogFactory.ToastDialog(ChgpwdActivity.this, "失败", "亲！修改失败了，请确认密码是否正确！");

                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }

                } catch (JSONException err) {
                    System.out.printf(err.getMessage());
                    DialogFactory.ToastDialog(ChgpwdActivity.this, "失败", "亲！修改失败了");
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
                DialogFactory.ToastDialog(ChgpwdActivity.this, "失败", "亲！修改失败了");
                if (mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        };

        // A GET with a null body, so all data travels in the query string built above.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                strUrl, null, resLin, errLin);

        // Each attempt waits up to 60000 ms, using Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));


        mQueue.add(jsonObjectRequest);
    }

    /**
     * Dismisses any earlier dialog before creating a new one, so repeated taps never leave an
     * untracked dialog on screen.
     */
    private void showRequestDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }

        mDialog = DialogFactory.creatRequestDialog(this, "正在提交中...");
        mDialog.show();
    }

    @Override
    public void onClick(View v) {
        // IDs other than the two navigation buttons fall through and do nothing.
        switch(v.getId()) {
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
        // Stops the queue's dispatchers after the activity is torn down.
        mQueue.stop();
    }
}
