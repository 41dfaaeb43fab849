/*
 * Mutable holder for one application record's string fields, with a getter and a setter for each.
 * No field is checked or derived from another.
 */
package com.sybenia.gjjapp.outsidedetail.entity;

/**
 * 子类
 *
 */
public class ChildEntity
{
	/**
	 * Every field stays null until its setter runs.
	 */
	private String applyId;
	private String applyDate;
	/**
	 * handleType and handleTypeName are stored separately, so setting one never updates the other;
	 * the same holds for state and stateName.
	 */
	private String handleType;
	private String handleTypeName;
	private String reviewResult;
	private String state;
	private String stateName;
	private String uploadTagName;
	public String getApplyId()
	{
		return applyId;
	}
	public void setApplyId(String applyId)
	{
		this.applyId = applyId;
	}
	public String getApplyDate()
	{
		return applyDate;
	}
	public void setApplyDate(String applyDate)
	{
		this.applyDate = applyDate;
	}
	public String getHandleType()
	{
		return handleType;
	}
	public void setHandleType(String handleType)
	{
		this.handleType = handleType;
	}
	public String getHandleTypeName()
	{
		return handleTypeName;
	}
	public void setHandleTypeName(String handleTypeName)
	{
		this.handleTypeName = handleTypeName;
	}
	public String getReviewResult()
	{
		return reviewResult;
	}
	public void setReviewResult(String reviewResult)
	{
		this.reviewResult = reviewResult;
	}
	public String getState()
	{
		return state;
	}
	public void setState(String state)
	{
		this.state = state;
	}
	public String getStateName()
	{
		return stateName;
	}
	public void setStateName(String stateName)
	{
		this.stateName = stateName;
	}
	public String getUploadTagName()
	{
		return uploadTagName;
	}
	public void setUploadTagName(String uploadTagName)
	{
		this.uploadTagName = uploadTagName;
	}
}
