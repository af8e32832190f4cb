package net.mibetor.hongbao.common;

/** A hongbao group as its list shows it. */
public class GroupEntity {
	public int nId;
	public int nImg;
	public String strName;
	public String strText;

	public GroupEntity(int nId, int nImg, String strName, String strText) {
		this.nId = nId;
		this.nImg = nImg;
		this.strName = strName;
		this.strText = strText;
	}
}
