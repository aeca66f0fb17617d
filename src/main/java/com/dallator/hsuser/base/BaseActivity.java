/*
 * onCreate runs super and then initViews, where subclasses set their content and listeners. The
 * message and progress helpers post their work through runOnUiThread. A single ProgressDialog is
 * made on first use and reused, with its cancelable flag set again on each show. onDestroy
 * dismisses it if it is still showing.
 */
package com.dallator.hsuser.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

/**
 * Base of every screen: onCreate calls initViews, layouts send their clicks to clickButton
 * (android:onClick), and the message and progress helpers may be called from any thread.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared by every show and cancel call. One dialogCancel hides it even after several shows.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    public abstract void initViews();

    public abstract void clickButton(View v);

    /**
     * Lets Kotlin subclasses use `context` as this screen.
     */
    public Context getContext() {
        return this;
    }

    public void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the server's description, or the code where it sent none.
     */
    public void showErrMsg(String errCode, String errorDesc) {
        // A null or empty description falls back to the code.
        showMessage(TextUtils.isEmpty(errorDesc) ? errCode : errorDesc);
    }

    public void showProgessDialog(final boolean cancelable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is added to a screen that is already closing.
                if (isFinishing()) return;
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(BaseActivity.this);
                    progressDialog.setMessage("加载中...");
                }
                // Set on every show. SelectAddressActivity passes true, and the other screens here
                // pass false.
                progressDialog.setCancelable(cancelable);
                progressDialog.show();
            }
        });
    }

    public void dialogCancel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Does nothing if no dialog was made yet or it is already hidden.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super so the dialog's window does not outlive the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
