/*
 * A plain mutable holder in which each filter is a private field with one getter and one setter.
 * No setter checks its value, so any value is kept as given, and one instance can be changed and
 * reused between searches.
 */
package net.renrivel.log;

/**
 * Filters for LogClient.getLogEntries. A value left unset (null, or -1 for the ids and the limit)
 * is not sent.
 */
public class LogQuery
{
    private String category;
    private String host;
    /**
     * Integer rather than int so that null can mark the level as unset; the tests fill it from
     * LogEntry constants such as LogEntry.WARN.
     */
    private Integer level;
    private String message;
    private String process;
    private String thread;
    /**
     * -1 is the unset marker for these three ints, so -1 itself can never be asked for as a real
     * id or limit.
     */
    private int endBeforeId = -1;
    private int startAfterId = -1;
    private int maxResults = -1;

    public String getCategory()
    {
        return category;
    }

    public void setCategory(String category)
    {
        this.category = category;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public Integer getLevel()
    {
        return level;
    }

    public void setLevel(Integer level)
    {
        this.level = level;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getProcess()
    {
        return process;
    }

    public void setProcess(String process)
    {
        this.process = process;
    }

    public String getThread()
    {
        return thread;
    }

    public void setThread(String thread)
    {
        this.thread = thread;
    }

    public int getEndBeforeId()
    {
        return endBeforeId;
    }

    public void setEndBeforeId(int endBeforeId)
    {
        this.endBeforeId = endBeforeId;
    }

    public int getStartAfterId()
    {
        return startAfterId;
    }

    public void setStartAfterId(int startAfterId)
    {
        this.startAfterId = startAfterId;
    }

    public int getMaxResults()
    {
        return maxResults;
    }

    public void setMaxResults(int maxResults)
    {
        this.maxResults = maxResults;
    }
}
