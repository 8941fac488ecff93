package tv.belsario.screen.api.messages;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of VideoInfo; reads through the VideoInfo(Parcel) constructor.
 */
class VideoInfoCreator implements Parcelable.Creator<VideoInfo> {

	@Override
	public VideoInfo createFromParcel(Parcel in) {
		return new VideoInfo(in);
	}

	@Override
	public VideoInfo[] newArray(int size) {
		// An array of nulls of the given size, as Parcelable.Creator requires.
		return new VideoInfo[size];
	}
}
