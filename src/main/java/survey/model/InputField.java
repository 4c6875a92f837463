/*
 * Holds one form input's title, label, value, format and option list; the no-argument constructor
 * starts them as empty strings, format NONE and an empty option list, so getters return non-null
 * values until a setter passes null.
 */
package survey.model;

import java.util.ArrayList;

public class InputField
{
    /**
    * Enumeration of field types
    */
    public enum FieldFormat{NONE, EMAIL, URL};

    private String title;                // field name

    private String label;                // field label

    private String value;                // field value

	private FieldFormat format;  // field format

	/**
	 * Raw list with no fixed element type; setOptions stores the caller's list reference itself,
	 * so later changes made through that reference show through getOptions.
	 */
	private ArrayList options;	// option values

    public InputField()
    {
        title = "";
        label = "";
        value = "";
		format = FieldFormat.NONE;
		options = new ArrayList();
    }

    public String getValue()
    {
        return value;
    }

	public ArrayList getOptions()
	{
		return options;
	}

    public String getTitle()
    {
        return title;
    }

    public String getLabel()
    {
        return label;
    }

	public FieldFormat getFormat()
	{
		return format;
	}

    public void setValue(String text)
    {
        value = text;
    }

	public void setOptions(ArrayList byValue)
	{
		options = byValue;
	}

    public void setTitle(String text)
    {
        title = text;
    }

    public void setLabel(String text)
    {
        label = text;
    }

	public void setFormat(FieldFormat byValue)
	{
		format = byValue;
	}
}
