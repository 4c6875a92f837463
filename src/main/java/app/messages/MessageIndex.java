package app.messages;

import app.core.Logger2;

import com.urbanairship.messagecenter.Message;
import com.urbanairship.messagecenter.MessageCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Groups inbox messages by the site id that follows "To." in each message's title, with one
 * shared instance per process.
 */
@SuppressWarnings("all")
public class MessageIndex
{

    /**
     * A message with no site id is skipped. A message whose message id is already under its site is
     * stored in a fresh list that replaces the old one for that site.
     */
    private MessageIndex(List list)
    {
        messages = list;
        messagesBySite = new HashMap();
        for(Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Message message = (Message)iterator.next();
            String s = extractSiteId(message.getTitle());
            if(s == null)
                continue;
            if(messagesBySite.containsKey(s) && !containsMessage(s, message))
            {
                ((List)messagesBySite.get(s)).add(message);
                continue;
            }
            ArrayList arraylist = new ArrayList();
            arraylist.add(message);
            messagesBySite.put(s, arraylist);
        }
        rebuildCounts();
    }

    /**
     * The list is read only on the first call; later calls return the existing index, so use
     * update() to change it.
     */
    public static synchronized MessageIndex getInstance(List list)
    {
        if(instance == null)
            instance = new MessageIndex(list);
        return instance;
    }

    // Returns the trimmed text after the "To." marker, or null if there is none
    private String extractSiteId(String s)
    {
        String s1;
        try
        {
            // For "Price alert To. 1234 " this gives "1234". When there is no marker, index 1 is
            // out of range and the catch returns null.
            if(s.split("To.")[1] != null)
                s1 = s.split("To.")[1].trim();
            else
                s1 = null;
        }
        catch(Exception exception)
        {
            s1 = null;
        }
        return s1;
    }

    /**
     * Two messages count as the same when their message ids are equal. The site key must already be in
     * the map.
     */
    private boolean containsMessage(String s, Message message)
    {
        Iterator iterator = ((List)messagesBySite.get(s)).iterator();
        while(iterator.hasNext()) 
        {
            Message message1 = (Message)iterator.next();
            if(message.getMessageId().equals(message1.getMessageId()))
                return true;
        }
        return false;
    }

    private String describeUnread(List list)
    {
        StringBuilder stringbuilder = new StringBuilder("Unread message indexes: ");
        for(int i = 0; i < list.size(); i++)
            if(!((Message)list.get(i)).isRead())
                stringbuilder.append(((Message)list.get(i)).getMessageId() + ": " + i + ", ");

        return stringbuilder.toString();
    }

    private void rebuildCounts()
    {
        messageCounts = new HashMap();
        String s;
        // Keeps messageCounts in step with the list sizes in messagesBySite; each rebuild must
        // follow a change to the map.
        for(Iterator iterator = messagesBySite.keySet().iterator(); iterator.hasNext(); messageCounts.put(s, Integer.valueOf(((List)messagesBySite.get(s)).size())))
            s = (String)iterator.next();

    }

    public boolean hasUnread(String s)
    {
        if(messagesBySite.get(s) != null)
        {
            Iterator iterator = ((List)messagesBySite.get(s)).iterator();
            while(iterator.hasNext()) 
            {
                Message message = (Message)iterator.next();
                if(!message.isRead())
                    return true;
            }
        }
        return false;
    }

    public int countFor(String s)
    {
        return messagesBySite.get(s) == null ? 0 : ((List)messagesBySite.get(s)).size();
    }

    public List getMessagesFor(String s)
    {
        return (List)messagesBySite.get(s);
    }

    /**
     * First looks for the selected id among the messages of the recent site. If it is not there,
     * it asks MessageCenter for the id, which may still return null.
     */
    public Message getSelectedMessage()
    {
        Object obj;
label0:
        {
            String s = recentShipToId;
            obj = null;
            if(s != null && getMessagesFor(recentShipToId) != null && getMessagesFor(recentShipToId).size() > 0)
            {
                Iterator iterator = getMessagesFor(recentShipToId).iterator();
                Message message;
                do
                {
                    if(!iterator.hasNext())
                        break label0;
                    message = (Message)iterator.next();
                } while(!message.getMessageId().equals(selectedMessageId));
                Logger2.d(TAG, (new StringBuilder()).append("Selected recentNotificationIndex: ").append(getMessagesFor(recentShipToId).indexOf(message)).toString());
                obj = message;
            }
        }
        if(obj == null)
        {
            obj = MessageCenter.shared().getInbox().getMessage(selectedMessageId);
            Logger2.d(TAG, (new StringBuilder()).append("when selected message was null: ").append(obj).toString());
        }
        return ((Message) (obj));
    }

