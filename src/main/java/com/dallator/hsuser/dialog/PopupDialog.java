/*
 * Shows an AlertDialog built from the dialog_popup_logout layout, with one or two buttons whose
 * text the caller passes in. Listeners are stored on the instance through the setters and read
 * only when a button is clicked, so they can be set before or after a show call. Each click runs
 * the matching listener if one is set, then dismisses the dialog. show1btn and show2btn share the
 * same setup: window type, then show(), then the content view and width.
 */
package com.dallator.hsuser.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dallator.hsuser.R;
import com.dallator.hsuser.utils.CommonUtils;
import com.dallator.hsuser.utils.DensityUtils;
import com.dallator.hsuser.utils.ScreenUtils;

public class PopupDialog {

    /**
     * Shared by show1btn and show2btn, so one instance reuses the same listener for every dialog
     * it shows.
     */
    private DialogListener confirmListener;

    private DialogListener cancelListener;


    public void setConfirmListener(DialogListener confirmListener){
        this.confirmListener=confirmListener;
    }

    public void setCancelListener(DialogListener cancelListener){
        this.cancelListener=cancelListener;
    }

    public void show1btn(Context context, final String info, String b1String, boolean isCancleable){
        final AlertDialog alterDialog=new AlertDialog.Builder(context).create();
        alterDialog.setCancelable(isCancleable);
        // The branch is empty on purpose: if any of the four CommonUtils checks returns true, the
        // default window type is kept. Otherwise the window becomes TYPE_TOAST, and this must
        // happen before show().
        if (CommonUtils.INSTANCE.checkIs8()||CommonUtils.INSTANCE.checkIsSony8()||CommonUtils.INSTANCE.isMIUIRom()||CommonUtils.INSTANCE.isSmartisanAPI24()){

        }else{
            alterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        // AlertDialog installs its own content the first time it is shown, so the custom layout is
        // set only after show() so that it replaces that content.
        alterDialog.show();
        alterDialog.getWindow().setContentView(R.layout.dialog_popup_logout);
        // Width is screen width minus 60dp in pixels, e.g. 1080px at density 3 gives 1080 - 180 =
        // 900px. Height keeps the window's current value.
        alterDialog.getWindow().setLayout(ScreenUtils.Companion.getScreenWidth(context)- DensityUtils.dp2px(context,60),alterDialog.getWindow().getAttributes().height);
        ((TextView)alterDialog.getWindow().findViewById(R.id.info_tv)).setText(info);
        ((TextView)alterDialog.getWindow().findViewById(R.id.confirm_btn)).setText(b1String);
        alterDialog.getWindow().findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmListener!=null){
                    confirmListener.click();
                }
                // Dismisses whether or not a listener was set, and only after the listener has
                // run.
                alterDialog.dismiss();
            }
        });
    }

    public void show2btn(Context context, final String info, String b1String,String b2String, boolean isCancleable){
        final AlertDialog alterDialog=new AlertDialog.Builder(context).create();
        alterDialog.setCancelable(isCancleable);
        if (CommonUtils.INSTANCE.checkIs8()||CommonUtils.INSTANCE.checkIsSony8()||CommonUtils.INSTANCE.isMIUIRom()||CommonUtils.INSTANCE.isSmartisanAPI24()){

        }else{
            alterDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        }
        alterDialog.show();
        alterDialog.getWindow().setContentView(R.layout.dialog_popup_logout);
        alterDialog.getWindow().setLayout(ScreenUtils.Companion.getScreenWidth(context)-DensityUtils.dp2px(context,60),alterDialog.getWindow().getAttributes().height);
        ((TextView)alterDialog.getWindow().findViewById(R.id.info_tv)).setText(info);
        ((TextView)alterDialog.getWindow().findViewById(R.id.confirm_btn)).setText(b1String);
        ((TextView)alterDialog.getWindow().findViewById(R.id.cancel_btn)).setText(b2String);
        // These two views are made visible only here. show1btn leaves them as the layout defines
        // them.
        alterDialog.getWindow().findViewById(R.id.cancel_btn).setVisibility(View.VISIBLE);
        alterDialog.getWindow().findViewById(R.id.view).setVisibility(View.VISIBLE);
        alterDialog.getWindow().findViewById(R.id.confirm_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(confirmListener!=null){
                    confirmListener.click();
                }
                alterDialog.dismiss();
            }
        });
        alterDialog.getWindow().findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the cancel button triggers cancelListener. Dismissing by back or outside
                // touch, when cancelable, calls neither listener.
                if(cancelListener!=null){
                    cancelListener.click();
                }
                alterDialog.dismiss();
            }
        });
    }



    /**
     * One-method callback with no arguments, run before the dialog closes.
     */
    public  interface DialogListener {
        void click();
    }

}
