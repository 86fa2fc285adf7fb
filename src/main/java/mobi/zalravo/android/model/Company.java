package mobi.zalravo.android.model;

/**
 * A company of the directory: its id, name, description and the file name of its icon.
 */
public class Company {

	private String id;
	private String name;
	private String description;
	private String iconFileName;

	public Company(String id, String name, String description, String iconFileName) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.iconFileName = iconFileName;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIconFileName() {
		return iconFileName;
	}
}
