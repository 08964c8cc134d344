/*
 * A ListView adapter over a caller-supplied list of VideoItem. Each row shows a thumbnail loaded
 * by Universal Image Loader, the file name without ".mp4", and share and delete buttons, and the
 * whole row is tappable. Delete and open taps are forwarded to MazeMyVideoActivity by casting the
 * stored context, so the adapter has to be created with that activity as its context. removeItem
 * changes the same list object the caller passed in, and the ListView shows the change only after
 * notifyDataSetChanged is called.
 */
package garlenix.garlenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.List;

import garlenix.garlenix.R;
import garlenix.garlenix.activityMaze.MazeMyVideoActivity;

public class VideoAdapter extends BaseAdapter {

    public Context context;
    public LayoutInflater inflater;
    private List<VideoItem> items;
    ImageLoader imageLoader;

    public VideoAdapter(Context context, List<VideoItem> videoList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.items = videoList;
    }

    public void removeItem(int position) {
        // Removes the item from the caller's list, and every later item moves down one position,
        // along with the id derived from it.
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes when earlier items are removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call rather than reusing convertView, so the holder is
        // filled anew each time.
        View view = inflater.inflate(R.layout.maze_card_layout, parent, false);
        final ViewHolder holder = new ViewHolder();
        holder.itemLayout = (LinearLayout) view.findViewById(R.id.l1);
        holder.iconView = (ImageView) view.findViewById(R.id.imageViewIcon);
        holder.nameView = (TextView) view.findViewById(R.id.textViewName);
        holder.deleteButton = (ImageView) view.findViewById(R.id.deleteIcon);
        holder.shareButton = (ImageView) view.findViewById(R.id.shareIcon);
        view.setTag(holder);
        final VideoItem item = items.get(position);

        // Uses an accent-colour placeholder, memory and disk caching, scaling stretched to the
        // view's exact size, a 100 ms delay before loading and a corner radius of 0.
        DisplayImageOptions options =
                new DisplayImageOptions.Builder().showImageOnLoading(R.color.colorAccent).cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                        .bitmapConfig(Bitmap.Config.ARGB_8888).delayBeforeLoading(100).
                        displayer(new RoundedBitmapDisplayer(0)).build();
        // The ImageLoader singleton has to be initialised with a configuration before displayImage
        // can load anything.
        this.imageLoader = ImageLoader.getInstance();
        imageLoader.displayImage(item.thumbnailUri, holder.iconView, options);
        // For example, "trip.mp4" shows as "trip"; replace removes every occurrence, so
        // "a.mp4b.mp4" shows as "ab".
        holder.nameView.setText(item.fileName.replace(".mp4", ""));

        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String dn = "Download:- " + context.getResources().getString(R.string.app_name) + "From This Link:-" + context.getResources().getString(R.string.my_url) + context.getPackageName();

                // The authority, the package name plus ".provider", has to match a FileProvider
                // declared in the manifest, and getUriForFile throws IllegalArgumentException for
                // a path outside that provider's configured paths.
                Uri uriToImage = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(item.filePath));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, dn);
                shareIntent.setType("text/plain");
                shareIntent.setType("video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
                context.startActivity(Intent.createChooser(shareIntent, "Share Using"));
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is bound, so the activity receives the
                // index that was current at that time.
                Log.e("", "btn press");
                ((MazeMyVideoActivity) context).deleteVideo(item.filePath, position);
            }
        });

        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MazeMyVideoActivity) context).openVideo(item.filePath, position);

            }
        });

        return view;
    }

    /**
     * Holds the row's subviews; it is stored as the row's tag.
     */
    public static class ViewHolder {
        LinearLayout itemLayout;
        ImageView iconView, deleteButton, shareButton;
        TextView nameView;
    }

}