    public String getSelectedMessageId()
    {
        return selectedMessageId;
    }

    public int getLastIndex()
    {
        List list = getMessagesFor(recentShipToId);
        // Gives -1 when the recent site has no list.
        return list != null ? list.size() - 1 : -1;
    }

    public String getRecentShipToId()
    {
        return recentShipToId;
    }

    public Map getMessagesBySite()
    {
        return messagesBySite;
    }

    public int countUnread(String s)
    {
        int i = 0;
        if(messagesBySite.get(s) != null)
        {
            Iterator iterator = ((List)messagesBySite.get(s)).iterator();
            while(iterator.hasNext()) 
            {
                Message message = (Message)iterator.next();
                if(!message.isRead())
                    i++;
            }
        }
        return i;
    }

    /**
     * When flag is true, the new messages are merged and duplicates are skipped by message id. When
     * flag is false, the whole index is rebuilt from the list alone.
     */
    public synchronized void update(List list, boolean flag)
    {
        if(flag)
        {
            // Group the new messages by site, then merge them into the existing index
            HashMap hashmap = new HashMap();
            for(Iterator iterator = list.iterator(); iterator.hasNext();)
            {
                Message message = (Message)iterator.next();
                String s1 = extractSiteId(message.getTitle());
                if(s1 == null)
                    continue;
                if(hashmap.containsKey(s1))
                {
                    ((List)hashmap.get(s1)).add(message);
                    continue;
                }
                ArrayList arraylist = new ArrayList();
                arraylist.add(message);
                hashmap.put(s1, arraylist);
            }
            for(Iterator iterator1 = hashmap.keySet().iterator(); iterator1.hasNext();)
            {
                String s = (String)iterator1.next();
                if(messagesBySite.get(s) != null)
                {
                    Logger2.d(TAG, (new StringBuilder()).append("sitewiseNotifications.get(").append(s).append(") is not null").toString());
                    List llist = (List)hashmap.get(s);
                    if(llist != null && llist.size() > 0)
                    {
                        for(Iterator iterator3 = llist.iterator(); iterator3.hasNext();)
                        {
                            Message message3 = (Message)iterator3.next();
                            if(!containsMessage(s, message3))
                                ((List)messagesBySite.get(s)).add(message3);
                        }
                    }
                } else
                {
                    Logger2.d(TAG, (new StringBuilder()).append("sitewiseNotifications.get(").append(s).append(") is null").toString());
                    // This stores the grouping list as is, so duplicates inside the incoming batch
                    // are kept for sites new to the index.
                    messagesBySite.put(s, (List)hashmap.get(s));
                }
            }
        } else
        {
            messages = list;
            messagesBySite = new HashMap();
            for(Iterator iterator2 = list.iterator(); iterator2.hasNext();)
            {
                Message message2 = (Message)iterator2.next();
                String s2 = extractSiteId(message2.getTitle());
                if(s2 == null)
                    continue;
                if(messagesBySite.containsKey(s2) && !containsMessage(s2, message2))
                {
                    ((List)messagesBySite.get(s2)).add(message2);
                    continue;
                }
                ArrayList list1 = new ArrayList();
                list1.add(message2);
                messagesBySite.put(s2, list1);
            }
        }
        String s3;
        // Logs the unread summary for every site and does not change state.
        for(Iterator iterator4 = messagesBySite.keySet().iterator(); iterator4.hasNext(); Logger2.d(TAG, describeUnread((List)messagesBySite.get(s3))))
            s3 = (String)iterator4.next();

        rebuildCounts();
    }

    public void clearSelection()
    {
        recentShipToId = null;
        selectedMessageId = null;
    }

    public void setSelectedMessageId(String s)
    {
        selectedMessageId = s;
    }

    public void setRecentShipToId(String s)
    {
        recentShipToId = s;
        Logger2.d(TAG, (new StringBuilder()).append("setRecentNotificationShipToId: ").append(recentShipToId).toString());
    }

    private static final String TAG = "b";
    private static MessageIndex instance;
    private List messages;
    private Map messagesBySite;
    private Map messageCounts;
    private String selectedMessageId;
    private String recentShipToId;

}
