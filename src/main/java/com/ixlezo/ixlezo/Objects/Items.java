package com.ixlezo.ixlezo.Objects;

/**
 * One row of a multi-choice list: a name and whether it is checked.
 */
public class Items {

	private String name;
	private boolean checkbox;

	public Items(String name, boolean checkbox) {
		this.name = name;
		this.checkbox = checkbox;
	}

	public String getName() {
		return this.name;
	}

	public boolean isCheckbox() {
		return this.checkbox;
	}

	public void setCheckbox(boolean checkbox) {
		this.checkbox = checkbox;
	}

}
