package kr.co.sydaren.soyou;

import java.util.Date;

/**
 * One chat line: its text, when it was written, and whether this user wrote it.
 */
public class ChatMessage {
	private final String text;
	private final Date date;
	private final boolean mine;

	public ChatMessage(String text, Date date, boolean mine) {
		this.text = text;
		this.date = date;
		this.mine = mine;
	}

	public String getText() {
		return text;
	}

	public Date getDate() {
		return date;
	}

	public boolean isMine() {
		return mine;
	}
}
