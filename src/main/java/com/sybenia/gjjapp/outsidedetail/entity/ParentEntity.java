/*
 * Plain data holder that pairs a baseIdCard, baseName and loanCalId with a list of ChildEntity
 * entries and a selectId index; each setter stores the reference it is given and each getter
 * returns it.
 */
package com.sybenia.gjjapp.outsidedetail.entity;

import java.util.List;

/**
 * 父类
 *
 */
public class ParentEntity
{
	private String baseIdCard;
	private String baseName;
	private String loanCalId;
	private List<ChildEntity> childs;
	public String getBaseName()
	{
		return baseName;
	}
	public void setBaseName(String baseName)
	{
		this.baseName = baseName;
	}
	
	public String getLoanCalId()
	{
		return loanCalId;
	}
	public void setLoanCalId(String loanCalId)
	{
		this.loanCalId = loanCalId;
	}
	public String getBaseIdCard()
	{
		return baseIdCard;
	}
	public void setBaseIdCard(String baseIdCard)
	{
		this.baseIdCard = baseIdCard;
	}
	public List<ChildEntity> getChilds() 
	{
		return childs;
	}
	public void setChilds(List<ChildEntity> childs) 
	{
		this.childs = childs;
	}
	
	/**
	 * Starts at -1 and keeps that value until setSelectId is called, so callers read -1 before any
	 * index has been stored.
	 */
	private int selectId = -1;

	public int getSelectId() {
		return selectId;
	}
	public void setSelectId(int selectId) {
		this.selectId = selectId;
	}
	
}
