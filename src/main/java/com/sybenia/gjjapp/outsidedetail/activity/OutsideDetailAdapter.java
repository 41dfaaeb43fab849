/*
 * Drives an expandable list in which each group is a ParentEntity and each child row is one of
 * that parent's ChildEntity records. Row views are recycled through GroupHolder and ChildHolder
 * objects stored as view tags, and every bind rewires the buttons so they act on the record now
 * shown. Clicks go back to the OutsideDetail instance through loadOutRender, deleteOutRender and
 * cancelOutRender. The parent list is shared with the caller by reference, and viewList collects
 * the child row views by child position as they are drawn.
 */
package com.sybenia.gjjapp.outsidedetail.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sybenia.common.base.CommonManage;
import com.sybenia.gjjapp.R;
import com.sybenia.gjjapp.outsidedetail.entity.ChildEntity;
import com.sybenia.gjjapp.outsidedetail.entity.ParentEntity;

import java.util.ArrayList;
import java.util.List;

public class OutsideDetailAdapter extends BaseExpandableListAdapter {
	/**
	 * Used both as the inflater context and as the receiver of every button callback.
	 */
	private OutsideDetail mContext;
	/**
	 * Kept by reference, not copied, so removeAllItem empties the caller's list as well.
	 */
	private List<ParentEntity> mParents;
	/**
	 * Child row views indexed by child position, filled only in getChildView.
	 */
	private List<View> viewList = new ArrayList<View>();

	public List<View> getViewList() {
		return viewList;
	}

	public void setViewList(List<View> viewList) {
		this.viewList = viewList;
	}

	/**
	 * Clears the list in place, while setViewList swaps in a different list object.
	 */
	public void initViewList() {
		viewList.clear();
	}

	public OutsideDetailAdapter(OutsideDetail context,
			List<ParentEntity> parents) {
		mContext = context;
		mParents = parents;
	}

	public void removeAllItem() {
		mParents.clear();
	}

	@Override
	public Object getGroup(int groupPosition) {
		// Returns null for an empty list; a non-empty list still throws on an out-of-range
		// position.
		return (mParents != null && mParents.size() > 0) ? mParents
				.get(groupPosition) : null;
	}

	@Override
	public int getGroupCount() {
		return mParents != null ? mParents.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GroupHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.outsidedetail_listitem, null);
			holder = new GroupHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}
		// Looked up on every bind rather than cached, so the arrow always matches the current
		// expand state.
		ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
		if (isExpanded) {
			arrow.setImageResource(R.drawable.arrowdown);
		} else {
			arrow.setImageResource(R.drawable.arrowup);
		}
		holder.update(mParents.get(groupPosition));
		return convertView;
	}

	@Override
	public ChildEntity getChild(int groupPosition, int childPosition) {
		return mParents.get(groupPosition).getChilds().get(childPosition);
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A null child list counts as zero children instead of throwing.
		return mParents.get(groupPosition).getChilds() == null ? 0
				: mParents.get(groupPosition).getChilds().size();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are just the child position and repeat across groups, which matches hasStableIds
		// returning false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.outsidedetail_tablelistitem, null);
			holder = new ChildHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}
		LinearLayout ll_itemhead = (LinearLayout) convertView
				.findViewById(R.id.outsidedetail_itemhead);
		// The header row is shown only above the first child, so each expanded group shows one
		// header.
		if (childPosition == 0) {
			ll_itemhead.setVisibility(View.VISIBLE);
		} else {
			ll_itemhead.setVisibility(View.GONE);
		}
		// 按子项位置记下视图，尚未显示的位置先占位
		while (viewList.size() < getChildrenCount(groupPosition)) {
			viewList.add(convertView);
		}
		// For example, with three children and an empty list, drawing child 2 first pads indexes 0
		// to 2 with this view, and this call then claims index 2; the size never shrinks here.
		viewList.set(childPosition, convertView);
		LinearLayout ll_button = (LinearLayout) convertView
				.findViewById(R.id.outsidedetail_button);
		// The action button row appears only on the child whose position equals the parent's
		// selectId.
		if (childPosition == mParents.get(groupPosition).getSelectId()) {
			ll_button.setVisibility(View.VISIBLE);
		} else {
			ll_button.setVisibility(View.GONE);
		}
		holder.update(getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Caches the group row's name text and add button so a recycled view skips repeated lookups.
	 */
	class GroupHolder {
		private TextView itemName;
		private Button addButton;

		public GroupHolder(View view) {
			itemName = (TextView) view.findViewById(R.id.outsidedetail_itemname);
			addButton = (Button) view.findViewById(R.id.outsidedetail_addbutton);
		}

		public void update(final ParentEntity model) {
			itemName.setText(model.getBaseName());
			// A new listener is set on every bind, so a recycled row's button targets the parent
			// now shown.
			addButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mode 1 carries the parent's loanCalId.
					mContext.loadOutRender(1, model.getLoanCalId());
				}
			});
		}
	}

	/**
	 * Caches the child row's five text fields and three action buttons.
	 */
	class ChildHolder {
		private TextView applyDate;
		private TextView handleTypeName;
		private TextView uploadTagName;
		private TextView stateName;
		private TextView reviewResult;
		private Button delButton;
		private Button editButton;
		private Button calButton;
		
		public ChildHolder(View view) {
			applyDate = (TextView) view.findViewById(R.id.outsidedetail_text1);
			handleTypeName = (TextView) view
					.findViewById(R.id.outsidedetail_text2);
			uploadTagName = (TextView) view
					.findViewById(R.id.outsidedetail_text3);
			stateName = (TextView) view.findViewById(R.id.outsidedetail_text4);
			reviewResult = (TextView) view.findViewById(R.id.outsidedetail_text5);
			delButton = (Button) view.findViewById(R.id.outsidedetail_delbutton);
			editButton = (Button) view.findViewById(R.id.outsidedetail_editbutton);
			calButton = (Button) view.findViewById(R.id.outsidedetail_calbutton);
		}

		public void update(final ChildEntity child) {
			applyDate.setText(child.getApplyDate());
			handleTypeName.setText(child.getHandleTypeName());
			uploadTagName.setText(child.getUploadTagName());
			stateName.setText(child.getStateName());
			reviewResult.setText(child.getReviewResult());
			// For handleType "1" or "3" with state "0", an empty apply date shows delete and edit,
			// and a non-empty one shows cancel only. Every branch sets all three buttons, so a
			// recycled row never keeps buttons from an earlier record.
			if(("1".equals(child.getHandleType()) || "3".equals(child.getHandleType())) && "0".equals(child.getState()) && CommonManage.isNull(child.getApplyDate())){
				delButton.setVisibility(View.VISIBLE);
				delButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mContext.deleteOutRender(child.getApplyId());
					}
				});
				editButton.setVisibility(View.VISIBLE);
				editButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Mode 2 carries the child's applyId, in contrast to the loanCalId sent by
						// the group button.
						mContext.loadOutRender(2,child.getApplyId());
					}
				});
				calButton.setVisibility(View.GONE);
			}else if(("1".equals(child.getHandleType()) || "3".equals(child.getHandleType())) && "0".equals(child.getState()) && !CommonManage.isNull(child.getApplyDate())){
				delButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				calButton.setVisibility(View.VISIBLE);
				calButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mContext.cancelOutRender(child.getApplyId());
					}
				});
			}else{
				delButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				calButton.setVisibility(View.GONE);
			}
		}
	}
}
