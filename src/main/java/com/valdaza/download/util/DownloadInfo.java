/*
 * Holds the state of one download (source URL, target path, optional MD5 checksum, expected
 * length, stop flag, try count, bytes downloaded and an in-progress flag) and lets it pass between
 * Android components as a Parcelable. The full constructor backs the shorter ones, which start
 * with length -1, zero counters and both flags false. writeToParcel and CREATOR must handle the
 * fields in the same order.
 */
package com.valdaza.download.util;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
	public String url;
	public String downloadPath;
	public String md5Sum;
	/**
	 * -1 is the starting value that the shorter constructors also pass.
	 */
	public long fileLength = -1;
	public boolean stopDownload;
	public int numberOfTimesTried = 0;
	public long downloadedAmount = 0;
	public boolean isDownloading;
	
	public DownloadInfo() {}
	
	public DownloadInfo(String url, String downloadPath) {
		this(url, downloadPath, null, -1, false, 0, 0, false);
	}
	
	public DownloadInfo(String url, String downloadPath, String md5Sum) {
		this(url, downloadPath, md5Sum, -1, false, 0, 0, false);
	}
	
	public DownloadInfo(String url, String downloadPath, String md5Sum,
			long length, boolean stopDownload, int numTimesTried,
			long downloadedAmount, boolean isDownloading) {
		this.url = url;
		this.downloadPath = downloadPath;
		this.md5Sum = md5Sum;
		this.fileLength = length;
		this.stopDownload = stopDownload;
		this.numberOfTimesTried = numTimesTried;
		this.downloadedAmount = downloadedAmount;
		this.isDownloading = isDownloading;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean equal = false;
		if (o instanceof DownloadInfo) {
			DownloadInfo di = (DownloadInfo) o;
			// Only url, downloadPath, md5Sum and fileLength are compared, so two objects that
			// differ only in stop flag, try count, downloaded amount or downloading state are
			// equal. md5Sum matches when both are null or hold equal strings.
			if ((this.url == di.url || this.url.equals(di.url))
					&& (this.downloadPath == di.downloadPath || this.downloadPath.equals(di.downloadPath))
					&& (this.md5Sum == di.md5Sum || (this.md5Sum != null && this.md5Sum.equals(di.md5Sum)))
					&& this.fileLength == di.fileLength)
				equal = true;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Uses the 17/31 scheme over url, downloadPath and md5Sum; leaving out fileLength still
		// gives equal objects equal hashes, since equals checks all three of these fields.
		int hash = 17;
		hash = 31 * hash + url.hashCode();
		hash = 31 * hash + downloadPath.hashCode();
		hash = 31 * hash + (md5Sum == null ? 0 : md5Sum.hashCode());
		return hash;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(url);
		dest.writeString(downloadPath);
		dest.writeString(md5Sum);
		dest.writeLong(fileLength);
		// Booleans go into the parcel as 1 or 0, and createFromParcel turns them back by comparing
		// with 1.
		dest.writeInt(stopDownload ? 1 : 0);
		dest.writeInt(numberOfTimesTried);
		dest.writeLong(downloadedAmount);
		dest.writeInt(isDownloading ? 1 : 0);
	}

	@SuppressWarnings("hiding")
	public static final Parcelable.Creator<DownloadInfo> CREATOR =
		new Parcelable.Creator<DownloadInfo>(){
			@Override
			public DownloadInfo createFromParcel(Parcel source) {
				// Reads in exactly the order writeToParcel writes, so a change to one needs the
				// same change to the other.
				String url = source.readString();
				String downloadPath = source.readString();
				String md5Sum = source.readString();
				long length = source.readLong();
				boolean stopDownload = source.readInt() == 1;
				int numTimesTried = source.readInt();
				long downloadedAmount = source.readLong();
				boolean isDownloading = source.readInt() == 1;
				return new DownloadInfo(url, downloadPath, md5Sum, length, stopDownload, numTimesTried, downloadedAmount, isDownloading);
			}

			@Override
			public DownloadInfo[] newArray(int size) {
				return new DownloadInfo[size];
			}
		};
}
