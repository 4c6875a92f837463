/*
 * Pairs a section's item list with a kind tag; a new instance has an empty raw list and kind NONE,
 * and setItems replaces the list reference itself.
 */
package survey.model;

import java.util.ArrayList;

public class SectionContent
{
	/**
	 * Enumeration of section content types
	 */
	public enum SectionKind{NONE, LIST, HTML, COMPLEX, HIGH_COMPLEX};

	private ArrayList items;	// Items in section

	private SectionKind kind;	// section type

	public ArrayList getItems()
	{
		return items;
	}

	public SectionKind getKind()
	{
		return kind;
	}

	public void setItems(ArrayList byValue)
	{
		items = byValue;
	}

	public void setKind(SectionKind byValue)
	{
		kind = byValue;
	}

	public SectionContent()
	{
		items = new ArrayList();
		kind = SectionKind.NONE;
	}
}
