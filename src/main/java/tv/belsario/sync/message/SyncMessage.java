/*
 * Holds one sync message as plain fields: its own header object plus the namespace, name, type,
 * param and status of its command. Subclasses set the namespace and name in their constructors and
 * add their own payload fields. toString prints the header followed by the command fields.
 */
package tv.belsario.sync.message;

/**
 * Typed sync message: the header plus the "cmd" fields (namespace, name, type, param, status).
 */
public class SyncMessage {

    /**
     * Each message gets its own header instance, so filling one message's header never touches
     * another's.
     */
    protected SyncMessageHeader mHeader = new SyncMessageHeader();
    protected String mNamespace;
    protected String mName;
    protected String mType;
    /**
     * "NONE" stands for no parameter.
     */
    protected String mParam = "NONE";
    /**
     * Write-only here: there is no getter and toString leaves it out.
     */
    protected String mStatus;

    public SyncMessageHeader getHeader() {
        return mHeader;
    }

    public void setHeader(SyncMessageHeader header) {
        mHeader = header;
    }

    public String getNamespace() {
        return mNamespace;
    }

    public void setNamespace(String namespace) {
        mNamespace = namespace;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    /**
     * Unset fields print as "null". For example, a fresh VideoStatusMessage prints its header and
     * then "video/status/null param=NONE".
     */
    public String toString() {
        return String.format("%s %s/%s/%s param=%s", mHeader, mNamespace, mName, mType, mParam);
    }
}
