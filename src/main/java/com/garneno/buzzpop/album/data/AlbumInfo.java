package com.garneno.buzzpop.album.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of the album list: a media bucket (or, with id -1, the whole camera roll) with its
 * item count and the media used as its thumbnail.
 */
public class AlbumInfo implements Parcelable {

    int id;
    String name;
    int count;
    String path;
    String thumb;
    long thumbId;
    int thumbType;
    int childId;

    /**
     * The read order must match writeToParcel field for field, since a Parcel has no field names.
     */
    public static final Parcelable.Creator<AlbumInfo> CREATOR = new Parcelable.Creator<AlbumInfo>() {

        @Override
        public AlbumInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads happen in the order they are
            // written here.
            return new AlbumInfo(source.readInt(), source.readString(), source.readInt(), source.readString(),
                    source.readString(), source.readLong(), source.readInt(), source.readInt());
        }

        @Override
        public AlbumInfo[] newArray(int size) {
            return new AlbumInfo[size];
        }
    };

    /**
     * @param id        bucket id, -1 for the camera roll
     * @param path      folder of the bucket
     * @param thumb     path of the thumbnail media
     * @param thumbId   MediaStore id of the thumbnail media
     * @param thumbType 0 photo, 1 video
     */
    public AlbumInfo(int id, String name, int count, String path, String thumb, long thumbId, int thumbType, int childId) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.path = path;
        this.thumb = thumb;
        this.thumbId = thumbId;
        this.thumbType = thumbType;
        this.childId = childId;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getThumb() {
        return thumb;
    }

    public long getThumbId() {
        return thumbId;
    }

    public int getThumbType() {
        return thumbType;
    }

    public int getChildId() {
        return childId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to flag.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeString(path);
        dest.writeString(thumb);
        dest.writeLong(thumbId);
        dest.writeInt(thumbType);
        dest.writeInt(childId);
    }
}
