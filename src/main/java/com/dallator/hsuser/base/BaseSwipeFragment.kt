/*
 * Provides a base for list fragments that page data into a ListView inside a
 * SuperSwipeRefreshLayout. Pulling down reloads page 1, and pushing up requests the next page.
 * initViews calls setContentView, builds the header and footer, calls initMyViews, and may start
 * the first load. Subclasses fetch data in getRefreshData and getLoadMoreData, hand the results to
 * updateData, and end the spinners with stopRefreshAndLoad. The listeners and these calls share
 * pageNumber, canLoadMore and dataLists.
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
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

abstract class BaseSwipeFragment<T> : BaseFragment() {

    /**
     * 展示列表
     */
    protected var listView: ListView? = null

    /**
     * 数据源
     */
    var dataLists: ArrayList<T> = ArrayList()
        protected set

    /**
     * 数据展示适配器
     */
    var adapter: CommonAdapter<T>?= null
        protected set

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
    protected var pageNumber = 1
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
        // With alwaysRefresh set and mSwitch clear, every resume reloads from page 1. The list is
        // not cleared here, but updateData clears it when that page-1 result arrives.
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
        // This mirrors the onResume condition, so a fragment with alwaysRefresh set does not fetch
        // twice on first display.
        if (!alwaysRefresh && !mSwitch){
            getRefreshData()
        }
    }

    /**
     * 初始化 swipe
     */
    private fun initSwipeLayout(){

        // 添加头
        val header = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        // Kept in a field so that stopRefreshAndLoad can hide this spinner later.
        headPb = header.findViewById<ProgressBar>(R.id.pb_head_view)
        val text = header.findViewById<TextView>(R.id.text_head_view)
        text.text = "下拉刷新"
        val image = header.findViewById<ImageView>(R.id.image_view)
        image.visibility = View.VISIBLE
        image.setImageResource(R.mipmap.down_arrow)
        headPb.visibility = View.GONE
        // This throws unless setContentView has already assigned swipeLayout.
        swipeLayout!!.headerView = header
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener{
            override fun onRefresh() {
                text.text = "正在刷新"
                image.visibility = View.GONE
                headPb.visibility = View.VISIBLE
                // Old rows are removed before the request, and pageNumber goes back to 1 so that
                // updateData treats the result as a fresh first page.
                dataLists.clear()
                if (adapter != null){
                    adapter!!.notifyDataSetChanged()
                }
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {
            }

            override fun onPullEnable(enable: Boolean) {
                // Past the trigger distance the arrow turns 180 degrees and the prompt changes;
                // below it, both revert.
                text.text = if (enable)  "松开刷新" else "下拉刷新"
                image.visibility = View.VISIBLE
                image.rotation = if (enable) 180f else 0f
            }
        })

        // 添加尾部
        val footer = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val footText = footer.findViewById<TextView>(R.id.text_view)
        val footPb = footer.findViewById<ProgressBar>(R.id.pb_view)
        swipeLayout!!.footerView = footer
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener{
            override fun onLoadMore() {
                if (canLoadMore) {
                    // The page number is raised before the call, so getLoadMoreData reads the page
                    // it must fetch; for example, 1 becomes 2.
                    pageNumber += 1
                    getLoadMoreData()
                }else{
                    // With no more data, the footer closes at once and no request is made.
                    swipeLayout!!.setLoadMore(false)
                }
            }

            override fun onPushDistance(distance: Int) {
            }

            // The footer reflects canLoadMore as the last updateData left it.
            override fun onPushEnable(enable: Boolean) {
                if (canLoadMore) {
                    footText.text = "加载中..."
                    footPb.visibility = View.VISIBLE
                }else{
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
        // Resets both states, so one call ends either gesture.
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.setLoadMore(false)
        headPb.visibility = View.GONE
    }

    /**
     * 数据
     */
    fun updateData(data: ArrayList<T>?){
        // A null result empties the whole list, whatever the page, and stops paging.
        if (data == null){
            canLoadMore = false
            dataLists.clear()
            adapter!!.notifyDataSetChanged()
            return
        }
        // Paging stops only on an empty page. If page 2 brings 10 items, canLoadMore stays true;
        // if page 3 brings 0, it becomes false and the next push only closes the footer.
        canLoadMore = data.isNotEmpty()
        // Page 1 replaces the list; later pages append to it.
        if (pageNumber == 1) dataLists.clear()
        dataLists.addAll(data)
        if (adapter != null){
            adapter!!.notifyDataSetChanged()
        }
    }

}
