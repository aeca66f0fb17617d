/*
 * onAttach keeps the context and the hosting activity. onCreateView keeps the inflater and calls
 * initViews, which sets v, and v is returned as the fragment's view. The helpers forward only when
 * the host is a BaseActivity and otherwise do nothing, which includes the time before attach, when
 * activity is still null.
 */
package com.dallator.hsuser.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the tab and list fragments: initViews builds v from inflater; the message and progress
 * helpers go to the hosting BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    protected View v;
    protected LayoutInflater inflater;
    protected Context context;
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Read after super.onAttach, when the fragment already has its host.
        this.activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        initViews();
        // If initViews leaves v null, the fragment has no view.
        return v;
    }

    public abstract void initViews();

    public View getV() {
        return v;
    }

    public void setV(View v) {
        this.v = v;
    }

    public void showMessage(String message) {
        if (activity instanceof BaseActivity) ((BaseActivity) activity).showMessage(message);
    }

    public void showErrMsg(String errCode, String errorDesc) {
        if (activity instanceof BaseActivity) ((BaseActivity) activity).showErrMsg(errCode, errorDesc);
    }

    public void showProgessDialog(boolean cancelable) {
        if (activity instanceof BaseActivity) ((BaseActivity) activity).showProgessDialog(cancelable);
    }

    public void dialogCancel() {
        if (activity instanceof BaseActivity) ((BaseActivity) activity).dialogCancel();
    }
}
