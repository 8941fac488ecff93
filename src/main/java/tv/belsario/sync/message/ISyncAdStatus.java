package tv.belsario.sync.message;

/**
 * Ad status ("adstatus") carried by status messages.
 */
public interface ISyncAdStatus {

	/**
	 * Only setters. VideoStatusMessage implements these alongside ISyncVideoStatus.
	 */
	public void setAdID(String adID);

	public void setAdStatus(String status);

	public void setAdDuration(long duration);

	public void setAdPosition(long position);

	public void setAdQuartile(int quartile);
}
