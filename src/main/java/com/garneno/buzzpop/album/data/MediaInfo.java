/*
 * Carries one media item's ids, file path, title, pixel dimensions, MIME type, thumbnail path and
 * a checked flag, and lets it travel between components as a Parcel. writeToParcel writes the ten
 * fields in a fixed order, and CREATOR reads them back in that same order and passes them to the
 * constructor, so both sides must change together. checked is the only field with a setter.
 */
package com.garneno.buzzpop.album.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfo implements Parcelable {

    long id;
    long folderId;
    long size;
    String path;
    String title;
    long width;
    long height;
    String mime;
    String thumbPath;
    int checked;

    public static final Parcelable.Creator<MediaInfo> CREATOR = new Parcelable.Creator<MediaInfo>() {

        @Override
        public MediaInfo createFromParcel(Parcel source) {
            // Reads must mirror writeToParcel type for type: three longs, two strings, two longs,
            // two strings, one int; any shift assigns values to the wrong fields.
            long id = source.readLong();
            long folderId = source.readLong();
            long size = source.readLong();
            String path = source.readString();
            String title = source.readString();
            long width = source.readLong();
            long height = source.readLong();
            String mime = source.readString();
            String thumbPath = source.readString();
            int checked = source.readInt();
            return new MediaInfo(id, folderId, size, path, title, width, height, mime, thumbPath, checked);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            // Used when an array of these objects is unparcelled; its elements start as null.
            return new MediaInfo[size];
        }
    };

    public MediaInfo(long id, long folderId, long size, String path, String title, long width, long height, String mime, String thumbPath, int checked) {
        this.id = id;
        this.folderId = folderId;
        this.size = size;
        this.path = path;
        this.title = title;
        this.width = width;
        this.height = height;
        this.mime = mime;
        this.thumbPath = thumbPath;
        this.checked = checked;
    }

    public long getId() {
        return id;
    }

    public long getFolderId() {
        return folderId;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public String getMime() {
        return mime;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        // 0 because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(folderId);
        dest.writeLong(size);
        dest.writeString(path);
        dest.writeString(title);
        dest.writeLong(width);
        dest.writeLong(height);
        dest.writeString(mime);
        dest.writeString(thumbPath);
        dest.writeInt(checked);
    }

}
