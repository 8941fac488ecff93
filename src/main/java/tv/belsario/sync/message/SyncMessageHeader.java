package tv.belsario.sync.message;

import tv.belsario.utils.StringUtils;

public class SyncMessageHeader {

    /**
     * The ID of the sender
     */
    public String senderID;

    /**
     * The ID of the sync session
     */
    public String ss;

    /**
     * The sequence number of the message
     */
    public int tx;

    /**
     * The side that sent the message (screen or remote)
     */
    public String ty;
    
    /**
     * Constructor
     */
    public SyncMessageHeader (){
    	// "?" and -1 mark header fields that have not been filled in yet.
    	senderID = "?";
    	ss = "?";
    	tx = -1;
    	ty = "?";
    }

    public String toString() {
    	// Each field is cut to its column width so the columns line up; ty is not included.
    	return String.format("%-16s %-16s %-5s", 
    			StringUtils.subString(senderID, 16),
				StringUtils.subString(ss, 16),
				StringUtils.subString(String.valueOf(tx), 5));
    }

}
