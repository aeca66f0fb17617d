/*
 * DialogFragment that builds a configurable confirm dialog from the dialog_testing layout. The
 * setters only store text, flags, extra header views and two listeners. init applies them once,
 * when the fragment's view is created, so they must be called before that to take effect. onResume
 * sizes the window to the screen width minus 60dp and makes its background transparent. Clicking
 * commit or cancel runs the matching listener, if set, and then dismisses.
 */
package com.dallator.hsuser.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dallator.hsuser.R;
import com.dallator.hsuser.utils.DensityUtils;
import com.dallator.hsuser.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class TestingDialog extends DialogFragment implements View.OnClickListener {

    private View divider;
    private View topView;
    /**
     * An empty string means keep the layout's own text. init calls equals on these four fields, so
     * they must not be null when the view is created.
     */
    private String title="";
    private String top="";
    private String cancleText="";
    private String commitText="";
    private TextView titleTv;
    private TextView topTv;
    private Button commitBtn;
    private Button cancleBtn;
    private LinearLayout toplayout;
    private boolean showCancel;
    /**
     * Starts empty. A non-empty list shows toplayout, adds each view to it in list order and
     * changes the title's margins.
     */
    private List<View> topChildViews=new ArrayList<>();


    private DialogListener listener;
    private DialogListener canclelistener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before content is added to the dialog window, which happens after onCreateView
        // returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Inflated with a null parent, so the container argument is ignored.
        View view= LayoutInflater.from(getActivity()).inflate(R.layout.dialog_testing,null);
        init(view);
        return view;
    }

    @Override
    public void onResume() {
        // Width is screen width minus 60dp in pixels, e.g. 720px at density 2 gives 720 - 120 =
        // 600px. Height keeps the window's current value.
        getDialog().getWindow().setLayout(ScreenUtils.Companion.getScreenWidth(getActivity())-
                DensityUtils.dp2px(getActivity(),60),getDialog().getWindow()
                .getAttributes().height);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        super.onResume();
    }

    private void init(View view) {
        divider=view.findViewById(R.id.view);
        topView=view.findViewById(R.id.topview);
        titleTv=view.findViewById(R.id.title);
        topTv=view.findViewById(R.id.toptv);
        toplayout=view.findViewById(R.id.toplayout);
        if(topChildViews.size()!=0){
            toplayout.setVisibility(View.VISIBLE);
            for(View child:topChildViews){
                toplayout.addView(child);
            }
            LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams)titleTv.getLayoutParams();
            // With extra header views, the title gets 20dp margins on the left, right and bottom,
            // and none on top.
            layoutParams.setMargins(DensityUtils.dp2px(getActivity(),20),0,DensityUtils.dp2px(getActivity(),20),DensityUtils.dp2px(getActivity(),20));
            titleTv.setLayoutParams(layoutParams);

        }
        if(!title.equals("")){
            titleTv.setText(title);
        }

        commitBtn =view.findViewById(R.id.commit);
        cancleBtn =view.findViewById(R.id.cancle);

        if(showCancel){
            cancleBtn.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        }else{
            // With no cancel button, the commit button takes the dialog_btn_bg background instead.
            commitBtn.setBackgroundResource(R.drawable.dialog_btn_bg);
        }
        if(!top.equals("")){
            topView.setVisibility(View.VISIBLE);
            topTv.setVisibility(View.VISIBLE);
            topTv.setText(top);
        }
        if(!cancleText.equals("")){
            cancleBtn.setText(cancleText);
        }
        if(!commitText.equals("")){
            commitBtn.setText(commitText);
        }
        commitBtn.setOnClickListener(this);
        cancleBtn.setOnClickListener(this);

    }

    /**
     * A null argument is ignored, so the previous text is kept. The method returns this for
     * chaining, typed as DialogFragment.
     */
    public DialogFragment setMessage(String title){
        if(title!=null){
            this.title=title;
        }
        return this;
    }

    /**
     * Stored in top, which is shown in the separate top text view, not in the title view. It must
     * not be null.
     */
    public void setTitle(String top) {
        this.top = top;
    }

    /**
     * Keeps the given list itself. It must not be null, because init calls size on it.
     */
    public void setTopChildViews(List<View>  topChildViews) {
        this.topChildViews = topChildViews;
    }

    public void setCancleButton(boolean showCancel) {
        this.showCancel = showCancel;
    }

    public void setListener(DialogListener listener){
        this.listener=listener;
    }

    public void setCancleListener(DialogListener canclelistener){
        this.canclelistener=canclelistener;
    }

    /**
     * Both texts must not be null. Pass an empty string to keep that button's layout text.
     */
    public void setButtonText(String cancleText,String commitText){
        this.cancleText=cancleText;
        this.commitText=commitText;
    }

    @Override
    public void onClick(View v) {
        // The fragment handles both buttons itself. Any other view id falls through without
        // dismissing.
        switch (v.getId()){
            case R.id.commit:{
                if(listener!=null){
                    listener.click();
                }
                dismiss();
                break;
            }
            case R.id.cancle:{
                if(canclelistener!=null){
                    canclelistener.click();
                }
                dismiss();
                break;
            }
        }
    }

    public interface DialogListener{
        void click();
    }

}
