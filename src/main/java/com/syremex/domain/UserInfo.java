/*
 * A mutable holder for one user's profile, filled by User.getUserInfo from the server reply and
 * read back through plain getters. Fields that are never set keep their declared defaults: level
 * and score 1, relation and all counters 0, and nick, phone and mail null. No setter validates or
 * converts its input.
 */
package com.syremex.domain;

public class UserInfo {

	private int id;
	private String name;
	/**
	 * User.getUserInfo reads "sex" only to pick the icon and never calls setSex, so this field
	 * stays 0 for profiles built there.
	 */
	private int sex;
	private String source;
	/**
	 * A drawable resource id; it is 0 when the name lookup found no resource.
	 */
	private int icon;
	private String pwd;
	private String textPwd;

	private String nick = null;
	/**
	 * Filled from the reply's "is_friend" value.
	 */
	private int relation = 0;
	/**
	 * Filled from the reply's "rank_id"; the default of 1 holds only until the setter is called.
	 */
	private int level = 1;
	private int score = 1;
	private String userIconUrl = "";	//用户头像
	private String rankIconUrl = "www.badges.example/uploads/badge/rank_0.png";	//积分等级图标
	private String phone = null;	//手机号
	private String mail = null;

	private int num_order = 0;
	/**
	 * Filled from the server key "num_host" in User.getUserInfo.
	 */
	private int num_landlord = 0;
	private int num_checkin = 0;
	private int num_passing = 0;
	/**
	 * The declared default is 0, but User.getUserInfo sets 1 when the reply has no "num_games".
	 */
	private int num_game = 0;
	private int num_badge = 0;
	private int num_friends = 0;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getSex() {
		return sex;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public int getIcon() {
		return icon;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getPwd() {
		return pwd;
	}

	public void setTextPwd(String textPwd) {
		this.textPwd = textPwd;
	}

	public String getTextPwd() {
		return textPwd;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getNick() {
		return nick;
	}

	public void setRelation(int relation) {
		this.relation = relation;
	}

	public int getRelation() {
		return relation;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getScore() {
		return score;
	}

	public void setUserIconUrl(String userIconUrl) {
		this.userIconUrl = userIconUrl;
	}

	public String getUserIconUrl() {
		return userIconUrl;
	}

	public void setRankIconUrl(String rankIconUrl) {
		this.rankIconUrl = rankIconUrl;
	}

	public String getRankIconUrl() {
		return rankIconUrl;
	}

	/**
	 * setPhone and getPhone are the only accessors of phone.
	 */
	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}
	
	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getMail() {
		return mail;
	}

	public void setNumOrder(int num) {
		this.num_order = num;
	}

	public int getNumOrder() {
		return num_order;
	}

	public void setNumLandlord(int num) {
		this.num_landlord = num;
	}

	public int getNumLandlord() {
		return num_landlord;
	}

	public void setNumCheckin(int num) {
		this.num_checkin = num;
	}

	public int getNumCheckin() {
		return num_checkin;
	}

	public void setNumPassing(int num) {
		this.num_passing = num;
	}

	public int getNumPassing() {
		return num_passing;
	}

	public void setNumFriends(int num) {
		this.num_friends = num;
	}

	public int getNumFriends() {
		return num_friends;
	}
	
	public void setNumGame(int num) {
		this.num_game = num;
	}
	
	public int getNumGame() {
		return num_game;
	}
	
	public void setNumBadge(int num) {
		this.num_badge = num;
	}
	
	public int getNumBadge() {
		return num_badge;
	}
}
