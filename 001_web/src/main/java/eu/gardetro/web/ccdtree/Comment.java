/*
 * Holds one comment attached by parentId to a tree element or to another comment. equals compares
 * ids only, and setters change text only when the comment is editable.
 */
package eu.gardetro.web.ccdtree;

public class Comment {
	private String parentId;
	public final String id;
	public final String author;
	private String head;
	private String body;
	private final boolean editable;

	public Comment(String pid, String i, String a, String h, String b, boolean e) {
		parentId = pid;
		id = i;
		author = a;
		head = h;
		body = b;
		editable = e;
	}

	public Comment(String pid, String a, String h, String b) {
		parentId = pid;
		// Builds an id from the author, the current millis and the head's hash, e.g. "a.1000.h".
		id = a + "." + System.currentTimeMillis() + "." + h.hashCode();
		author = a;
		head = h;
		body = b;
		editable = true;
	}

	@Override
	public String toString() {
		return head;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof Comment)
			return id.equals(((Comment) o).id);
		return false;
	}

	public String getParentId() {
		return parentId;
	}

	public String getHead() {
		return head;
	}

	public String getBody() {
		return body;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setHead(String h) {
		if (editable)
			head = h;
	}

	public void setBody(String b) {
		if (editable)
			body = b;
	}
}
