/*
 * Shows a two-level category picker as a full-width dialog placed just below topView, and reports
 * the choice through listener. The caller must set parentData, listener and optionally
 * selectedParentId/selectedChildId before showing it. Tapping a parent fetches its children with
 * Api.getCategoryList, and the result is posted through handler before the child list is filled.
 * If a parent has no children, the parent itself is reported. The same listener also receives
 * "show" and "dismiss" lifecycle signals as its first argument.
 */
package com.dallator.hsuser.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Handler
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ListView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseDialogFragment2
import com.dallator.hsuser.entity.CategoryList
import com.dallator.hsuser.entity.CategoryListEntity
import com.dallator.hsuser.interfaces.Cback
import com.dallator.hsuser.interfaces.ResponseListenerStr
import com.dallator.hsuser.net.Api

@SuppressLint("ValidFragment")
class ShopAllFilterDialog(private var topView: View) : BaseDialogFragment2() {
    var shownParentId: String? = null
    var shownChildId: String? = null

    lateinit var parentList: ListView
    var childList: ListView? = null
    lateinit var parentData: ArrayList<CategoryList>
    lateinit var childData: ArrayList<CategoryList>
    var selectedParentId: String? = null
    var selectedChildId: String? = null
    var handler: Handler?=null
    /**
     * Must be assigned before show(), because show() calls it right away.
     */
    lateinit var listener: ResponseListenerStr<String>

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_shop_filter_all, null, false)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)

        // Created on the thread running initViews, so API callbacks posted to it touch the lists
        // on that thread.
        handler= Handler()
        parentList = v.findViewById(R.id.parentList)
        childList = v.findViewById(R.id.childList)

        // The adapters work on shownParentId/shownChildId so the highlight can follow taps while
        // selectedParentId/selectedChildId stay committed until a final choice dismisses the dialog.
        shownParentId = selectedParentId
        shownChildId = selectedChildId

        parentList.adapter = object : CommonAdapter<CategoryList>(activity, parentData, R.layout.item_simple_text) {
            override fun convert(helper: ViewHolder, item: CategoryList) {
                val tv = helper.getView<TextView>(R.id.txt_tv)
                tv.text = item.name
                // Only the row whose id equals shownParentId is drawn in the highlight color.
                tv.setTextColor(ContextCompat.getColor(activity, if (item.id == shownParentId) R.color.ff4d34 else R.color.black25211E))

                helper.convertView.setOnClickListener {
                    // Re-tapping the parent already shown does nothing, but an empty or null id is
                    // let through so "all" can always be picked again.
                    if (shownParentId == item.id && !item.id.isNullOrEmpty()) {
                        return@setOnClickListener
                    }
                    // Clears the child highlight, since the old child belongs to the previous
                    // parent.
                    shownChildId = ""
                    shownParentId = item.id

                    // A null or empty id stands for all categories: both ids are committed, "" is
                    // reported with its label, and the dialog closes without loading children.
                    if (item.id == null || item.id!!.isEmpty()) {
                        selectedParentId = shownParentId
                        selectedChildId = item.id
                        listener.response("", "全部分类")
                        dismiss()
                    } else {
                        loadData(item.id!!, item)
                        // Redraws the parent list so the new highlight shows while the children
                        // are still loading.
                        notifyDataSetChanged()
                    }
                }
            }
        }

        // When reopened with a committed parent, its children are preloaded. If that parent has
        // none, loadData reports it and closes the dialog at once.
        if (selectedParentId != null && selectedParentId!!.isNotEmpty()) {
            //加载第二级数据
            loadData(selectedParentId!!, null)
        }

        v.findViewById<View>(R.id.useless).setOnClickListener {
            dismiss()
        }
    }


    /**
     * item is only used for its name when the category turns out to have no children; the preload
     * passes null here.
     */
    fun loadData(id: String, item: CategoryList?) {
        Api.getCategoryList(id, object : Cback<CategoryListEntity> {
            override fun onSuccess(data: CategoryListEntity) {

                // The callback may not arrive on the UI thread, so list updates are posted through
                // handler.
                handler?.post(object : Runnable {
                    override fun run() {
                        if (data != null && data.data != null && data.data!!.size > 0) {
                            //展现二级
                            childData = data.data!!
                            // The dialog may already be gone when the response arrives, so the
                            // adapter is only set while childList and activity are present.
                            if (childList != null && activity != null) {
                                childList?.adapter = object : CommonAdapter<CategoryList>(activity, childData, R.layout.item_simple_text) {
                                    override fun convert(helper: ViewHolder, item: CategoryList) {
                                        val tv = helper.getView<TextView>(R.id.txt_tv)
                                        tv.text = item.name
                                        tv.setTextColor(ContextCompat.getColor(activity, if (item.id == shownChildId) R.color.ff4d34 else R.color.black25211E))
                                        helper.convertView.setOnClickListener {
                                            // Only a child tap commits both ids; taps on parents
                                            // change just the shown ids.
                                            selectedParentId = shownParentId
                                            selectedChildId = item.id
                                            listener.response(item.id.toString()
                                                    , item.name)
                                            dismiss()
                                        }

                                    }
                                }
                            }
                        } else {
                            //没有二级
                            listener.response(id
                                    , item?.name)
                            dismiss()
                        }
                    }
                })
            }

            override fun onErr(errCode: String, errorDesc: String) {

            }
        })
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
        // Lifecycle events share the selection callback and are told apart by the first argument.
        listener.response("show",null)
    }

    override fun onCancel(dialog: DialogInterface?) {
        super.onCancel(dialog)
        listener.response("dismiss",null)
    }

    override fun dismiss() {
        super.dismiss()
        listener.response("dismiss",null)
    }

    override fun onStart() {
        super.onStart()

        val window = dialog.window
        val wlp = window.attributes
        // Reads the platform's own status bar height resource.
        val statusBarHeight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android"))

        val location = IntArray(2)
        topView.getLocationInWindow(location)
        topView.getLocationOnScreen(location)

        wlp.x = 0
        // Example: topView at screen y 300, 120 high, status bar 72 gives y = 348, i.e. its bottom
        // edge measured below the status bar.
        wlp.y = location[1] + topView.height - statusBarHeight
        wlp.gravity = Gravity.TOP
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT

        window.attributes = wlp
    }

}
