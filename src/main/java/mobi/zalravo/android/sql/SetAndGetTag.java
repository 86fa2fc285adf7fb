/*
 * Holds a single tag name string, which is null until it is set.
 */
package mobi.zalravo.android.sql;

//	holds a tag name
public class SetAndGetTag {
	
	private String tagName = null;
	
	public String getTagName() {
		return tagName;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
}
