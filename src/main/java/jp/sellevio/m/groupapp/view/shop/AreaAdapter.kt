/*
 * Feeds an ExpandableListView with a two-level list: each Area in areaList is a group that shows
 * its area_nm, and the entries of its preflist are the children that show pref_nm. Tapping a child
 * row passes that Prefecture to the OnPrefectureClickListener given at construction. Every count
 * and view lookup indexes straight into areaList, so callers must assign it before the list asks
 * for data.
 */
package jp.sellevio.m.groupapp.view.shop

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import jp.sellevio.m.groupapp.R
import jp.sellevio.m.groupapp.extension.onClick
import jp.sellevio.m.groupapp.model.manager.DataManager

class AreaAdapter(private val context: Context?,
                  private val onPrefectureClickListener: OnPrefectureClickListener) : BaseExpandableListAdapter() {
    /**
     * Starts empty, so getGroupCount returns zero until a caller assigns a list. Assigning a new
     * list does not notify the view by itself.
     */
    var areaList = listOf<DataManager.PrefectureManager.Area>()
    override fun getGroup(groupPosition: Int): Any {
        return areaList[groupPosition].area_nm
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.shop_area_list_item, parent, false)
        val areaName = view.findViewById<TextView>(R.id.area_name)
        areaName.text = areaList[groupPosition].area_nm
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return areaList[groupPosition].preflist.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return areaList[groupPosition].preflist[childPosition]
    }

    /**
     * Ids are plain positions. Group 2 has id 2 even after the areas are reordered.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val view = LayoutInflater.from(context).inflate(R.layout.shop_prefecture_list_item, parent, false)
        val prefecture = areaList[groupPosition].preflist[childPosition]

        view.findViewById<TextView>(R.id.prefecture_name).text = prefecture.pref_nm
        // The listener captures the Prefecture found for this position when the view was built. A
        // tap therefore reports that row's prefecture.
        view.onClick {
            onPrefectureClickListener.onPrefectureClick(prefecture)
        }
        return view
    }

    /**
     * A child id is unique only within its group: child 0 of every area has id 0.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getGroupCount(): Int {
        return areaList.size
    }

    interface OnPrefectureClickListener {
        fun onPrefectureClick(prefecture: DataManager.PrefectureManager.Prefecture)
    }
}
