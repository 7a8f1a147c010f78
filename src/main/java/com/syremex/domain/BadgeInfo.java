/*
 * Holds one badge's id, image number, user count, title and channel; setBadge fills all five
 * together, the getters read them back, and until setBadge runs they stay zero or null.
 */
package com.syremex.domain;

public class BadgeInfo {
	private int id;
	private int img;
	private int num_user;
	private String title;
	private String get_channel;
	
	public void setBadge(int id, int img, int num_user, String title,
			String get_channel) {
		this.id = id;
		this.img = img;
		this.num_user = num_user;
		this.title = title;
		this.get_channel = get_channel;
	}
	
	public int getId(){
		return this.id;
	}
	
	public int getImg(){
		return this.img;
	}
	
	public int getNumUsers(){
		return this.num_user;
	}
	
	public String getTitle(){
		return this.title;
	}
	
	public String getChannel(){
		return this.get_channel;
	}
}
