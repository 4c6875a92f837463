/*
 * Plain holder for a site's name, description, timestamp and count, starting as empty strings and
 * zeros.
 */
package survey.model;

public class SiteSummary
{
    private String name = "";

    private String description = "";

    /**
     * Boxed Long, so setTimestamp(null) is accepted and getTimestamp then returns null;
     * auto-unboxing that result throws NullPointerException.
     */
    private Long timestamp = 0L;

    private int count = 0;

    public SiteSummary()
    {

    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public int getCount()
    {
        return count;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }

    public void setName(String value)
    {
        name = value;
    }

    public void setDescription(String value)
    {
        description = value;
    }

    public void setCount(int value)
    {
        count = value;
    }

    public void setTimestamp(Long value)
    {
        timestamp = value;
    }
}
