/*
 * Holds one list item's id, image URL, text and channel; the constructor sets all four once, and
 * the getters only read them.
 */
package com.syremex.domain;

public class ImageAndText {
	
	private int id;
	private String imageUrl;
	private String text;
	private String channel;
	
	public ImageAndText(int id ,String imageUrl ,String text, String	channel){
		this.imageUrl=imageUrl;
		this.text=text;
		this.channel=channel;
		this.id = id;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
	
	public String getText(){
		return text;
	}
	
	public int getId(){
		return id;
	}
	
	public String getChannel(){
		return channel;
	}
}
