/*
 * Stand-in for the camera chip vendor's listing client (tw.com.a_i_t.IPCamViewer), which no
 * registry serves: a small working replacement with the members the app calls, written from its
 * callers. One entry of the camera's file listing.
 */
package tw.com.a_i_t.IPCamViewer;

public class FileNode {

    /** The format of an entry; "all" also asks a listing for every format. */
    public enum Format {
        all, jpeg, jpg, mov, mp4, ts, mkv;

        /** The format named by a listing's &lt;format&gt; text; "all" for any other. */
        public static Format of(String text) {
            for (Format format : values()) {
                if (format.name().equalsIgnoreCase(text.trim())) {
                    return format;
                }
            }
            return all;
        }
    }

    /** The camera's path of the file, e.g. /SD/Normal/clip.MOV; it downloads from http://ip + mName. */
    public String mName;
    public Format mFormat;
    public long mSize;
    /** yyyy-MM-dd HH:mm:ss */
    public String mTime;
    public boolean mSelected;

    public FileNode(String name, Format format, long size, String time) {
        mName = name;
        mFormat = format;
        mSize = size;
        mTime = time;
    }

    /** Entries are the same file when their paths are equal. */
    @Override
    public boolean equals(Object o) {
        return o instanceof FileNode && mName.equals(((FileNode) o).mName);
    }

    @Override
    public int hashCode() {
        return mName.hashCode();
    }
}
