/*
 * Drives a paged ListView from a SuperSwipeRefreshLayout: a pull-down header refetches from page
 * 1, and a push-up footer asks for the next page. Its adapter is a CommonAdapter2, its list and
 * adapter are visible only to subclasses, and pageNumber can be read from outside. setContentView
 * must assign swipeLayout before initSwipeLayout runs in initViews. Subclass loaders pass each
 * page to updateData, which sets canLoadMore for the footer, and call stopRefreshAndLoad when they
 * finish.
 */
package com.dallator.hsuser.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter2
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

abstract class BaseSwipeLayoutTypesFragment<T> : BaseFragment(){

    /**
     * 展示列表
     */
    protected var listView: ListView? = null

    /**
     * 数据源
     */
    protected var dataLists: ArrayList<T> = ArrayList()

    /**
     * 数据展示适配器 2
     */
    protected var adapter: CommonAdapter2<T>?= null

    /**
     * 刷新控件
     */
    protected var swipeLayout : SuperSwipeRefreshLayout? = null

    /**
     * 下拉刷新头的圆圈进度条
     */
    protected lateinit var headPb : ProgressBar

    /**
     * 判断数据是否还能加载
     */
    protected var canLoadMore = true

    /**
     * 页数
     */
    var pageNumber = 1
        /**
         * Outside code may read the current page but only subclasses may change it.
         */
        protected set

    /**
     * 总是刷新
     */
    protected var alwaysRefresh = false

    /**
     * 控制进行其它操作
     */
    protected var mSwitch = false

    override fun onResume() {
        super.onResume()
        // Reloads on each resume when alwaysRefresh is set, unless mSwitch holds it back;
        // dataLists is replaced once page 1 is passed to updateData.
        if (!mSwitch && alwaysRefresh){
            pageNumber = 1
            getRefreshData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null){
            initArguments()
        }
    }

    /**
     * 初始的 arguments
     */
    protected abstract fun initArguments()
    /**
     * 加载数据
     */
    protected abstract fun getRefreshData()
    /**
     * 加载更多
     */
    protected abstract fun getLoadMoreData()
    /**
     * 设置布局
     */
    protected abstract fun setContentView()
    /**
     * 初始化组件
     */
    protected abstract fun initMyViews()

    override fun initViews() {

        setContentView()
        initSwipeLayout()
        initMyViews()
        // This is skipped when alwaysRefresh is set, because onResume will fetch the data, which
        // avoids a double request.
        if (!alwaysRefresh && !mSwitch){
            getRefreshData()
        }
    }

    /**
     * 初始化 swipe
     */
    private fun initSwipeLayout() {

        // 添加头
        val header = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        // Stored so that stopRefreshAndLoad can hide this spinner after loading.
        headPb = header.findViewById<ProgressBar>(R.id.pb_head_view)
        val text = header.findViewById<TextView>(R.id.text_head_view)
        text.text = "下拉刷新"
        val image = header.findViewById<ImageView>(R.id.image_view)
        image.visibility = View.VISIBLE
        image.setImageResource(R.mipmap.down_arrow)
        headPb.visibility = View.GONE
        // This fails with a null error if setContentView left swipeLayout unset.
        swipeLayout!!.headerView = header
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                text.text = "正在刷新"
                image.visibility = View.GONE
                headPb.visibility = View.VISIBLE
                // The stale rows disappear immediately, and pageNumber restarts at 1 so that the
                // coming result replaces the list.
                dataLists.clear()
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {
            }

            override fun onPullEnable(enable: Boolean) {
                // The arrow flips to 180 degrees once releasing would trigger a refresh, and
                // returns to 0 otherwise.
                text.text = if (enable) "松开刷新" else "下拉刷新"
                image.visibility = View.VISIBLE
                image.rotation = if (enable) 180f else 0f
            }
        })

        // 添加尾部
        val footer = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val footText = footer.findViewById<TextView>(R.id.text_view)
        val footPb = footer.findViewById<ProgressBar>(R.id.pb_view)
        swipeLayout!!.footerView = footer
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
            override fun onLoadMore() {
                if (canLoadMore) {
                    // Incremented first, so the loader sees the target page; for example, after
                    // page 3 it sees 4.
                    pageNumber += 1
                    getLoadMoreData()
                } else {
                    // When nothing more can load, the footer closes without calling the loader.
                    swipeLayout!!.setLoadMore(false)
                }
            }

            override fun onPushDistance(distance: Int) {
            }

            // The text and spinner follow canLoadMore from the latest updateData call.
            override fun onPushEnable(enable: Boolean) {
                if (canLoadMore) {
                    footText.text = "加载中..."
                    footPb.visibility = View.VISIBLE
                } else {
                    footText.text = "没有更多数据了~"
                    footPb.visibility = View.GONE
                }
            }
        })

    }

    /**
     * 停止刷新或加载
     */
    fun stopRefreshAndLoad(){
        // Ends the refresh and load-more states and hides the header spinner together.
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.setLoadMore(false)
        headPb.visibility = View.GONE
    }

    /**
     * 数据
     */
    fun updateData(data: ArrayList<T>?){
        // Null clears the entire list on any page and disables further loading.
        if (data == null){
            canLoadMore = false
            dataLists.clear()
            adapter!!.notifyDataSetChanged()
            return
        }
        // Only an empty page ends paging. For example, 20 items on page 1 keep canLoadMore true,
        // and 0 items on page 2 set it false.
        canLoadMore = data.isNotEmpty()
        // Page 1 replaces the existing rows, while later pages are appended.
        if (pageNumber == 1) dataLists.clear()
        dataLists.addAll(data)
        if (adapter != null){
            adapter!!.notifyDataSetChanged()
        }
    }

}
