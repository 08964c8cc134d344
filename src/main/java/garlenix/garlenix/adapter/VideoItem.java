/*
 * An immutable holder for one saved video's file name, thumbnail URI and file path, all read by
 * VideoAdapter.
 */
package garlenix.garlenix.adapter;

public class VideoItem {

    public final String fileName;
    public final String thumbnailUri;
    public final String filePath;

    public VideoItem(String fileName, String thumbnailUri, String filePath) {
        this.fileName = fileName;
        this.thumbnailUri = thumbnailUri;
        this.filePath = filePath;
    }
}
